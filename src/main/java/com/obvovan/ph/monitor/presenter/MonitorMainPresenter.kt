package com.obvovan.ph.monitor.presenter

import android.util.Log
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainContract
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus
import com.obvovan.ph.network.data.status.SewingStatus
import com.obvovan.ph.network.http.exception.SewingNetworkException
import com.obvovan.sdk.common.util.ThreadPoolManager

/**
 * Polls the chosen machine's status and embroidery status, and fetches its embroidery info, for
 * the monitoring screen.
 */
class MonitorMainPresenter : MonitorMainContract.Presenter {

    private lateinit var view: MonitorMainContract.View
    private var statusTask = TaskGetDeviceStatus()
    private val embInfoTask by lazy { TaskGetSewingEmbInfo() }

    override fun attachView(baseView: MonitorMainContract.View) {
        view = baseView
    }

    override fun monitorDeviceStatus() {
        // The isRunning check keeps a second copy from being queued. A canceled task may still be
        // in a request or its sleep, so polling starts again with a new task.
        if (!statusTask.isRunning) {
            statusTask = TaskGetDeviceStatus()
            statusTask.isRunning = true
            ThreadPoolManager.getExecutor().execute(statusTask)
        }
    }

    override fun stopMonitorDeviceStatus() {
        if (statusTask.isRunning) {
            statusTask.isCanceled = true
        }
    }

    override fun startGetSewingEmbInfo(embStatusChanged: Boolean) {
        if (!embInfoTask.isRunning) {
            embInfoTask.isRunning = true
            embInfoTask.embStatusChanged = embStatusChanged
            ThreadPoolManager.getExecutor().execute(embInfoTask)
        }
    }

    override fun stopGetSewingEmbInfo() {
        if (embInfoTask.isRunning) {
            TheApp.device?.cancelHttpAction(true)
        }
    }

    override fun recoveryResource() {
        stopMonitorDeviceStatus()
        stopGetSewingEmbInfo()
    }

    private inner class TaskGetDeviceStatus : Runnable {
        @Volatile var isRunning = false
        @Volatile var isCanceled = false
            set(value) {
                // Canceling also aborts the pending request; the loop ends at its next check.
                field = value
                if (value) {
                    isRunning = false
                    TheApp.device?.cancelHttpAction(true)
                }
            }

        override fun run() {
            var failures = 0
            while (!isCanceled) {
                var status: SewingStatus? = null
                var embStatus: SewingEmbStatus? = null
                var hasEmbStatusError = false
                try {
                    status = TheApp.device?.getSewingStatusAsync()
                } catch (e: SewingNetworkException) {
                }
                try {
                    embStatus = TheApp.device?.getSewingEmbStatusAsync()
                } catch (e: SewingNetworkException) {
                    // As on the setting screens, the emb error counts only when the status was read.
                    hasEmbStatusError = status != null &&
                            (SewingNetworkException.ResultCode.SERVICE_UNAVAILABLE == e.errorCode
                                    || SewingNetworkException.ResultCode.UNEXPECTED_ERROR == e.errorCode)
                }
                if (isCanceled) return
                if (status == null && embStatus == null) {
                    // The machine stopped answering: after MAX_FAILURES rounds polling ends.
                    if (++failures >= MAX_FAILURES) {
                        isRunning = false
                        view.onDeviceNotConnected()
                        return
                    }
                } else {
                    failures = 0
                    status?.let { view.onSewingStatusChanged(it, hasEmbStatusError) }
                    embStatus?.let { view.onSewingEmbStatusChanged(it) }
                }
                try {
                    Thread.sleep(POLLING_INTERVAL_MS)
                } catch (e: InterruptedException) {
                    Log.w(TAG, e.message ?: "interrupted")
                }
            }
        }
    }

    private inner class TaskGetSewingEmbInfo : Runnable {
        @Volatile var isRunning = false
        @Volatile var embStatusChanged = false

        override fun run() {
            try {
                TheApp.device?.getSewingEmbInfoAsync()?.let { view.onUpdateSewingEmbInfo(it, embStatusChanged) }
            } catch (e: SewingNetworkException) {
                // The next status change asks again.
            } finally {
                isRunning = false
            }
        }
    }

    companion object {
        val TAG: String = MonitorMainPresenter::class.java.simpleName
        private const val POLLING_INTERVAL_MS = 3000L
        private const val MAX_FAILURES = 3
    }
}
