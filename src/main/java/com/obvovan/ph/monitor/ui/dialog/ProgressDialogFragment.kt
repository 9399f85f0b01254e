/*
 * Progress dialog fragment whose layout, title and message come from fields set before it is
 * shown. Once the activity is created, it fills in the message and widens the window.
 */
package com.obvovan.ph.monitor.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.support.annotation.StringRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obvovan.ph.monitor.R

class ProgressDialogFragment : BaseDialogFragment() {

    /**
     * Chooses the horizontal layout over the normal one; the message is applied only for the
     * normal layout.
     */
    var isHorizontalProgress = false

    @StringRes var titleRes = -1

    @StringRes var msgRes = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (isHorizontalProgress) inflater.inflate(R.layout.horizontal_progress_dialog, container, false)
        else inflater.inflate(R.layout.normal_progress_dialog, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!isHorizontalProgress) {
            val view = this@ProgressDialogFragment.view!!
            view.findViewById<TextView>(R.id.normal_progress_msg).setText(msgRes)
        }
        resize()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The default of -1 fails this check, so no title is set.
        if (titleRes > 0) {
            dialog.setTitle(titleRes)
        }
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    private fun resize() {
        val window = dialog.window
        val attributes = window?.getAttributes()
        val displayMetrics = resources.displayMetrics
        // The width is 92% of the screen width, truncated: a 1080px screen gives 993px.
        attributes?.width = (displayMetrics.widthPixels * 0.92).toInt()
        this.dialog.window?.setAttributes(attributes)
    }
}
