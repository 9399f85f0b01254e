/*
 * Dialog fragment base that records the tag it was shown under and skips showing when a
 * BaseDialogFragment with that tag is already in the manager. dismiss(manager) closes the dialog,
 * then removes the fragment found under that recorded tag.
 */
package com.obvovan.ph.monitor.ui.dialog

import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager

open class BaseDialogFragment : DialogFragment() {

    var dialogTag: String? = null

    @Synchronized
    override fun show(
            manager: FragmentManager?,
            tag: String) {
        // Calls the nullable-receiver extension, so only an existing BaseDialogFragment blocks the
        // show.
        val fragment = manager.findFragmentByTag(tag)
        if (fragment != null) {
            return
        }
        dialogTag = tag
        super.show(manager, tag)
    }

    fun showDialogFragment(
            manager: FragmentManager?,
            tag: String) {
        dialogTag = tag
        super.show(manager, tag)
    }

    @Synchronized
    fun dismiss(manager: FragmentManager?) {
        super.dismiss()
        val fragment = manager.findFragmentByTag(dialogTag ?: "") ?: return
        val transaction = manager!!.beginTransaction()
        transaction.remove(fragment)
        transaction.commit()
    }

    interface OnClickListener {
        fun onClick(dialog: BaseDialogFragment, which: Int)
    }
}
