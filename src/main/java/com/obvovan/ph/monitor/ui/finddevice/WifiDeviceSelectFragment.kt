/*
 * Runs the screen that finds sewing machines over Wi-Fi and lets the user pick one to monitor. The
 * fragment asks the injected presenter to run a broadcast discovery. The presenter reports back
 * through updateDeviceListData, showDeviceNotFoundLayout, dismissProgressLayout and
 * notifySearchButton. Navigation and refresh-button changes go up to the host through
 * switchListener. Setting currentStatus switches between the searching layout, which also starts
 * discovery, and the device list layout. A tapped device is stored in TheApp.device and in the
 * local database before monitoring is requested.
 */
package com.obvovan.ph.monitor.ui.finddevice

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.common.isNetEnable
import com.obvovan.ph.monitor.common.sql.DBManager
import com.obvovan.ph.monitor.di.component.DaggerFragmentComponent
import com.obvovan.ph.monitor.di.module.FragmentModule
import com.obvovan.ph.monitor.model.Sewing
import com.obvovan.ph.monitor.ui.base.BaseFragment
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity
import com.obvovan.ph.monitor.util.NotificationUtil
import com.obvovan.ph.monitor.util.PreferencesUtil

import javax.inject.Inject

class WifiDeviceSelectFragment: BaseFragment(), WifiDeviceSelectContract.View, View.OnClickListener {

    /**
     * Filled by injectDependency in onActivityCreated, so the lifecycle methods that call it
     * depend on that step having run first.
     */
    @Inject lateinit var deviceSelectPresenter: WifiDeviceSelectContract.Presenter

    /**
     * Set by the host. Every use is null-safe, so with no listener the navigation calls are
     * skipped and refreshDiscovery does nothing at all.
     */
    var switchListener: FindDeviceActivity.OnSwitchFragmentListener? = null
    private lateinit var mDeviceAdapter: DeviceAdapter
    /**
     * Holds the latest results from the presenter. showDeviceListLayout resets flags on it, sorts
     * it and reorders it in place, then copies it into the adapter.
     */
    private var deviceList = ArrayList<Sewing>()

    private lateinit var dbManager: DBManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened here and closed in onDestroy. activity!! throws if the fragment is not attached
        // yet.
        dbManager = DBManager(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wifi_device_select, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must run before attachView, because the presenter is a lateinit field that injection
        // fills.
        injectDependency()

        deviceSelectPresenter.attachView(this)

        // The adapter starts empty. Rows reach it only through showDeviceListLayout.
        mDeviceAdapter = DeviceAdapter(context!!, ArrayList<Sewing>())
        mDeviceAdapter.mItemClickListener = onDeviceItemClickListener
        mDeviceAdapter.setGuidanceConnectionClickListener(object: DeviceAdapter.GuidanceConnectionClickListener {
            override fun onGuidanceConnectionClick() {
                switchListener?.onSwitchFragment(DeviceSelectStatus.SHOW_GUIDANCE_CONNECTION)
            }
        })

        requireView().findViewById<RecyclerView>(R.id.device_select_list_view).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.device_select_list_view).adapter = mDeviceAdapter
        requireView().findViewById<TextView>(R.id.searchingConnectGuidance).setOnClickListener(this)

    }

    /**
     * Only SEARCHING_DEVICE and SHOW_DEVICE_LIST change the layout here. Any other status is
     * ignored, so the DEVICE_NOT_FOUND set by showDeviceNotFoundLayout does not loop back into
     * layout changes. The work is posted to the UI thread because it touches views.
     */
    @Synchronized private fun notifyStatusSetChanged() {
        if (!isFragmentActive()) return
        requireActivity().runOnUiThread {
            when (currentStatus) {
                DeviceSelectStatus.SEARCHING_DEVICE -> {
                    showSearchingDeviceLayout()
                }
                DeviceSelectStatus.SHOW_DEVICE_LIST -> {
                    showDeviceListLayout()
                }
                else -> Unit
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the stored status. Coming back in SEARCHING_DEVICE therefore starts a new
        // discovery through showSearchingDeviceLayout.
        notifyStatusSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // Also runs whenever the fragment is hidden, because onHiddenChanged calls onPause.
        deviceSelectPresenter.recoveryResource()
    }

    override fun onDestroy() {
        super.onDestroy()
        dbManager.closeDBConnect()
        // Teardown stops and clears discovery before resources are recovered, which matches the
        // order used by cancelDiscovery.
        deviceSelectPresenter.stopDiscovery()
        deviceSelectPresenter.clearDiscovery()
        deviceSelectPresenter.recoveryResource()
    }

    override fun dismissProgressLayout() {
        if (!isFragmentActive()) return
        requireActivity().runOnUiThread {
            requireView().findViewById<ProgressBar>(R.id.searchingProgressBar).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.searchProgressLayout).visibility = View.GONE
            // Hides only the spinner and then tells the host the refresh finished. The list and
            // not-found layouts are left as they are.
            switchListener?.onRefreshCompleted()
        }
    }

    override fun notifySearchButton(clickable: Boolean) {
        // Uses view?. so the call is a no-op when the fragment has no view yet. The host's refresh
        // button is updated either way.
        view?.findViewById<AppCompatImageView>(R.id.refreshTitleButton)?.isClickable = clickable
        switchListener?.setRefreshButtonClicked(clickable)
    }

    // Wi-Fi接続失敗
    @SuppressLint("InvalidAnalyticsName")
    override fun showDeviceNotFoundLayout() {
        if (!isFragmentActive()) return
        requireActivity().runOnUiThread {
            // The host is told first. The status change that follows triggers
            // notifyStatusSetChanged, which ignores DEVICE_NOT_FOUND.
            switchListener?.onSwitchFragment(DeviceSelectStatus.DEVICE_NOT_FOUND)
            currentStatus = DeviceSelectStatus.DEVICE_NOT_FOUND
            requireView().findViewById<View>(R.id.searchProgressLayout).visibility = View.GONE
            requireView().findViewById<View>(R.id.deviceListLayout).visibility = View.GONE
            requireView().findViewById<View>(R.id.deviceNotFoundLayout).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.supportCenterButton).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.notFoundConnectGuidance).setOnClickListener(this)
            // The failure event is logged only when isShouldSendInfo is true. The same gate is
            // used for the success and selection events.
            if (isShouldSendInfo) {
                firebaseAnalytics.logEvent("custom_connectmachine_failure", null)
            }
        }
    }

    /**
     * Hiding or showing a fragment through a transaction does not pause or resume it. These manual
     * calls make a hidden fragment recover resources and a shown one re-apply its status.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            onPause()
        } else {
            onResume()
        }
    }

    private fun injectDependency() {
        DaggerFragmentComponent.builder()
            .fragmentModule(FragmentModule(this))
            .build().inject(this)
    }

    override fun updateDeviceListData(deviceList: ArrayList<Sewing>) {
        // Copies the elements into this fragment's own list, so the sorting later does not reorder
        // the caller's list. Flag changes still touch the same Sewing objects.
        this.deviceList.clear()
        this.deviceList.addAll(deviceList)
        // An empty result is stored but leaves the screen unchanged. Only showDeviceNotFoundLayout
        // switches to the not-found view.
        if (isFragmentActive() && this.deviceList.size > 0) {
            requireActivity().runOnUiThread {
                showDeviceListLayout()
                if (isShouldSendInfo) {
                    firebaseAnalytics.logEvent("custom_connectmachine_success", null)
                }
            }
        }
    }

    override fun onClick(view: View?) {
        if (!isFragmentActive()) return
        when (view?.id) {
            R.id.searchingConnectGuidance -> {
                // Leaving for the guidance screen while searching stops discovery and empties the
                // rows first, so no stale results remain visible.
                cancelDiscovery()
                mDeviceAdapter.mList.clear()
                mDeviceAdapter.notifyDataSetChanged()
                switchListener?.onSwitchFragment(DeviceSelectStatus.SHOW_GUIDANCE_CONNECTION)
            }
            R.id.notFoundConnectGuidance -> {
                switchListener?.onSwitchFragment(DeviceSelectStatus.SHOW_GUIDANCE_CONNECTION)
            }
            R.id.supportCenterButton -> {
                onSupportButtonClick()
            }
        }
    }

    private val onDeviceItemClickListener = object : OnRecyclerItemClickListener {
        override fun onItemClick(view: View?, position: Int) {
            // Without a network connection, a tap only asks the host to show the Wi-Fi dialog.
            // Nothing is saved.
            if (!isNetEnable(activity!!)) {
                switchListener?.showWifiConnectDialog()
            } else {
                // Old status rows are deleted before the chosen device's parameter is saved, so
                // exactly one entry is written per selection.
                dbManager.deleteAllMachineStatusData()
                // The device is chosen by its isClickedDevice flag, not by the tapped position. If
                // no row carries the flag, the tap has only cleared the stored status data.
                val sewing = mDeviceAdapter.mList.filter { it.isClickedDevice }.firstOrNull()
                sewing?.let {
                    TheApp.device = it
                    // true only when the machine info is known and it has more than one needle
                    val isNeedlesMoreThanOne = it.sewingInfo?.let { info -> info.features.needles != 1 } ?: false
                    dbManager.saveMachineStatusData(arrayListOf(it.parameter))
                    // The preference write, notification and navigation happen only while the
                    // activity exists and is not finishing. TheApp.device and the database row are
                    // already set before this check.
                    if (activity != null && !activity!!.isFinishing) {
                        PreferencesUtil.saveContentBoolean(requireContext(), MonitorMainActivity.TAG_IS_NEEDLES_MORE_THAN_ONE, isNeedlesMoreThanOne)
                        NotificationUtil.sendPushNotify(activity!!, isNeedlesMoreThanOne)
                        requireView().findViewById<View>(R.id.deviceListLayout).visibility = View.GONE
                        switchListener?.onSwitchFragment(DeviceSelectStatus.TO_MONITORING)
                        if (isShouldSendInfo) {
                            val bundle = Bundle()
                            // Records how many machines the last discovery returned.
                            bundle.putInt("str_findmachine_num", deviceList.size)
                            firebaseAnalytics.logEvent("custom_connectmachine", bundle)
                            
                            val selectMachineModel = Bundle()
                            // Sends the model number as a decimal string.
                            selectMachineModel.putString("selectmachine_model", it.parameter.model.toString(10))
                            firebaseAnalytics.logEvent("custom_connectmachine_model", selectMachineModel)
                            
                            val firmVer = Bundle()
                            val fn = it.sewingInfo?.machineId?.substring(0, 2)
                            // Dots are stripped from the version, so "1.20" becomes "120". When
                            // sewingInfo is null, both parts are null and the template writes
                            // "null:null".
                            val fnv = it.sewingInfo?.version?.replace(".", "")
                            firmVer.putString("connectmachine_firmver", "$fn:$fnv")
                            firebaseAnalytics.logEvent("custom_connectmachine_firmver", firmVer)
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless a switchListener is set. Otherwise it stops the running discovery and
     * clears the rows, then showSearchingDeviceLayout starts a fresh one. currentStatus is left
     * unchanged.
     */
    @Synchronized fun refreshDiscovery() {
        if (!isFragmentActive()) return
        switchListener?.let {
            it.onStartRefresh()
            cancelDiscovery()
            mDeviceAdapter.mList.clear()
            mDeviceAdapter.notifyDataSetChanged()
            showSearchingDeviceLayout()
        }
    }

    private fun showSearchingDeviceLayout() {
        requireView().findViewById<View>(R.id.searchProgressLayout).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.searchingProgressBar).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.deviceNotFoundLayout).visibility = View.GONE
        requireView().findViewById<View>(R.id.deviceListLayout).visibility = View.GONE
        // The guidance listener is attached again each time this layout is shown.
        requireView().findViewById<TextView>(R.id.searchingConnectGuidance).setOnClickListener(this)
        if (!isNetEnable(activity!!)) {
            switchListener?.showWifiConnectDialog()
        } else {
            // Discovery is sent to the limited broadcast address, so it reaches every host on the
            // local network segment.
            deviceSelectPresenter.startDiscovery(BROAD_CASTER_ADDRESS)
        }
    }

    private fun showDeviceListLayout() {
        requireView().findViewById<View>(R.id.searchProgressLayout).visibility = View.GONE
        requireView().findViewById<View>(R.id.deviceNotFoundLayout).visibility = View.GONE
        requireView().findViewById<View>(R.id.deviceListLayout).visibility = View.VISIBLE
        // The adapter is cleared first, and both flags are reset on every device. Only the
        // currently connected device can end up marked.
        mDeviceAdapter.mList.clear()
        deviceList.forEach {
            it.isSelectedDevice = false
            it.isClickedDevice = false
        }

        if (deviceList.size > 1) {
            // Sorts by modelName. A single device needs no sort.
            deviceList.sortBy { it.modelName }
        }
        // Move the currently connected device to the top of the list
        val position = deviceList.indexOfFirst { it.macAddress == TheApp.device?.macAddress }
        // indexOfFirst returns -1 when no device matches TheApp.device, and this range check skips
        // that case. For example, with [A, B, C] and C connected, C is flagged and moved to the
        // front, giving [C, A, B].
        if (position in 0 until deviceList.size) {
            val focusDevice = deviceList[position]
            focusDevice.isSelectedDevice = true
            focusDevice.isClickedDevice = true
            deviceList.removeAt(position)
            deviceList.add(0, focusDevice)
        }
        if (deviceList.isEmpty()) {
            // An empty list switches to the not-found layout instead of showing an empty list.
            showDeviceNotFoundLayout()
        } else {
            mDeviceAdapter.mList.addAll(deviceList)
            mDeviceAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Public so other callers can stop discovery. Inside this fragment it is used before showing
     * guidance and before a refresh.
     */
    fun cancelDiscovery() {
        deviceSelectPresenter.stopDiscovery()
        deviceSelectPresenter.clearDiscovery()
    }

    private fun onSupportButtonClick() {
        val browserIntent = Intent(Intent.ACTION_VIEW)
        // Opens the support page address from the string resources in whatever app handles
        // ACTION_VIEW.
        browserIntent.data = Uri.parse(activity?.getString(R.string.device_not_found_url))
        startActivity(browserIntent)
    }

    var currentStatus: DeviceSelectStatus = DeviceSelectStatus.SEARCHING_DEVICE
        set(value) {
            field = value
            notifyStatusSetChanged()
        }

    companion object {
        val TAG: String = WifiDeviceSelectFragment::class.java.simpleName.toString()
        private const val BROAD_CASTER_ADDRESS = "255.255.255.255"
    }
}
