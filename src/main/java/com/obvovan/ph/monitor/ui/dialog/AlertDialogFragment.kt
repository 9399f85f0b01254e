package com.obvovan.ph.monitor.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog

/**
 * A message dialog with up to two buttons. A button press is reported to the host activity's
 * BaseDialogFragment.OnClickListener with DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; the
 * host decides whether to dismiss.
 */
class AlertDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val builder = AlertDialog.Builder(requireActivity())
        args.getCharSequence(Builder.TITLE)?.let { builder.setTitle(it) }
        args.getCharSequence(Builder.MESSAGE)?.let { builder.setMessage(it) }
        val report = { which: Int -> (activity as? OnClickListener)?.onClick(this, which) }
        if (args.containsKey(Builder.POSITIVE)) builder.setPositiveButton(args.getInt(Builder.POSITIVE)) { _, which -> report(which) }
        if (args.containsKey(Builder.NEGATIVE)) builder.setNegativeButton(args.getInt(Builder.NEGATIVE)) { _, which -> report(which) }
        return builder.create()
    }

    /**
     * Records the dialog's content in the arguments; createDialog() hands out the dialog.
     */
    class Builder(private val context: Context) {
        private val bundle = Bundle()

        fun setTitle(title: CharSequence) = apply { bundle.putCharSequence(TITLE, title) }
        fun setTitle(titleId: Int) = setTitle(context.getString(titleId))
        fun setMessage(message: CharSequence) = apply { bundle.putCharSequence(MESSAGE, message) }
        fun setMessage(messageId: Int) = setMessage(context.getString(messageId))
        fun setPositiveButton(textId: Int) = apply { bundle.putInt(POSITIVE, textId) }
        fun setNegativeButton(textId: Int) = apply { bundle.putInt(NEGATIVE, textId) }

        fun createDialog() = AlertDialogFragment().also { it.arguments = bundle }

        companion object {
            const val TITLE = "title"
            const val MESSAGE = "message"
            const val POSITIVE = "positive"
            const val NEGATIVE = "negative"
        }
    }
}
