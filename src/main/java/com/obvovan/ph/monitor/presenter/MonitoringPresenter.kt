/*
 * Builds one Sewing connection from the first non-deleted machine parameter saved in the local
 * database, hands it to the attached view, and fetches embroidery preview images on a worker
 * thread. getEmbroideryPreviewImage checks the design info, stores it on a single reused task and
 * submits it to the shared executor. The task asks the view for the real-time status, downloads
 * either the full image or the in-progress image into the cache, and returns a Drawable or reports
 * not found. attachView must run first, because the lazy sewing reads context. The volatile
 * isRunning flag, shared by the caller and the worker thread, lets only one download run at a
 * time.
 */
package com.obvovan.ph.monitor.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.common.SewingStatusMode
import com.obvovan.ph.monitor.common.getStatusModeWithStatus
import com.obvovan.ph.monitor.common.sql.DBManager
import com.obvovan.ph.monitor.model.Sewing
import com.obvovan.ph.monitor.ui.base.BaseFragment
import com.obvovan.ph.monitor.ui.monitoring.MonitoringContract
import com.obvovan.ph.network.data.SewingParameter
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus
import com.obvovan.ph.network.http.SewingConnectUtilAsync
import com.obvovan.ph.network.http.exception.SewingNetworkException
import com.obvovan.sdk.common.util.ThreadPoolManager
import java.io.File
import java.io.IOException

class MonitoringPresenter : MonitoringContract.Presenter {
    private lateinit var context: Context
    private lateinit var view: MonitoringContract.View
    /**
     * One instance serves every request, so each call overwrites its sewingEmbInfo.
     */
    private val embImageTask: TaskGetEmbroideryImage by lazy {
        TaskGetEmbroideryImage()
    }
    /**
     * This is evaluated once, on first access, and stays fixed afterwards. It is null when no
     * non-deleted parameter exists, and then every sewing?. call below does nothing.
     */
    private val sewing: Sewing? by lazy {
        val parameter = DBManager(context).run {
            val allParameterList = readAllMachineStatusData<SewingParameter>()
                    .filter { it != null && !it.isDeleted }
            closeDBConnect()
            allParameterList.firstOrNull()
        }
        if (parameter != null) Sewing(parameter, SewingConnectUtilAsync(parameter)) else null
    }

    override fun attachView(baseView: MonitoringContract.View) {
        view = baseView
        // context must be set here before sewing is first read on the next line.
        context = (view as BaseFragment).context!!

        view.initViewWithSewingInfo(sewing)
    }

    override fun getEmbroideryPreviewImage(sewingEmbInfo: SewingEmbInfo?) {
        // A request that arrives while a download is running is dropped, not queued.
        if (sewingEmbInfo == null ||
            embImageTask.isRunning ||
            sewingEmbInfo.id == -1 ||
            sewingEmbInfo.colors.isEmpty())
        {
            return
        }

        embImageTask.sewingEmbInfo = sewingEmbInfo
        // The flag is set before the task is submitted, so a second call made before the worker
        // starts is already rejected.
        embImageTask.isRunning = true
        ThreadPoolManager.getExecutor().execute(embImageTask)
    }

    override fun recoveryResource() {
        sewing?.cancelHttpAction(true)
    }

    override fun deletePreviewImage(sewingEmbInfo: SewingEmbInfo?): Boolean {
        sewingEmbInfo?.run {
            // The name must match the path the task writes to. For example, id 7 gives
            // cacheDir/7EmbroideryPreview.png.
            val previewImageName = TheApp.cacheDir + File.separator + this.id + PREVIEW_IMAGE_NAME
            return try {
                val file = File(previewImageName)
                file.delete()
            } catch (ioException: IOException) {
                false
            }
        }
        // A null info returns false without touching the filesystem.
        return false
    }

    companion object {
        const val PREVIEW_IMAGE_NAME = "EmbroideryPreview.png"
    }

    private inner class TaskGetEmbroideryImage : Runnable {
        var sewingEmbInfo: SewingEmbInfo? = null
        @Volatile
        var isRunning: Boolean = false

        /**
         * A true result picks the full image. Any status mapped to FINISHED returns true on every
         * device. Otherwise the listed codes decide by currentStitch. For example, status 12 with
         * currentStitch 0 gives true on a PR device but false on a non-PR device, because 12 is
         * only in the PR list.
         */
        private fun shouldGetReadyImage(
            sewingEmbStatus: SewingEmbStatus,
            isPRDevice: Boolean
        ): Boolean {
            // 如果处于完成状态，则直接返回完成图片
            if (getStatusModeWithStatus(sewingEmbStatus.status) == SewingStatusMode.FINISHED) {
                return true
            }
            return if (isPRDevice) {
                when (sewingEmbStatus.status) {
                    12,
                    30,
                    40,
                    41
                    -> {
                        // 对于这部分status，需要进一步参考currentStitch，判断应该使用哪种图片显示
                        if (sewingEmbStatus.currentStitch == 0) {
                            // 如果currentStitch = 0 为"未开始" 的意思，返回 true，使用完成图片
                            true
                        } else {
                            // 如果currentStitch > 0 为"进行中" 的意思，返回 false，使用刺绣中图片
                            false
                        }
                    }
                    // 其他返回状态，全部返回刺绣中图片
                    else ->{
                        false
                    }
                }
            } else {
                // 非PR设备
                when (sewingEmbStatus.status) {
                    10,
                    11,
                    30,
                    40,
                    41
                    -> {
                        // 对于这部分status，需要进一步参考currentStitch，判断应该使用哪种图片显示
                        if (sewingEmbStatus.currentStitch == 0) {
                            // 如果currentStitch = 0 为"未开始" 的意思，返回 true，使用完成图片
                            true
                        } else {
                            // 如果currentStitch > 0 为"进行中" 的意思，返回 false，使用刺绣中图片
                            false
                        }
                    }
                    // 其他返回状态，全部返回刺绣中图片
                    else ->{
                        false
                    }
                }
            }
        }

        override fun run() {
            isRunning = true
            try {
                // A null info is turned into the same exception as a failed download, so the view
                // is told the image was not found.
                val embInfo = sewingEmbInfo ?: throw SewingNetworkException(
                    SewingNetworkException.ResultCode.UNEXPECTED_ERROR.code
                )
                if (embInfo.id == -1 || embInfo.colors.isEmpty()) {
                    // This early return still runs the finally block, which clears isRunning, but
                    // it does not notify the view.
                    return
                }

                val previewImageUrl =
                    TheApp.cacheDir + File.separator + embInfo.id.toString() + PREVIEW_IMAGE_NAME
                val embStatus = view.onGetRealTimeEmbStatus()
                // When there is no device, the device counts as not PC-CC.
                val isPCCCDevice = TheApp.device?.isMonitorDeviceFromABleVersion() ?: false
                // The result is null when sewing is null, and the check below treats null as a
                // failure.
                val isGetSuccess =
                    if (sewing?.hasMonitorPRImage() == true || isPCCCDevice) {
                        // 根据实时刺绣状态, 判断显示哪种图片
                        when {
                            embStatus != null
                                    && shouldGetReadyImage(embStatus, TheApp.isPR() || isPCCCDevice)
                            -> {
                                sewing?.getSewingEmbImageAsync(previewImageUrl)
                            }
                            // The full image is also used on the last color. For example, 5 colors
                            // and color 4 takes this branch.
                            embStatus != null
                                    && embStatus.color == embInfo.colors.size - 1
                            -> {
                                sewing?.getSewingEmbImageAsync(previewImageUrl)
                            }
                            else -> {
                                // A null status also lands here and gets the progress image.
                                sewing?.getSewingEmbProgImageAsync(previewImageUrl)
                            }
                        }
                    } else {
                        // A machine without monitor PR image support that is not a PC-CC device
                        // always gets the full image.
                        sewing?.getSewingEmbImageAsync(previewImageUrl)
                    }

                if (isGetSuccess == true) {
                    val drawable = Drawable.createFromPath(previewImageUrl)
                        ?: throw SewingNetworkException(
                            SewingNetworkException.ResultCode.UNEXPECTED_ERROR.code
                        )

                    view.uploadEmbImage(drawable)
                } else {
                    throw SewingNetworkException(
                        SewingNetworkException.ResultCode.UNEXPECTED_ERROR.code
                    )
                }
            } catch (e: SewingNetworkException) {
                // Only SewingNetworkException is caught here. Other exceptions still clear the
                // flag in finally, but they propagate.
                view.onEmbImageNotFound()
            } finally {
                // Clearing the flag lets the next getEmbroideryPreviewImage call submit the task
                // again.
                isRunning = false
            }
        }
    }
}
