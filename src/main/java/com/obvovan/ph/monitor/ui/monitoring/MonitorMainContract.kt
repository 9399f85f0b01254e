/*
 * Pairs a view and a presenter for device monitoring. The presenter starts and stops two
 * activities: watching the device status and fetching embroidery info. The view receives status,
 * embroidery status and embroidery info updates, plus a not-connected notice. Each boolean flag
 * defaults to false, so callers pass it only in the marked case.
 */
package com.obvovan.ph.monitor.ui.monitoring

import com.obvovan.ph.monitor.ui.base.BasePresenter
import com.obvovan.ph.monitor.ui.base.BaseView
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus
import com.obvovan.ph.network.data.status.SewingStatus

class MonitorMainContract {
    interface View : BaseView {
        fun onSewingStatusChanged(status: SewingStatus, hasEmbStatusError: Boolean = false)
        fun onSewingEmbStatusChanged(status: SewingEmbStatus)
        fun onUpdateSewingEmbInfo(info: SewingEmbInfo, isCalledByEmbStatusChanged: Boolean = false)
        fun onDeviceNotConnected()
    }

    interface Presenter : BasePresenter<View> {
        fun monitorDeviceStatus()
        fun stopMonitorDeviceStatus()
        fun startGetSewingEmbInfo(embStatusChanged: Boolean = false)
        fun stopGetSewingEmbInfo()
    }
}
