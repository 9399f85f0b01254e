/*
 * Drives FindDeviceActivity under Robolectric against machines started with startMachine, with the
 * connection guidance marked as seen. Each test opens the activity through open, lets the main
 * looper run through idleUntil, then reads or taps views as a user would. Machines a test starts
 * are collected in machines so tearDown closes them. The three tests cover a search that finds two
 * machines followed by a choice, a search that finds none, and a refresh with no network.
 */
package com.obvovan.ph.monitor

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.obvovan.ph.monitor.common.sql.DBManager
import com.obvovan.ph.monitor.ui.dialog.AlertDialogFragment
import com.obvovan.ph.monitor.ui.finddevice.FindDeviceActivity
import com.obvovan.ph.monitor.ui.finddevice.WifiDeviceSelectFragment
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity
import com.obvovan.ph.monitor.util.PreferencesUtil
import com.obvovan.ph.network.data.SewingParameter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.machine.MachineStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FindDeviceTest {
    private val machines = ArrayList<MachineStandIn>()
    private lateinit var controller: ActivityController<FindDeviceActivity>

    @Before fun setUp() {
        // Cleared so that no test starts with a machine already chosen.
        TheApp.device = null
        // The connection guidance was seen on an earlier visit.
        PreferencesUtil.saveContentBoolean(RuntimeEnvironment.getApplication(), "Tag.FindDeviceActivity.finddevice.activity", true)
    }

    @After fun tearDown() = machines.forEach { it.close() }

    private fun open(): FindDeviceActivity {
        // setup takes the activity through create, start, resume and visible before the test
        // touches it.
        controller = Robolectric.buildActivity(FindDeviceActivity::class.java).setup()
        return controller.get()
    }

    private fun FindDeviceActivity.list() = findViewById<RecyclerView>(R.id.device_select_list_view)

    /**
     * RecyclerView adds its row views only during layout, and nothing lays it out here. It is
     * therefore measured and laid out at 1000 by 2000 first; otherwise childCount could be 0.
     */
    private fun FindDeviceActivity.names(): List<String> {
        val list = list()
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // A row shows its name in selected_device_name or device_name. A row with neither, such as
        // the footer counted in itemCount, is dropped, which is why three items give two names.
        return (0 until list.childCount).mapNotNull {
            (list.getChildAt(it).findViewById<TextView>(R.id.selected_device_name)
                ?: list.getChildAt(it).findViewById<TextView>(R.id.device_name))?.text?.toString()
        }
    }

    @Test fun searchListsMachinesWithTheConnectedOneFirstAndChoosingOneOpensMonitoring() {
        machines += startMachine("machine-a.json", MACHINE_A)
        machines += startMachine("machine-b.json", MACHINE_B)
        // Records machine B as the one connected before, so the test can check that it is listed
        // first.
        TheApp.updateSewing(SewingParameter().apply { ipAddress = MACHINE_B; macAddress = "02:00:00:00:0b:01" })
        val activity = open()
        // Three items means both machines plus the footer.
        assertTrue(idleUntil { activity.list().adapter!!.itemCount == 3 })
        assertEquals(listOf("Demo Home-1", "Demo PR-6"), activity.names())

        // Row 1 is machine A, since B is first. Tapping it must finish the search, start
        // monitoring and make A the current device.
        activity.list().getChildAt(1).performClick()
        assertTrue(idleUntil { activity.isFinishing })
        assertEquals(MonitorMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(MACHINE_A, TheApp.device?.ipAddress)
        // Only the chosen machine is stored, though both were found.
        val stored = DBManager(activity).readAllMachineStatusData<SewingParameter>()
        assertEquals(listOf("02:00:00:00:0a:01"), stored.map { it?.macAddress })
        // The choice must also lead to push settings reaching machine A, so the test waits for A
        // to record them.
        assertTrue(idleUntil { machines[0].lastPushNotify() != null })
    }

    @Test fun noMachineShowsNotFoundWithSupportLinkAndGuidance() {
        val activity = open()
        // Polls in one-second steps. The result is not asserted because the next line fails
        // instead if the layout never showed.
        idleUntil(step = Duration.ofSeconds(1)) { activity.findViewById<View>(R.id.deviceNotFoundLayout).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.deviceNotFoundLayout).visibility)
        activity.findViewById<View>(R.id.supportCenterButton).performClick()
        assertEquals(activity.getString(R.string.device_not_found_url), shadowOf(activity).nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.notFoundConnectGuidance).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("ConnectGuidanceFragment")?.isVisible == true }
        activity.findViewById<View>(R.id.connectGuidanceSearchButton).performClick()
        assertTrue(idleUntil { (activity.supportFragmentManager.findFragmentByTag(WifiDeviceSelectFragment.TAG) as WifiDeviceSelectFragment).isFragmentShowing })
    }

    @Test fun withoutNetworkRefreshOffersWifiSettings() {
        val activity = open()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is how no connection looks to the activity.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.findViewById<View>(R.id.refreshTitleButton).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("Tag.FindDeviceActivity.show.wifi.connection.dialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("Tag.FindDeviceActivity.show.wifi.connection.dialog") as AlertDialogFragment
        (dialog.dialog as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // peek leaves the intent in place, so nextStartedActivity below can still take it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
