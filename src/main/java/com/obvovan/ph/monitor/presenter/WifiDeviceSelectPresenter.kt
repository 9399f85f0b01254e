/*
 * Runs a Wi-Fi search for sewing devices and feeds the results to a view. startDiscovery builds
 * the broadcast addresses, starts a discovery and arms a ten-second check on the Handler. Each
 * connector found is queried for its info and, if it is new by IP and available, added to the
 * shared deviceList, which is pushed to the view until the search is marked finished. If the timer
 * fires while the list is still empty, discovery is stopped and cleared and the view shows a
 * not-found layout. attachView must come first, since view is lateinit and is cast to BaseFragment
 * to get a context.
 */
package com.obvovan.ph.monitor.presenter

import android.os.Handler
import android.support.annotation.WorkerThread

import com.obvovan.ph.monitor.model.Sewing
import com.obvovan.ph.monitor.ui.base.BaseFragment
import com.obvovan.ph.monitor.ui.finddevice.WifiDeviceSelectContract
import com.obvovan.ph.network.data.convertDescriptorToParameter
import com.obvovan.ph.network.discovery.sewing.SewingNetworkConnectorDiscovery
import com.obvovan.ph.network.http.SewingConnectUtilAsync
import com.obvovan.ph.network.http.exception.SewingNetworkException
import com.obvovan.sdk.common.ConnectorDescriptor
import com.obvovan.sdk.common.ConnectorManager

class WifiDeviceSelectPresenter : WifiDeviceSelectContract.Presenter {

    companion object {
        /**
         * In milliseconds, as postDelayed expects, so 10000 is ten seconds.
         */
        private const val CHECK_SEARCH_RESULT_DELAY = 10000

        private const val DEFAULT_BROADCAST = "255.255.255.255"
    }

    /**
     * Cleared on each startDiscovery, filled by getDeviceInfo and read by the timer runnable to
     * decide whether anything was found.
     */
    private var deviceList: ArrayList<Sewing> = ArrayList()
    private var discovery: SewingNetworkConnectorDiscovery? = null
    private val handler: Handler = Handler()
    @Volatile
    private var isDiscoveryFinished = false
    private lateinit var view: WifiDeviceSelectContract.View

    override fun startDiscovery(broadAddress: String) {
        deviceList.clear()
        val broadcast = ArrayList<String>()
        if (broadAddress != DEFAULT_BROADCAST) {
            broadcast.add(DEFAULT_BROADCAST)
        }
        broadcast.add(broadAddress)
        val context = (view as BaseFragment).context
        // Without a context, discovery stays null, but the timer still runs and shows the
        // not-found layout because the list stays empty.
        discovery = if (context != null) {
            SewingNetworkConnectorDiscovery(context, broadcast)
        } else null
        scheduleSearchResultCheckTimer()
        isDiscoveryFinished = false
        discovery?.startDiscover(onDiscoverConnectorListener)
        view.notifySearchButton(false)
    }

    override fun stopDiscovery() {
        // Drops the pending result check, so a stopped search does not later show the not-found
        // layout.
        handler.removeCallbacksAndMessages(null)
        discovery?.stopDiscover()
        view.notifySearchButton(true)
    }

    override fun clearDiscovery() {
        discovery?.clearDiscover()
        view.notifySearchButton(true)
    }

    override fun attachView(baseView: WifiDeviceSelectContract.View) {
        this.view = baseView
    }

    override fun recoveryResource() {
        handler.removeCallbacksAndMessages(null)
    }

    private val onDiscoverConnectorListener = object : ConnectorManager.OnDiscoverConnectorListener {
        override fun onDiscover(descriptor: ConnectorDescriptor?) {
            descriptor?.also {
                try {
                    val list = getDeviceInfo(it)
                    // Results that arrive after the timer has given up are dropped, and a device
                    // whose queries fail is skipped silently.
                    if (!isDiscoveryFinished) {
                        view.updateDeviceListData(list)
                    }
                } catch (e: SewingNetworkException) {
                }
            }
        }
    }

    private fun scheduleSearchResultCheckTimer() {
        handler.postDelayed(checkSearchResult, CHECK_SEARCH_RESULT_DELAY.toLong())
    }

    // Search all devices 10 seconds
    private val checkSearchResult = Runnable {
        view.dismissProgressLayout()
        if (deviceList.isEmpty()) {
            discovery?.stopDiscover()
            discovery?.clearDiscover()
            isDiscoveryFinished = true
            view.showDeviceNotFoundLayout()
        }
    }

    @WorkerThread
    private fun getDeviceInfo(descriptor: ConnectorDescriptor): ArrayList<Sewing> {
        val parameter = descriptor.convertDescriptorToParameter()
        val sewing = Sewing(parameter, SewingConnectUtilAsync(parameter))
        try {
            sewing.setParameter(sewing.getSewingInfoAsync())
            sewing.setSewingInfo(sewing.getSewingInfoDataAsync())
        } catch (e: SewingNetworkException) {
            // Any failure in the two queries is rethrown with the UNEXPECTED_ERROR code, which
            // onDiscover catches.
            throw SewingNetworkException(SewingNetworkException.ResultCode.UNEXPECTED_ERROR.code)
        }
        // A device is added only once per IP address and only if available, but the whole list is
        // returned either way, so the view always gets the full set.
        if (!deviceList
                .any { it.getIpAddress() == sewing.getIpAddress() }
            && sewing.isAvailableDevice()) {
            deviceList.add(sewing)
        }
        return deviceList
    }
}
