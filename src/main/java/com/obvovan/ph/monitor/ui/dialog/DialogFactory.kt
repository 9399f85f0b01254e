/*
 * Assembles the app's fixed dialogs. Each function creates a builder from the given context, sets
 * the title, message and button labels from string resources, and returns the built fragment for
 * the caller to show. Only the thread colour dialog takes caller data: its items, the preselected
 * index and a click listener. The others produce an AlertDialogFragment.
 */
package com.obvovan.ph.monitor.ui.dialog

import android.content.Context

import com.obvovan.ph.monitor.R

object DialogFactory {
    fun createWifiConnectionDialog(context: Context): AlertDialogFragment {
        val builder: AlertDialogFragment.Builder = AlertDialogFragment.Builder(context)
        // The title and message are resolved to strings here, while the button labels are passed
        // as resource ids.
        builder.setTitle(context.getString(R.string.id_str_nowifi_title))
        builder.setMessage(context.getString(R.string.id_str_nowifi_sentence))
        builder.setPositiveButton(R.string.id_str_setting)
        builder.setNegativeButton(R.string.id_button_cancel)
        return builder.createDialog()
    }

    fun createNotificationDialog(baseContext: Context): AlertDialogFragment {
        val builder: AlertDialogFragment.Builder = AlertDialogFragment.Builder(baseContext)
        // The two sentences are joined with a newline into one message; this dialog has no title.
        builder.setMessage(
            baseContext.getString(R.string.id_str_notifications_sentence2) + "\n" +
                baseContext.getString(R.string.id_str_notifications_sentence3)
        )
        builder.setPositiveButton(R.string.id_notifications_button_allow)
        builder.setNegativeButton(R.string.id_notifications_button_not_allow)
        return builder.createDialog()
    }

    /**
     * selectedItem is a zero-based index into items, and -1 leaves every option unchecked; the
     * listener receives the index of the tapped row.
     */
    fun createChangeColorThreadDialog(
        baseContext: Context,
        items: Array<String>,
        selectedItem: Int,
        listener: ChangeThreadColorDialog.OnItemClickListener
    ): ChangeThreadColorDialog {
        val changeColorBuilder: ChangeThreadColorDialog.Builder =
            ChangeThreadColorDialog.Builder(baseContext)
        changeColorBuilder.setTitle(R.string.id_notifications_button_change_thread_color)
        changeColorBuilder.setMessage(R.string.id_str_notifications_sentence4)
        changeColorBuilder.setSingleChoiceItems(items, selectedItem)
        changeColorBuilder.setOnItemClickListener(listener)
        return changeColorBuilder.createDialog()
    }

    fun createSewingEmbStatusErrorDialog(baseContext: Context): AlertDialogFragment {
        val builder: AlertDialogFragment.Builder = AlertDialogFragment.Builder(baseContext)
        // Same message as the machine stop dialog, but without its title.
        builder.setMessage(R.string.id_str_message_from_machine4)
        builder.setPositiveButton(R.string.id_button_ok)
        return builder.createDialog()
    }

    fun createMachineStopErrorDialog(baseContext: Context): AlertDialogFragment {
        val builder: AlertDialogFragment.Builder = AlertDialogFragment.Builder(baseContext)
        builder.setTitle(R.string.id_str_error_03)
        builder.setMessage(R.string.id_str_message_from_machine4)
        builder.setPositiveButton(R.string.id_button_ok)
        return builder.createDialog()
    }

    fun createMachineConnectDialog(context: Context): AlertDialogFragment {
        val builder: AlertDialogFragment.Builder = AlertDialogFragment.Builder(context)
        builder.setTitle(R.string.id_str_error_03)
        builder.setMessage(R.string.id_str_machine_error_info)
        builder.setPositiveButton(R.string.id_button_ok)
        return builder.createDialog()
    }

    fun createSdcardFullDialog(context: Context) : AlertDialogFragment {
        val builder: AlertDialogFragment.Builder = AlertDialogFragment.Builder(context)
        builder.setMessage(R.string.id_str_error_04)
        // Its only button is the negative one, labelled OK.
        builder.setNegativeButton(R.string.id_button_ok)
        return builder.createDialog()
    }
}
