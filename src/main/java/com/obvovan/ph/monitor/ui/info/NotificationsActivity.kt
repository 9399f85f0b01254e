/*
 * Runs a notification settings screen whose master switch is kept in step with two things: the
 * system's per-app notification permission and a stored preference. Turning the switch on works
 * only when the system allows notifications. It then shows a fragment of per-event switches and,
 * on the first success, registers the Firebase token in the background. When the system blocks
 * notifications, a dialog offers the app's settings page and the switch goes back off. onResume
 * re-runs the sync each time, and the per-event switches report back through
 * OnSwitchResultListener, which updates preferences and pushes the new state.
 */
package com.obvovan.ph.monitor.ui.info

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.app.NotificationManagerCompat
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.ui.base.SettingBaseActivity
import com.obvovan.ph.monitor.ui.dialog.AlertDialogFragment
import com.obvovan.ph.monitor.ui.dialog.BaseDialogFragment
import com.obvovan.ph.monitor.ui.dialog.DialogFactory
import com.obvovan.ph.monitor.util.NotificationUtil
import com.obvovan.ph.monitor.util.PreferencesUtil
import com.obvovan.sdk.common.util.ThreadPoolManager
import com.google.firebase.iid.FirebaseInstanceId

class NotificationsActivity : SettingBaseActivity(), BaseDialogFragment.OnClickListener {

    /**
     * Built once on first use and reused by every addSwitchGroups call; the sewing model name goes
     * in as the "model" argument.
     */
    private val notificationsOnFragment: NotificationsOnFragment by lazy {
        NotificationsOnFragment().also {
            val bundle = Bundle()
            bundle.putString("model", sewing?.sewingModelforGA)
            it.arguments = bundle
            it.switchListener = object : OnSwitchResultListener {
                override fun onSwitchResult(buttonId: Int, isChecked: Boolean) {
                    // The event preferences are stored inverted like NOTIFICATION_ON, so true
                    // means off. A change is saved and pushed only when the stored value equals
                    // isChecked. For example, turning pause on while EMBROIDERY_PAUSE is stored
                    // true saves false and sends, while a stored false does nothing. The thread
                    // colour switch stores nothing and only sends.
                    when (buttonId) {
                        // shouldSendPause is read when a switch fires, not when the fragment is
                        // built, so it carries the value set in onCreate.
                        com.obvovan.ph.brmystitchmonitor.R.id.change_thread_color -> NotificationUtil.sendPushNotify(baseContext, shouldSendPause)
                        com.obvovan.ph.brmystitchmonitor.R.id.embroiderFinishedSwitch -> {
                            if (PreferencesUtil.getContentBoolean(baseContext, EMBROIDERY_FINISHED) == isChecked) {
                                PreferencesUtil.saveContentBoolean(baseContext, EMBROIDERY_FINISHED, !isChecked)
                                NotificationUtil.sendPushNotify(baseContext, shouldSendPause)
                            }
                        }
                        com.obvovan.ph.brmystitchmonitor.R.id.pauseSwitch -> {
                            if (PreferencesUtil.getContentBoolean(baseContext, EMBROIDERY_PAUSE) == isChecked) {
                                PreferencesUtil.saveContentBoolean(baseContext, EMBROIDERY_PAUSE, !isChecked)
                                NotificationUtil.sendPushNotify(baseContext, shouldSendPause)
                            }
                        }
                        com.obvovan.ph.brmystitchmonitor.R.id.errorMessageSwitch -> {
                            if (PreferencesUtil.getContentBoolean(baseContext, ERROR_MESSAGE) == isChecked) {
                                PreferencesUtil.saveContentBoolean(baseContext, ERROR_MESSAGE, !isChecked)
                                NotificationUtil.sendPushNotify(baseContext, shouldSendPause)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set from TheApp.isPR() after init() has run, and passed along with each push update.
     */
    private var shouldSendPause = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.id_str_notifications)
        setContentView(R.layout.activity_notifications)
        init()
        shouldSendPause = TheApp.isPR()
    }

    override fun onResume() {
        super.onResume()
        // Re-checking on every resume shows a permission granted or revoked in system settings,
        // for example after the dialog's settings page.
        showViewByNotificationPermission()
    }

    private fun init() {
        // The NOTIFICATION_ON preference is stored inverted: true means notifications are switched off.
        findViewById<Switch>(R.id.notification_switch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Switching on is accepted only when the system allows notifications for this app.
                if (checkNotificationIsOpen()) {
                    // Setting true again does not re-fire this listener, because the checked state
                    // is unchanged.
                    findViewById<Switch>(R.id.notification_switch).isChecked = true
                    addSwitchGroups()
                    PreferencesUtil.saveContentBoolean(this, NOTIFICATION_ON, false)
                    // The flag is set only after a usable token has been handed off. A failed task
                    // or a short token leaves it false, so the next switch-on tries again.
                    if (!PreferencesUtil.getContentBoolean(this, FIRST_OPEN_NOTIFICATION)) {
                        val firebaseInstanceId = FirebaseInstanceId.getInstance()
                        firebaseInstanceId.getInstanceId().addOnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                return@addOnCompleteListener
                            }
                            val token = task.result?.token
                            token?.run {
                                // Tokens of ten characters or fewer are ignored.
                                if (length > 10) {
                                    // createEpArn runs on the shared executor, off the main
                                    // thread, while the flag is saved right away.
                                    ThreadPoolManager.getExecutor().execute {
                                        NotificationUtil.createEpArn(this@NotificationsActivity, this, 3)
                                    }
                                    PreferencesUtil.saveContentBoolean(this@NotificationsActivity, FIRST_OPEN_NOTIFICATION, true)
                                }
                            }
                        }
                    }
                    // This on branch logs the event named custom_notification_off with the model
                    // under notification_off_model; the off branch logs the on-named pair.
                    if (isShouldSendInfo) {
                        val paramBundle = Bundle()
                        paramBundle.putString("notification_off_model", sewing?.sewingModelforGA)
                        firebaseAnalytics.logEvent("custom_notification_off", paramBundle)
                    }
                } else {
                    val dialog = DialogFactory.createNotificationDialog(this@NotificationsActivity)
                    // The dialog cannot be cancelled, so the user must pick a button, which
                    // onNotificationAllowDialogClick handles.
                    dialog.isCancelable = false
                    dialog.show(supportFragmentManager, TAG_NOTIFICATION_ALLOW_DIALOG)
                    // isChecked is true here, so this sets the switch to false. That fires this
                    // listener again through the else branch, which hides the groups, stores
                    // NOTIFICATION_ON as true and logs.
                    findViewById<Switch>(R.id.notification_switch).isChecked = !isChecked
                }
            } else {
                findViewById<Switch>(R.id.notification_switch).isChecked = false
                hideSwitchGroups()
                PreferencesUtil.saveContentBoolean(this, NOTIFICATION_ON, true)
                if (isShouldSendInfo) {
                    val paramBundle = Bundle()
                    paramBundle.putString("notification_on_model", sewing?.sewingModelforGA)
                    firebaseAnalytics.logEvent("custom_notification_on", paramBundle)
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.backTitleButton).setOnClickListener {
            super.onBackPressed()
        }
    }

    /**
     * The groups show and the switch is checked only when the system allows notifications and
     * NOTIFICATION_ON is stored false; every other case hides and unchecks. Changing isChecked
     * here also fires init's listener, which repeats the matching branch.
     */
    private fun showViewByNotificationPermission() {
        if (checkNotificationIsOpen()) {
            if (!PreferencesUtil.getContentBoolean(this, NOTIFICATION_ON)) {
                addSwitchGroups()
                findViewById<Switch>(R.id.notification_switch).isChecked = true
            } else {
                hideSwitchGroups()
                findViewById<Switch>(R.id.notification_switch).isChecked = false
            }
        } else {
            hideSwitchGroups()
            findViewById<Switch>(R.id.notification_switch).isChecked = false
        }
    }

    /**
     * The same lazily built fragment instance is placed into the container each time; commit
     * applies the change asynchronously.
     */
    fun addSwitchGroups() {
        val notificationsFragmentTransaction = supportFragmentManager.beginTransaction()
        notificationsFragmentTransaction.replace(com.obvovan.ph.brmystitchmonitor.R.id.switchGroups, notificationsOnFragment)
        notificationsFragmentTransaction.commit()
        findViewById<FrameLayout>(R.id.switchGroups).visibility = View.VISIBLE
    }

    override fun onClick(dialog: BaseDialogFragment, which: Int) {
        // Only the allow dialog is handled; it is recognised by its tag and cast to
        // AlertDialogFragment.
        if (dialog.tag == TAG_NOTIFICATION_ALLOW_DIALOG)
            onNotificationAllowDialogClick(dialog as AlertDialogFragment, which)
    }

    private fun onNotificationAllowDialogClick(dialog: AlertDialogFragment, buttonId: Int) {
        // The positive button opens this package's details page in system settings, and onResume
        // syncs the switch when the user returns.
        if (buttonId == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss()
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        } else {
            // The switch was already set false when the dialog opened, so this normally changes
            // nothing and fires no listener.
            findViewById<Switch>(R.id.notification_switch).isChecked = false
            dialog.dismiss()
        }
    }

    fun hideSwitchGroups() {
        findViewById<FrameLayout>(R.id.switchGroups).visibility = View.GONE
    }

    /**
     * Reflects the system-level setting for the whole app, not the stored NOTIFICATION_ON
     * preference.
     */
    fun checkNotificationIsOpen(): Boolean {
        val manager = NotificationManagerCompat.from(this)
        return manager.areNotificationsEnabled()
    }

    override fun showSnackBar(message: String) {
        val snackbar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.notification_setting_coordinator), message, Snackbar.LENGTH_INDEFINITE)
        // The 4000 ms duration replaces the indefinite length given to make, so the bar closes
        // after four seconds.
        snackbar.duration = 4000
        snackbar.show()
    }

    override fun isSupportToObtainSewingStatus(): Boolean {
        return true
    }

    /**
     * Implemented by the listener inside notificationsOnFragment, where buttonId is matched
     * against switch view ids.
     */
    interface OnSwitchResultListener {
        fun onSwitchResult(buttonId: Int, isChecked: Boolean)
    }

    companion object {
        val TAG: String = "Tag." + NotificationsActivity::class.java.simpleName
        /**
         * These are preference keys held in the companion so other code can reach them without an
         * instance.
         */
        const val NOTIFICATION_ON = "notification"
        const val FIRST_OPEN_NOTIFICATION = "first_open_notification"
        const val EMBROIDERY_FINISHED = "embroidery_finished"
        const val EMBROIDERY_PAUSE = "embroidery_pause"
        const val TIME_PICKER_VALUE = "time_picker_value"
        const val ERROR_MESSAGE = "error_message"

        /**
         * This evaluates to "Tag.NotificationsActivity.notification.all.dialog", the tag that
         * onClick compares against.
         */
        val TAG_NOTIFICATION_ALLOW_DIALOG = "$TAG.notification.all.dialog"
    }
}
