/*
 * Extension helpers for looking up dialog fragments by tag and for walking an activity's
 * fragments.
 */
package com.obvovan.ph.monitor.ui.dialog

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager

    /**
     * A null receiver, no match, or a fragment that is not a BaseDialogFragment all give null.
     */
    fun FragmentManager?.findFragmentByTag(tag: String): BaseDialogFragment? {
        val fragment = this?.findFragmentByTag(tag)
        return if (fragment is BaseDialogFragment) {
            fragment
        } else null
    }

    /**
     * Visits every non-null fragment in the support manager, whether it is a dialog or not.
     */
    fun FragmentActivity.findDialogFragmentList(method: (Fragment) -> Unit) {
        val fragmentManager = this.supportFragmentManager
        if (fragmentManager != null) {
            fragmentManager.fragments.forEach {
                if (it != null) {
                    method(it)
                }
            }
        }
}
