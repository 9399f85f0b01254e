/*
 * Base fragment that tracks whether it is visible and holds the Firebase analytics instance.
 * isFragmentShowing is set on resume or unhide and cleared on pause or hide. isFragmentActive
 * combines it with the host BaseActivity's isActive. onResume also reloads the
 * should.send.information flag, which defaults to true.
 */
package com.obvovan.ph.monitor.ui.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.util.PreferencesUtil
import com.google.firebase.analytics.FirebaseAnalytics

open class BaseFragment : Fragment() {

    open lateinit var firebaseAnalytics: FirebaseAnalytics
    var isFragmentShowing = false

    open var isShouldSendInfo = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Set here, so reading it before onActivityCreated throws
        // UninitializedPropertyAccessException.
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    }

    override fun onResume() {
        super.onResume()
        isFragmentShowing = true
        isShouldSendInfo = PreferencesUtil.getContentBooleanDefaultTrue(TheApp.instance, "should.send.information")
    }

    override fun onPause() {
        super.onPause()
        isFragmentShowing = false
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        isFragmentShowing = !hidden
    }
    /**
     * The view from onCreateView; throws before it exists or after it is destroyed.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    /**
     * A null or finishing host gives false. Otherwise the host must be a BaseActivity, or the cast
     * throws.
     */
    fun isFragmentActive(): Boolean {
        val activity = this.activity
        return if (activity != null && !activity.isFinishing) {
            val baseActivity = activity as BaseActivity
            baseActivity.isActive && isFragmentShowing
        } else {
            false
        }
    }
}
