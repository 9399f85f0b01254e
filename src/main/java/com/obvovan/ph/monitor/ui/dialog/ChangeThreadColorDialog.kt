/*
 * Builds a non-cancelable single-choice dialog whose title, message and option list travel in the
 * fragment's arguments Bundle. Builder collects those values into the Bundle, attaches it in
 * createDialog and sets the click listener directly on the fragment. onCreateDialog applies the
 * title and inflates the custom layout. onStart fills the message view and builds one radio row
 * per item, and each row's radio button reports its index to the listener.
 */
package com.obvovan.ph.monitor.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.obvovan.ph.monitor.R

import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor

class ChangeThreadColorDialog : BaseDialogFragment() {

    lateinit var builder: Builder
    /**
     * Held only on this instance, not in the arguments Bundle; each radio button click passes the
     * dialog and the row index to it.
     */
    var listener: OnItemClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.DialogFragmentNormal)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        val inflater = activity?.layoutInflater
        val args = arguments
        builder.setView(inflater?.inflate(R.layout.fragment_change_thread_color, null))

        var charSequence: CharSequence? = null
        if (args != null) {
            charSequence = args.getCharSequence(Builder.BUNDLE_SET_TITLE_CHAR_SEQUENCE, null)
        }

        // A text title is set first; if an int title is also present, it is applied afterwards and
        // replaces the text.
        if (charSequence != null && charSequence.isNotEmpty()) {
            builder.setTitle(charSequence)
        }

        var resId = INVALID
        if (args != null) {
            resId = args.getInt(Builder.BUNDLE_SET_TITLE_INT, INVALID)
        }
        if (resId != INVALID) {
            builder.setTitle(resId)
        }
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Without arguments nothing is filled in, so the message and radio group keep their layout
        // defaults.
        val args = arguments ?: return
        // SET_MESSAGE_CHAR_SEQUENCE
        var charSequence = args.getCharSequence(Builder.BUNDLE_SET_MESSAGE_CHAR_SEQUENCE, null)
        // The text message is applied first; a resource message below, when present, overrides
        // both its text and its visibility.
        val dlgMessage = dialog.findViewById<TextView>(R.id.custom_dialog_message)
        if (charSequence != null && charSequence.isNotEmpty()) {
            dlgMessage.visibility = View.VISIBLE
            dlgMessage.text = charSequence
        } else {
            dlgMessage.visibility = View.GONE
        }
        // SET_MESSAGE_INT
        val messageId = args.getInt(Builder.BUNDLE_SET_MESSAGE_INT, INVALID)
        // Hidden only when neither form of message was given.
        if (messageId == INVALID) {
            if (charSequence.isNullOrEmpty()) {
                dlgMessage.visibility = View.GONE
            }
        } else {
            dlgMessage.visibility = View.VISIBLE
            dlgMessage.setText(messageId)
        }
        // SET_SINGLECHOICE
        val items = args.getCharSequenceArray(Builder.BUNDLE_SET_SINGLE_CHOICE_ITEMS_ITEMS_CS)
        val checkedId = args.getInt(Builder.BUNDLE_SET_SINGLE_CHOICE_ITEMS_CHECKEDITEM_INT, INVALID)
        val group = dialog.findViewById<RadioGroup>(R.id.custom_dialog_radio_group)
        // A missing or empty array hides the group and skips building rows.
        if (items.isNullOrEmpty()) {
            group.visibility = View.GONE
            return
        }
        // onStart runs again whenever the dialog comes back to the foreground; existing children
        // mean the rows were built earlier, so they are not added a second time.
        if (group.childCount >= 1) {
            return
        }
        group.visibility = View.VISIBLE
        // Each row is a horizontal LinearLayout 48dp tall, holding a radio button with 24dp side
        // margins and a 14sp black label.
        for (index in items.indices) {
            val linearLayout = LinearLayout(context)
            linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                requireActivity().dip(48))
            linearLayout.orientation = LinearLayout.HORIZONTAL

            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                requireActivity().dip(48))
            val radioButton = RadioButton(context)
            // checkedId defaults to INVALID (-1), which matches no index, so no button starts
            // checked; with checkedId 2, only the third row is checked.
            radioButton.isChecked = (checkedId == index)
            layoutParams.gravity = Gravity.CENTER_VERTICAL
            layoutParams.marginStart = requireActivity().dip(24)
            layoutParams.marginEnd = requireActivity().dip(24)
            radioButton.layoutParams = layoutParams
            radioButton.gravity = Gravity.CENTER_VERTICAL
            // Both children draw with the row's drawable state instead of their own.
            radioButton.isDuplicateParentStateEnabled = true
            radioButton.setOnClickListener {
                // dialog here is the fragment's Dialog; index is the position in the items array.
                listener?.onItemClick(dialog, index)
            }

            val textView = TextView(context)
            val tvLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                requireActivity().dip(48))
            textView.layoutParams = tvLayoutParams
            textView.text = items[index]
            textView.textColor = Color.BLACK
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.textSize = 14.toFloat()
            textView.isDuplicateParentStateEnabled = true

            linearLayout.addView(radioButton)
            linearLayout.addView(textView)
            group.addView(linearLayout)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Blocks cancel by back press; the next line also blocks taps outside the dialog.
        isCancelable = false
        dialog.setCanceledOnTouchOutside(false)
    }

    interface OnItemClickListener {
        fun onItemClick(dialog: DialogInterface?, which: Int)
    }

    companion object {
        /**
         * Sentinel for absent int arguments: the title, message and checked item all default to
         * it.
         */
        const val INVALID = -1
    }

    /**
     * Collects settings into a Bundle instead of configuring an AlertDialog; call createDialog()
     * to get the fragment.
     */
    class Builder(context: Context) : AlertDialog.Builder(context) {
        companion object {
            const val BUNDLE_SET_TITLE_INT = "setTitle.int"
            const val BUNDLE_SET_TITLE_CHAR_SEQUENCE = "setTitle.char.sequence"
            const val BUNDLE_SET_MESSAGE_INT = "setMessage.int"
            const val BUNDLE_SET_MESSAGE_CHAR_SEQUENCE = "setMessage.CharSequence"
            const val BUNDLE_SET_SINGLE_CHOICE_ITEMS_ITEMS_CS = "setSingleChoiceItems.items.CharSequence"
            const val BUNDLE_SET_SINGLE_CHOICE_ITEMS_CHECKEDITEM_INT = "setSingleChoiceItems.checkedItem.int"
        }
        /**
         * One fragment per Builder; createDialog returns this same instance on every call.
         */
        private val dlg: ChangeThreadColorDialog = ChangeThreadColorDialog()
        private val bundle: Bundle = Bundle()

        override fun setTitle(title: CharSequence?): Builder {
            bundle.putCharSequence(BUNDLE_SET_TITLE_CHAR_SEQUENCE, title)
            return this
        }

        override fun setTitle(titleId: Int): Builder {
            bundle.putInt(BUNDLE_SET_TITLE_INT, titleId)
            return this
        }

        override fun setMessage(message: CharSequence?): Builder {
            bundle.putCharSequence(BUNDLE_SET_MESSAGE_CHAR_SEQUENCE, message)
            return this
        }

        override fun setMessage(messageId: Int): Builder {
            bundle.putInt(BUNDLE_SET_MESSAGE_INT, messageId)
            return this
        }

        /**
         * The String array is stored as a CharSequence array, the type onStart reads back;
         * checkedItem is a zero-based index into items.
         */
        fun setSingleChoiceItems(items: Array<String>, checkedItem: Int): Builder {
            bundle.putCharSequenceArray(BUNDLE_SET_SINGLE_CHOICE_ITEMS_ITEMS_CS, items)
            bundle.putInt(BUNDLE_SET_SINGLE_CHOICE_ITEMS_CHECKEDITEM_INT, checkedItem)
            return this
        }

        fun setOnItemClickListener(listener: OnItemClickListener) {
            dlg.listener = listener
        }

        /**
         * Attaches the Bundle as arguments, which must happen before the fragment is shown.
         */
        fun createDialog(): ChangeThreadColorDialog {
            dlg.arguments = bundle
            return dlg
        }
    }
}
