package com.obvovan.ph.monitor.ui.finddevice

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.base.BaseFragment
import com.obvovan.ph.monitor.ui.dialog.guidanceDilaog.DialogFragmentContent
import com.obvovan.ph.monitor.ui.dialog.guidanceDilaog.TutorialGuidanceAdapter

/**
 * How to connect the machine to Wi-Fi, full screen on phones. Its button, and Back, go on to the
 * device search.
 */
class ConnectGuidanceFragment : BaseFragment() {

    var switchListener: FindDeviceActivity.OnSwitchFragmentListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_connect_guidance, container, false)
        rootView.findViewById<ViewPager>(R.id.connectGuidanceViewPager).adapter = TutorialGuidanceAdapter(
            inflater, DialogFragmentContent.connectionContents, TutorialGuidanceAdapter.GuidanceType.CONNECTION)
        rootView.findViewById<View>(R.id.connectGuidanceSearchButton).setOnClickListener { onBackPressed() }
        return rootView
    }

    fun onBackPressed() {
        switchListener?.onSwitchFragment(DeviceSelectStatus.SEARCHING_DEVICE)
    }

    companion object {
        val TAG: String = ConnectGuidanceFragment::class.java.simpleName
    }
}
