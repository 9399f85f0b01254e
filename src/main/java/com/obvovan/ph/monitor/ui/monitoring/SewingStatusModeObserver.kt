/*
 * Serves as the delegate behind MonitoringFragment.currentStatus. While the fragment is inactive
 * it only flags the change for onResume. While active it clears that flag and, on a real mode
 * change, refreshes the preview and the waiting layout. For any finished mode it colors the whole
 * bar.
 */
package com.obvovan.ph.monitor.ui.monitoring

import com.obvovan.ph.monitor.common.SewingStatusMode
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class SewingStatusModeObserver(initialValue: SewingStatusMode, private val fragment: MonitoringFragment): ObservableProperty<SewingStatusMode>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: SewingStatusMode, newValue: SewingStatusMode) {
        val newStatus = newValue
        val oldStatus = oldValue
        if (!fragment.isFragmentActive()) {
            fragment.isStatusModeChanged = true
        } else {
            fragment.isStatusModeChanged = false
            if (oldStatus != newStatus) {
                fragment.refreshPreviewImage()

                val isInvisible = fragment.isStitchViewInvisible(newStatus, fragment.sewingEmbStatus)

                fragment.notifySewingIsWaiting(newStatus.isShowWaiting, isInvisible)
            }

            if (newStatus.isFinished) {
                fragment.showAllProgressDrawableColor()
            }
        }
    }

}
