/*
 * Serves as the delegate behind MonitoringFragment.sewingEmbInfo and redraws the monitor when a
 * job with a different id is assigned while the fragment is active. The layout work is posted to
 * the UI thread, and the presenter is asked for the preview right after posting. When storage is
 * full, a dialog and the waiting state replace both.
 */
package com.obvovan.ph.monitor.ui.monitoring

import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.dialog.DialogFactory
import com.obvovan.ph.monitor.ui.parts.MonitoringEmbLayout
import com.obvovan.ph.monitor.util.FileUtil
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class SewingEmbInfoObserver(initialValue: SewingEmbInfo, private val fragment: MonitoringFragment): ObservableProperty<SewingEmbInfo>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: SewingEmbInfo, newValue: SewingEmbInfo) {
        val embInfo = newValue
        val oldEmbInfo = oldValue

        // Reassigning the same id does nothing, and so does any change while inactive. Unlike the
        // status-mode observer, no flag is left behind for onResume.
        if (fragment.isFragmentActive() && oldEmbInfo.id != embInfo.id) {

            if (!FileUtil.isSdcardFull()) {
                fragment.requireActivity().runOnUiThread {
                    fragment.initMonitoringProgressBar(embInfo)

                    fragment.initLayoutWithEmbStatus(fragment.sewingEmbStatus, embInfo)

                    // In a waiting mode only the bar, thread name and progress are rebuilt; the
                    // counters and the status view are left as they are.
                    if (!fragment.currentStatus.isShowWaiting) {
                        // set max value of status view on layout
                        fragment.requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                                .setStatusViewMax(fragment.getTotalStitches(embInfo))

                        if (fragment.currentStatus.isFinished) {
                            fragment.showAllProgressDrawableColor()
                        }

                        fragment.changeMonitorProgressStatusWithStitch(fragment.sewingEmbStatus)

                        // Phone and tablet layouts are told apart by which info container the
                        // layout holds.
                        if (fragment.requireView().findViewById<RelativeLayout>(R.id.monitoring_info_phone) != null) {
                            fragment.initPhoneView(fragment.currentButton, fragment.currentStatus.isFinished)
                        } else if (fragment.requireView().findViewById<LinearLayout>(R.id.monitoring_info_tablet) != null) {
                            fragment.initTabletView(fragment.currentStatus.isFinished)
                        }
                    }
                }
                // Is issued outside runOnUiThread, so it runs on the thread that made the
                // assignment.
                fragment.presenter.getEmbroideryPreviewImage(embInfo)

            } else {
                fragment.requireActivity().runOnUiThread {

                    fragment.activity?.let {
                        if (!it.isFinishing) {
                            DialogFactory.createSdcardFullDialog(it).show(fragment.fragmentManager, MonitoringFragment.TAG_SDCARD_FULL_DIALOG)

                            fragment.requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                                    .notifyStatusIsWaiting(true)
                        }
                    }
                }
            }
        }
    }

}
