/*
 * Checks that the notification settings screen saves each change to PreferencesUtil and then sends
 * new push settings to machine A. pushAfter reads those settings back as JSON. It first lets
 * earlier sends settle, records the last push, runs the change and waits until the machine holds a
 * different one. Other tests cover the thread change dialog after recreation, the permission
 * prompt when system notifications are off, and SettingActivity sending push settings again after
 * a language change.
 */
package com.obvovan.ph.monitor

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obvovan.ph.monitor.ui.base.BaseActivity
import com.obvovan.ph.monitor.ui.info.NotificationsActivity
import com.obvovan.ph.monitor.ui.info.SettingActivity
import com.obvovan.ph.monitor.util.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Notification settings: each change is stored and the push settings reach the machine. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : MachineATest() {

    /** The push settings the machine received last, after [change], once they differ from before. */
    private fun pushAfter(change: () -> Unit): JsonObject {
        // A condition that never holds just runs the looper for the full 3 seconds. Sends started
        // by opening the screen land before the baseline, so they are not taken for the change's
        // own.
        idleUntil(3) { false }
        val before = machine.lastPushNotify()
        change()
        // Comparison is with the previous message, so a change that sends the same JSON as before
        // times out here.
        assertTrue(idleUntil { machine.lastPushNotify() != before })
        return Gson().fromJson(machine.lastPushNotify(), JsonObject::class.java)
    }

    @Test fun eachChangeIsStoredAndSentToTheMachine() {
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        assertTrue(activity.findViewById<Switch>(R.id.notification_switch).isChecked)
        // The error message switch exists only after the screen has loaded its states.
        assertTrue(idleUntil { activity.findViewById<View>(R.id.errorMessageSwitch) != null })
        // Showing the stored states is no change of the user's.
        fun errorEvents() = ShadowLog.getLogsForTag("FirebaseAnalytics").filter { it.msg.startsWith("custom_notification_error") }
        assertEquals(0, errorEvents().size)

        val errorsOff = pushAfter { activity.findViewById<Switch>(R.id.errorMessageSwitch).isChecked = false }
        assertTrue(PreferencesUtil.getContentBoolean(activity, NotificationsActivity.ERROR_MESSAGE))
        // With errors off, errorMessage and error are sent as JSON null while threadChange keeps
        // its text.
        assertTrue(errorsOff.get("errorMessage").isJsonNull && errorsOff.get("error").isJsonNull)
        assertEquals("Change the thread.", errorsOff.get("threadChange").asString)
        assertEquals(1, errorEvents().size)

        activity.findViewById<View>(R.id.change_thread_color).performClick()
        idleUntil { activity.supportFragmentManager.fragments.any { it.tag?.endsWith("change.color.thread.dialog") == true } }
        // The dialog is found by the end of its tag. Its radio group is looked up in the dialog's
        // own view, not the activity's.
        val group = activity.supportFragmentManager.fragments.first { it.tag?.endsWith("change.color.thread.dialog") == true }
            .let { (it as android.support.v4.app.DialogFragment).dialog.findViewById<RadioGroup>(R.id.custom_dialog_radio_group) }
        // Each radio group child is a ViewGroup whose first child is clicked. For option index 3,
        // the stored value is 3, the label reads "5 min" and threadChangeTime is sent as 5.
        val fiveMinutes = pushAfter { ((group.getChildAt(3) as android.view.ViewGroup).getChildAt(0)).performClick() }
        assertEquals(3, PreferencesUtil.getNumber(activity, NotificationsActivity.TIME_PICKER_VALUE))
        assertEquals("5 min", activity.findViewById<TextView>(R.id.thread_color_msg).text.toString())
        assertEquals(5, fiveMinutes.get("threadChangeTime").asInt)
        assertEquals("The machine has paused.", fiveMinutes.get("pause").asString)
    }

    @Test fun threadChangeDialogStillChoosesAfterTheScreenIsRecreated() {
        val controller = Robolectric.buildActivity(NotificationsActivity::class.java).setup()
        fun dialog() = controller.get().supportFragmentManager.fragments.firstOrNull { it.tag?.endsWith("change.color.thread.dialog") == true } as android.support.v4.app.DialogFragment?
        assertTrue(idleUntil { controller.get().findViewById<View>(R.id.change_thread_color) != null })
        controller.get().findViewById<View>(R.id.change_thread_color).performClick()
        assertTrue(idleUntil { dialog() != null })
        // recreate destroys and rebuilds the activity. The fragment manager brings the dialog back
        // under its tag, and its choice must reach the new activity.
        controller.recreate()
        assertTrue(idleUntil { controller.get().findViewById<View>(R.id.change_thread_color) != null })
        val group = dialog()!!.dialog.findViewById<RadioGroup>(R.id.custom_dialog_radio_group)
        ((group.getChildAt(2) as android.view.ViewGroup).getChildAt(0)).performClick()
        assertEquals(2, PreferencesUtil.getNumber(controller.get(), NotificationsActivity.TIME_PICKER_VALUE))
        assertTrue(idleUntil { dialog() == null })
    }

    @Test fun withoutPermissionTheSwitchAsksForItAndStaysOff() {
        PreferencesUtil.saveContentBoolean(RuntimeEnvironment.getApplication(), NotificationsActivity.NOTIFICATION_ON, true)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The app's own setting says on while the system reports notifications as disabled.
        shadowOf(manager).setNotificationsEnabled(false)
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        // Turning the switch on without system permission shows the allow dialog and turns the
        // switch back off.
        activity.findViewById<Switch>(R.id.notification_switch).isChecked = true
        idleUntil { activity.supportFragmentManager.findFragmentByTag(NotificationsActivity.TAG_NOTIFICATION_ALLOW_DIALOG) != null }
        assertFalse(activity.findViewById<Switch>(R.id.notification_switch).isChecked)
        val dialog = activity.supportFragmentManager.findFragmentByTag(NotificationsActivity.TAG_NOTIFICATION_ALLOW_DIALOG) as android.support.v4.app.DialogFragment
        (dialog.dialog as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun languageChangeResendsPushSettings() {
        PreferencesUtil.saveContent(RuntimeEnvironment.getApplication(), BaseActivity.KEY_SELECTED_LANGUAGE, "fr")
        // Starting SettingActivity while "fr" is stored sends push settings. Afterwards the stored
        // language reads "en".
        pushAfter { Robolectric.buildActivity(SettingActivity::class.java).setup() }
        assertEquals("en", PreferencesUtil.getContent(RuntimeEnvironment.getApplication(), BaseActivity.KEY_SELECTED_LANGUAGE))
    }
}
