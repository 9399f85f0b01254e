package com.obvovan.ph.monitor.ui.dialog.guidanceDilaog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obvovan.ph.monitor.ui.dialog.BaseDialogFragment

/**
 * How to connect the machine to Wi-Fi, as a dialog for tablets. Its button closes it and tells
 * the listener, which goes on to the device search.
 */
class GuidanceConnectionDialogFragment : BaseDialogFragment() {

    private var dismissListener: OnDialogDismissListener? = null

    fun setDismissListener(listener: OnDialogDismissListener) {
        dismissListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        DialogFragmentContent.inflateConnectionGuidance(inflater, container) {
            dismiss()
            dismissListener?.dismiss()
        }

    interface OnDialogDismissListener {
        fun dismiss()
    }
}
