/*
 * Serves as the delegate behind MonitoringFragment.sewingEmbStatus. For each status assigned while
 * the fragment is active and not waiting, it updates the layout in order: bar setup if the bar is
 * empty, ready and finished flags, preview refresh, color or change-time text, the status-view
 * walk, the counters, the progress value and finally the stitch marker. While inactive nothing is
 * redrawn, and onResume later redraws from the stored status.
 */
package com.obvovan.ph.monitor.ui.monitoring

import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.common.getStatusModeWithStatus
import com.obvovan.ph.monitor.ui.parts.MonitoringEmbLayout
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class SewingEmbStatusObserver(initialValue: SewingEmbStatus, private val fragment: MonitoringFragment): ObservableProperty<SewingEmbStatus>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: SewingEmbStatus, newValue: SewingEmbStatus) {
        val embStatus = newValue
        val oldEmbStatus = oldValue
        // A status that arrives while inactive or waiting changes no views; only the stored value
        // is updated.
        if (fragment.isFragmentActive() && !fragment.currentStatus.isShowWaiting) {
            // initialize the progress bar when the color list is empty
            if (fragment.requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout).isColorListEmpty()) {
                // An empty bar is rebuilt from the stored info before any progress is set on it.
                fragment.initMonitoringProgressBar(fragment.sewingEmbInfo)
            }

            val isInvisible = fragment.isStitchViewInvisible(getStatusModeWithStatus(embStatus.status), embStatus)
            fragment.requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .notifyMonitorEmbViewStatusReady(isInvisible)

            fragment.requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .setMonitorFinished(getStatusModeWithStatus(embStatus.status).isFinished)

            // Refresh embroidery preview image
            fragment.refreshEmbPreviewImage(oldEmbStatus, embStatus)

            // A new color index or a finished mode resets the progress view, then recolors and
            // renames the thread. Otherwise only the change-time text is refreshed, using the
            // stored status's stop time.
            if (oldEmbStatus.color != embStatus.color || getStatusModeWithStatus(embStatus.status).isFinished) {

                fragment.requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                        .resetProgressView()

                fragment.changeProgressDrawableColor(embStatus, fragment.sewingEmbInfo)

                fragment.changeThreadColorName(embStatus.color, fragment.sewingEmbInfo)

            } else {
                // update color time
                fragment.requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                        .notifyColorChangeTimeChanged("${fragment.getStatusStopTime()} ${fragment.resources.getString(R.string.id_str_monitoring_min)}")
            }

            // The walk in changeMonitorProgressStatusWithStitch runs only when
            // shouldChangeMonitorProgressStatus asks for it, and the change time is refreshed
            // again afterwards.
            if (fragment.shouldChangeMonitorProgressStatus(oldEmbStatus, embStatus)){
                fragment.changeMonitorProgressStatusWithStitch(embStatus)

                fragment.requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .notifyColorChangeTimeChanged("${fragment.getStatusStopTime()} ${fragment.resources.getString(R.string.id_str_monitoring_min)}")
            }

            if (fragment.requireView().findViewById<RelativeLayout>(R.id.monitoring_info_phone) != null) {
                fragment.initPhoneView(fragment.currentButton, getStatusModeWithStatus(embStatus.status).isFinished)
            } else if (fragment.requireView().findViewById<LinearLayout>(R.id.monitoring_info_tablet) != null) {
                fragment.initTabletView(getStatusModeWithStatus(embStatus.status).isFinished)
            }

            // The progress value and the marker are set last, so they reflect this status after
            // the other redraws.
            fragment.updateProgressBar(embStatus, fragment.sewingEmbInfo)

            fragment.requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .moveStitchEmb(embStatus.x.toDouble(), embStatus.y.toDouble())
        }
    }

}
