package com.obvovan.ph.monitor.ui.base

import android.util.Log
import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.common.SewingStatusMode
import com.obvovan.ph.monitor.common.getStatusMode
import com.obvovan.ph.monitor.model.Sewing
import com.obvovan.ph.monitor.presenter.MonitorMainPresenter
import com.obvovan.ph.network.data.status.SewingStatus
import com.obvovan.ph.network.http.exception.SewingNetworkException
import com.obvovan.sdk.common.util.ThreadPoolManager

/**
 * Base activity of setting screens.
 */
abstract class SettingBaseActivity : BaseActivity() {
    private var monitorDeviceStatusTask = TaskGetDeviceStatus()

    abstract fun isSupportToObtainSewingStatus(): Boolean

    override fun onResume() {
        super.onResume()
        // A paused task may still be in a request or its sleep, so each resume polls with a new
        // task; the old one ends on its own canceled flag.
        if (isSupportToObtainSewingStatus()) {
            monitorDeviceStatusTask = TaskGetDeviceStatus()
            ThreadPoolManager.getExecutor().execute(monitorDeviceStatusTask)
        }
    }

    override fun onPause() {
        super.onPause()
        // Also cancels a task that is still queued.
        monitorDeviceStatusTask.isCanceled = true
    }

    abstract fun showSnackBar(message: String)

    /**
     * Show type of snack bar when sewing status code changed.
     * @param statusMode The sewing status code from sewing machine.
     */
    private fun showSnackBarWhenStatusModeChanged(statusMode: SewingStatusMode) {
        runOnUiThread {
            when (statusMode) {
                SewingStatusMode.FINISHED -> {
                    showSnackBar(getString(R.string.id_str_message_from_machine2))
                    TheApp.instance.isStatusModeChanged = true
                }
                SewingStatusMode.MONITORING_PAUSE, SewingStatusMode.MONITORING_STOP -> {
                    showSnackBar(getString(R.string.id_str_monitoring_paused))
                    TheApp.instance.isStatusModeChanged = true
                }
                SewingStatusMode.THREAD_ERROR, SewingStatusMode.THREAD_BROKEN_ERROR -> {
                    showSnackBar(getString(R.string.id_str_message_from_machine3))
                    TheApp.instance.isStatusModeChanged = true
                }
                SewingStatusMode.OTHER_ERROR -> {
                    showSnackBar(getString(R.string.id_str_message_from_machine4))
                    TheApp.instance.isStatusModeChanged = true
                }
                SewingStatusMode.WAITING_FOR_THREAD -> {
                    showSnackBar(getString(R.string.id_str_message_from_machine6))
                    TheApp.instance.isStatusModeChanged = true
                }
                else -> {
                    // Do nothing.
                }
            }
        }
    }
    
    /**
     * Call-back method when sewing status code changed.
     * @param status The sewing status code from sewing machine.
     * @param hasEmbStatusError Whether reading the sewing emb status failed with an unavailable-service or unexpected error.
     */
    private fun onSewingStatusChanged(status: SewingStatus, hasEmbStatusError: Boolean) {
        // Nothing is reported while the screen is finishing or inactive.
        if (isFinishing || !isActive) {
            return
        }
        runOnUiThread { // save sewing status code
            val statusMode: SewingStatusMode
            // A snack bar appears only when the code differs from the last saved one. Repeated
            // codes stay silent.
            if (status.status != TheApp.instance.sewingStatusCodeFromSetting) {
                // WAITING falls into the else branch, so an emb status failure shows no snack bar,
                // though the new code is still saved.
                statusMode = if (hasEmbStatusError) {
                    SewingStatusMode.WAITING
                } else {
                    status.getStatusMode()
                }
                showSnackBarWhenStatusModeChanged(statusMode)
            }
            TheApp.instance.sewingStatusCodeFromSetting = status.status
        }
    }

    /**
     * TaskGetDeviceStatus
     * Thread of get device status.
     */
    private inner class TaskGetDeviceStatus : Runnable {
        /**
         * Cancel the thread of obtaining the status of sewing machine task.
         */
        @Volatile
        var isCanceled = false
            set(value) {
                // Canceling aborts the pending HTTP call; the loop then ends at its next check.
                field = value
                if (value) {
                    val sewing = sewing
                    sewing?.cancelHttpAction(true)
                }
            }

        /**
         * Get device status.
         */
        override fun run() {
            while (!isCanceled) {
                var status: SewingStatus? = null
                var hasEmbStatusError = false
                try {
                    // The local copy makes the null check and the call use the same reference.
                    val sewing = sewing
                    status = sewing?.getSewingStatusAsync()
                    if (isCanceled) {
                        return
                    }
                } catch (e: SewingNetworkException) {
                }
                try {
                    val sewing = sewing
                    sewing?.getSewingEmbStatusAsync()
                    if (isCanceled) {
                        return
                    }
                } catch (e: SewingNetworkException) {
                    if (isCanceled) {
                        return
                    }
                    // The emb error flag is set only when the main status read succeeded, since
                    // otherwise nothing is reported this round.
                    if (status != null) {
                        if (SewingNetworkException.ResultCode.SERVICE_UNAVAILABLE == e.errorCode
                                || SewingNetworkException.ResultCode.UNEXPECTED_ERROR == e.errorCode) {
                            hasEmbStatusError = true
                        }
                    }
                } finally {
                    // Returning from finally ends the loop for good once canceled, so no status
                    // from a canceled round reaches the screen. Otherwise a status is reported
                    // only after both requests were tried.
                    if (isCanceled) {
                        return
                    }
                    if (status != null) {
                        onSewingStatusChanged(status, hasEmbStatusError)
                    }
                }
                try {
                    // The machine is polled every 3000 ms. An interrupt is only logged and polling
                    // goes on.
                    Thread.sleep(3000)
                } catch (e: InterruptedException) {
                    Log.w(MonitorMainPresenter.TAG, e.message)
                }
            }
        }
    }
}
