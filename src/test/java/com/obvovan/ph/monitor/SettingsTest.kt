/*
 * Checks the settings screens against machine A. SettingActivity polls the machine while open,
 * shows the new status when it changes, and hands the new status code back in its result on back.
 * Other tests count the polling threads of SettingBaseActivity across pause and resume, check that
 * the usage information switch is saved, and check the texts of the version, EULA and licence
 * screens.
 */
package com.obvovan.ph.monitor

import android.app.Activity
import android.content.Intent
import android.widget.Switch
import android.widget.TextView
import com.obvovan.ph.monitor.ui.base.SettingBaseActivity
import com.obvovan.ph.monitor.ui.info.EulaActivity
import com.obvovan.ph.monitor.ui.info.LicenseAgreementActivity
import com.obvovan.ph.monitor.ui.info.NotificationsActivity
import com.obvovan.ph.monitor.ui.info.SettingActivity
import com.obvovan.ph.monitor.ui.info.UsageInformationActivity
import com.obvovan.ph.monitor.ui.info.VersionActivity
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

@RunWith(RobolectricTestRunner::class)
class SettingsTest : MachineATest() {

    /**
     * reified T lets the class be written as a type argument, with an optional intent.
     */
    private inline fun <reified T : Activity> open(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    @Test fun settingsWatchTheMachineAndReportBackToMonitoring() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SettingActivity::class.java)
            .putExtra(SettingActivity.EXTRA_SEWING_STATUS_MODE, 30)
        val settings = open<SettingActivity>(intent)
        assertEquals("Demo PR-6", settings.findViewById<TextView>(R.id.selectDevice).text.toString())
        settings.findViewById<TextView>(R.id.notifications).performClick()
        assertEquals(NotificationsActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)

        // These steps bring machine A to Paused, code 41 in RulesTest's table, which is the result
        // code read below.
        repeat(27) { machine.advance() }
        assertTrue(idleUntil { TheApp.instance.isStatusModeChanged })
        assertTrue(texts(settings.findViewById(R.id.setting_coordinator)).contains("Paused"))
        settings.onBackPressed()
        assertEquals(SettingActivity.TAG_RESULT_CODE, shadowOf(settings).resultCode)
        // The result says the status changed and carries the new code.
        assertTrue(shadowOf(settings).resultIntent.getBooleanExtra(SettingActivity.EXTRA_SEWING_STATUS_CHANGED, false))
        assertEquals(41, shadowOf(settings).resultIntent.getIntExtra(SettingActivity.EXTRA_SEWING_STATUS_CODE, 0))
    }

    @Test fun screenPausedAndResumedPollsTheMachineWithOneTask() {
        // Counted before the screen opens, so the one extra task belongs to the version screen.
        val before = pollers(SettingBaseActivity::class.java)
        val version = Robolectric.buildActivity(VersionActivity::class.java).setup()
        idleUntil(1) { false }
        version.pause().resume()
        // A canceled task ends after its request or its 3 s sleep.
        Thread.sleep(4000)
        // After pause and resume, exactly one task more than before remains, so resuming leaves no
        // second poller.
        assertEquals(before + 1, pollers(SettingBaseActivity::class.java))
        // Pausing at the end cancels this screen's task.
        version.pause()
    }

    @Test fun usageInformationSwitchDecidesWhetherEventsAreSent() {
        val usage = open<UsageInformationActivity>()
        val switch = usage.findViewById<Switch>(R.id.send_info_switch)
        assertTrue(switch.isChecked)
        switch.isChecked = false
        assertFalse(PreferencesUtil.getContentBooleanDefaultTrue(usage, "should.send.information"))
    }

    @Test fun versionEulaAndLicenceShowTheirTexts() {
        assertEquals("Stitch Monitor  1.0", open<VersionActivity>().findViewById<TextView>(R.id.versionInfo).text.toString())
        assertTrue(open<EulaActivity>().findViewById<TextView>(R.id.eulaTextview).text.startsWith("END USER LICENSE AGREEMENT\n"))
        val licence = open<LicenseAgreementActivity>().findViewById<TextView>(R.id.license_agreement).text.lines()
        assertEquals("Third-party software", licence[0])
        assertEquals(listOf("Each is used under the license named with it.", "This app uses the following open source software."), licence.subList(2, 4))
        assertTrue(licence.contains("Parts 1-10 are licensed under the Apache License, Version 2.0."))
        // No "%s" placeholder is left in the text.
        assertFalse(licence.contains("%s"))
    }
}
