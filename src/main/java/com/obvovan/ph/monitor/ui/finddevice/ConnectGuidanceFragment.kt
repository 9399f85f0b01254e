package com.obvovan.ph.monitor.ui.finddevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obvovan.ph.monitor.ui.base.BaseFragment
import com.obvovan.ph.monitor.ui.dialog.guidanceDilaog.DialogFragmentContent

/**
 * How to connect the machine to Wi-Fi, full screen on phones. Its button, and Back, go on to the
 * device search.
 */
class ConnectGuidanceFragment : BaseFragment() {

    var switchListener: FindDeviceActivity.OnSwitchFragmentListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        DialogFragmentContent.inflateConnectionGuidance(inflater, container) { onBackPressed() }

    fun onBackPressed() {
        switchListener?.onSwitchFragment(DeviceSelectStatus.SEARCHING_DEVICE)
    }

    companion object {
        val TAG: String = ConnectGuidanceFragment::class.java.simpleName
    }
}
