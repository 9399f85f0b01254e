/*
 * Pairs a presenter that starts, stops and clears device discovery with a view that receives the
 * found Sewing list and updates the progress, not-found and search-button states.
 */
package com.obvovan.ph.monitor.ui.finddevice

import com.obvovan.ph.monitor.model.Sewing
import com.obvovan.ph.monitor.ui.base.BasePresenter
import com.obvovan.ph.monitor.ui.base.BaseView

class WifiDeviceSelectContract {

    interface Presenter : BasePresenter<View> {

        fun startDiscovery(broadAddress: String)

        fun stopDiscovery()

        fun clearDiscovery()
    }

    interface View : BaseView {

        fun updateDeviceListData(deviceList: ArrayList<Sewing>)

        fun showDeviceNotFoundLayout()

        fun dismissProgressLayout()

        fun notifySearchButton(clickable: Boolean)
    }
}
