/*
 * Shows the notification settings screen: three on/off switches and a thread-change time chosen
 * from a dialog, all backed by PreferencesUtil. onActivityCreated builds the time labels and
 * attaches every listener once, then each onResume copies the stored values into the views. User
 * changes log analytics events when isShouldSendInfo is set and are forwarded to switchListener
 * with the id of the changed control. The chosen time is stored as an index into timeData under
 * "time_picker_value", and onDestroy logs an extra event if that index differs from the one read
 * at creation.
 */
package com.obvovan.ph.monitor.ui.info

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.ui.base.BaseFragment
import com.obvovan.ph.monitor.ui.dialog.ChangeThreadColorDialog
import com.obvovan.ph.monitor.ui.dialog.DialogFactory
import com.obvovan.ph.monitor.util.PreferencesUtil

import kotlinx.android.synthetic.main.fragment_notifications_on.*

class NotificationsOnFragment : BaseFragment() {
    // Labels shown for the thread time; the stored "time_picker_value" and the dialog's item index
    // are both positions in this array.
    private lateinit var timeData: Array<String>
    // Set from outside; receives the control id and new state, and when null, changes are only
    // logged.
    var switchListener: NotificationsActivity.OnSwitchResultListener? = null
    private lateinit var changeColorThreadDialog: ChangeThreadColorDialog
    // Stored time index read when the activity is created, compared in onDestroy to detect a
    // change made while this fragment lived.
    private var oldThreadTime = 0
    // True while init shows the stored states, so the change listeners skip those changes.
    private var isLoadingSwitches = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notifications_on, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val minString = getString(R.string.id_str_monitoring_min)
        val offString = getString(R.string.id_button_off)

        // Order matters because position equals the stored number: 0 is off, 1 is "0 min", and a
        // stored 3 shows "5 min".
        timeData = arrayOf(
            offString,
            "0 $minString",
            "2 $minString",
            "5 $minString",
            "10 $minString",
            "15 $minString",
            "30 $minString"
        )
        // Listeners are attached before onResume runs init, so init's programmatic setChecked
        // calls would reach them without the isLoadingSwitches guard.
        errorMessageCheck()
        embroideryFinishedCheck()
        embroideryPauseCheck()
        threadColorCheck()
        oldThreadTime = PreferencesUtil.getNumber(context!!, "time_picker_value")
    }

    override fun onResume() {
        super.onResume()
        init()
    }

    @SuppressLint("InvalidAnalyticsName")
    override fun onDestroy() {
        super.onDestroy()
        // The value is built as "model:index", so a model argument "A" with index 4 gives "A:4",
        // and a missing argument gives "null:4".
        if (oldThreadTime != PreferencesUtil.getNumber(context!!, "time_picker_value") && isShouldSendInfo) {
            val customParams = Bundle()
            customParams.putString("changethread_time_and_model", "${arguments?.getString("model")}:" +
                    PreferencesUtil.getNumber(context!!, "time_picker_value").toString(10)
            )
            firebaseAnalytics.logEvent("custom_notification_changethread_time", customParams)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun init() {
        if (activity != null) {
            // The flag is raised only around the three setChecked calls, which notify listeners
            // synchronously, so those restores are neither logged nor forwarded.
            isLoadingSwitches = true
            // Each switch shows the negation of its stored flag, so a stored true appears as off.
            errorMessageSwitch.isChecked = !PreferencesUtil.getContentBoolean(activity!!, "error_message")
            embroiderFinishedSwitch.isChecked = !PreferencesUtil.getContentBoolean(activity!!, "embroidery_finished")
            pauseSwitch.isChecked = !PreferencesUtil.getContentBoolean(activity!!, "embroidery_pause")
            isLoadingSwitches = false

            // With no stored value the default 1 shows "0 min"; a negative value is clamped to 0,
            // which shows the off label.
            var threadTime = PreferencesUtil.getNumber(activity!!, "time_picker_value", 1)
            if (threadTime < 0) {
                threadTime = 0
            }

            thread_color_msg.text = timeData[threadTime]
        }
    }

    @SuppressLint("InvalidAnalyticsName")
    private fun errorMessageCheck() {
        // Logs an on or off event tagged with the model, then forwards the state; forwarding
        // happens even when analytics is disabled.
        errorMessageSwitch.setOnCheckedChangeListener { _, checked ->
            if (isLoadingSwitches) return@setOnCheckedChangeListener
            if (isShouldSendInfo) {
                val customParams = Bundle()
                if (checked) {
                    customParams.putString(
                        "notification_error_on_model",
                        arguments?.getString("model")
                    )
                    firebaseAnalytics.logEvent("custom_notification_error_on", customParams)
                } else {
                    customParams.putString(
                        "notification_error_off_model",
                        arguments?.getString("model")
                    )
                    firebaseAnalytics.logEvent("custom_notification_error_off", customParams)
                }
            }
            switchListener?.onSwitchResult(com.obvovan.ph.brmystitchmonitor.R.id.errorMessageSwitch, checked)
        }
    }

    @SuppressLint("InvalidAnalyticsName")
    private fun embroideryFinishedCheck() {
        // Same pattern as the error switch, with event names for the finished notification.
        embroiderFinishedSwitch.setOnCheckedChangeListener { _, checked ->
            if (isLoadingSwitches) return@setOnCheckedChangeListener
            if (isShouldSendInfo) {
                val customParams = Bundle()
                if (checked) {
                    customParams.putString(
                        "notification_embroideryfinesh_on_model",
                        arguments?.getString("model")
                    )
                    firebaseAnalytics.logEvent("custom_notification_embroideryfinesh_on", customParams)
                } else {
                    customParams.putString(
                        "notification_embroideryfinesh_off_model",
                        arguments?.getString("model")
                    )
                    firebaseAnalytics.logEvent("custom_notification_embroideryfinesh_off", customParams)
                }
            }
            switchListener?.onSwitchResult(com.obvovan.ph.brmystitchmonitor.R.id.embroiderFinishedSwitch, checked)
        }
    }

    private fun embroideryPauseCheck() {
        // The pause row is shown only when TheApp.isPR() is true; otherwise no listener is
        // attached, though init still sets the hidden switch's state.
        if (!TheApp.isPR()) {
            embroiderPauseLayout.visibility = View.GONE
        } else {
            embroiderPauseLayout.visibility = View.VISIBLE
            pauseSwitch.setOnCheckedChangeListener { _, checked ->
                if (isLoadingSwitches) return@setOnCheckedChangeListener
                if (isShouldSendInfo) {
                    val customParams = Bundle()
                    if (checked) {
                        customParams.putString(
                            "notification_pause_on_model",
                            arguments?.getString("model")
                        )
                        firebaseAnalytics.logEvent("custom_notification_pause_on", customParams)
                    } else {
                        customParams.putString(
                            "notification_pause_off_model",
                            arguments?.getString("model")
                        )
                        firebaseAnalytics.logEvent("custom_notification_pause_off", customParams)
                    }
                }
                switchListener?.onSwitchResult(com.obvovan.ph.brmystitchmonitor.R.id.pauseSwitch, checked)
            }
        }
    }

    private fun threadColorCheck() {
        // A dialog restored with a recreated activity has lost its listener, so it gets it again.
        (activity?.supportFragmentManager?.findFragmentByTag(TAG_CHANGE_COLOR_THREAD_DIALOG) as? ChangeThreadColorDialog)?.let {
            it.listener = onItemClickListener()
            changeColorThreadDialog = it
        }
        // Opens the picker preselected on the stored index, using the same default and clamping as
        // init.
        change_thread_color.setOnClickListener {
            if (activity != null && !activity!!.isFinishing) {
                var threadTime = PreferencesUtil.getNumber(activity!!, "time_picker_value", 1)
                if (threadTime < 0) {
                    threadTime = 0
                }
                // The field is assigned before show so the selection handler can dismiss this
                // exact dialog.
                changeColorThreadDialog = DialogFactory.createChangeColorThreadDialog(activity!!, timeData, threadTime, onItemClickListener())
                changeColorThreadDialog.show(activity!!.supportFragmentManager, TAG_CHANGE_COLOR_THREAD_DIALOG)
            }
        }
    }

    // Returns a new listener on each call, so both a restored dialog and a newly shown one route
    // clicks to the same handler.
    private fun onItemClickListener(): ChangeThreadColorDialog.OnItemClickListener {
        return object : ChangeThreadColorDialog.OnItemClickListener {
            override fun onItemClick(dialog: DialogInterface?, which: Int) {
                onChangeColorThreadDialogItemClick(which)
                dialog?.dismiss()
            }
        }
    }

    @SuppressLint("SetTextI18n", "InvalidAnalyticsName")
    private fun onChangeColorThreadDialogItemClick(btnId: Int) {
        // The item index is used directly as a timeData position, so the dialog must list items in
        // this array's order.
        thread_color_msg.text = timeData[btnId]
        if (isShouldSendInfo) {
            val currentNumber = PreferencesUtil.getNumber(activity!!, "time_picker_value")
            val customParams = Bundle()
            // Compared before saving, so only a real change is logged: with stored 2, choosing 0
            // logs the off event, choosing 5 logs the on event, and choosing 2 logs nothing.
            if (currentNumber != btnId) {
                if (btnId != 0) {
                    customParams.putString(
                        "notification_changethread_on_model",
                        arguments?.getString("model")
                    )
                    firebaseAnalytics.logEvent("custom_notification_changethread_on", customParams)
                } else {
                    customParams.putString(
                        "notification_changethread_off_model",
                        arguments?.getString("model")
                    )
                    firebaseAnalytics.logEvent("custom_notification_changethread_off", customParams)
                }
            }
        }
        // Saved after the comparison above so it sees the previous value; onDestroy later compares
        // this saved value to oldThreadTime.
        PreferencesUtil.saveNumber(activity!!, "time_picker_value", btnId)
        // changeColorThreadDialog is assigned in threadColorCheck, with the listener of the dialog
        // this callback comes from, so it is set by the time this runs.
        changeColorThreadDialog.dismiss()
        // The listener is always told true for the thread row, whatever index was chosen,
        // including 0.
        switchListener?.onSwitchResult(com.obvovan.ph.brmystitchmonitor.R.id.change_thread_color, true)
    }

    companion object {
        /**
         * Prefixed with the activity's TAG; the same tag finds a restored dialog and shows a new
         * one, so both refer to one fragment entry.
         */
        private val TAG_CHANGE_COLOR_THREAD_DIALOG = "${NotificationsActivity.TAG}change.color.thread.dialog"
    }
}
