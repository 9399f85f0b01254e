/*
 * Tests monitoring rules mostly without a running machine: status code mapping, task list rows,
 * footer height, progress views, stall detection and the push settings that NotificationUtil
 * sends. Most tests set TheApp.device to null and host views in a bare BaseActivity. They then
 * call fragment, view or activity methods directly with hand-built SewingEmbInfo, SewingEmbStatus
 * and SewingStatus values. Only the last test starts machine A, and it closes the machine in
 * finally because this class does not extend MachineATest.
 */
package com.obvovan.ph.monitor

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obvovan.ph.monitor.common.SewingStatusMode
import com.obvovan.ph.monitor.common.getStatusMode
import com.obvovan.ph.monitor.common.getStatusModeWithStatus
import com.obvovan.ph.monitor.ui.base.BaseActivity
import com.obvovan.ph.monitor.ui.monitoring.DataType
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity
import com.obvovan.ph.monitor.ui.monitoring.MonitorProgressView
import com.obvovan.ph.monitor.ui.monitoring.MonitoringProgressBar
import com.obvovan.ph.monitor.ui.monitoring.TaskData
import com.obvovan.ph.monitor.ui.monitoring.TaskListAdapter
import com.obvovan.ph.monitor.ui.monitoring.TaskListFragment
import com.obvovan.ph.monitor.util.NotificationUtil
import com.obvovan.ph.monitor.util.PreferencesUtil
import com.obvovan.ph.network.data.embinfo.Color
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus
import com.obvovan.ph.network.data.status.SewingStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that monitoring rests on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun statusCodesMapToModesTheSameWayForRawCodesAndStatuses() {
        // Every code from -1 to 100 must map the same way through both entry points.
        for (code in -1..100) assertEquals(getStatusModeWithStatus(code), SewingStatus(code).getStatusMode())
        val expected = mapOf(10 to SewingStatusMode.READY_XP_EMB, 12 to SewingStatusMode.READY_PR, 30 to SewingStatusMode.MONITORING_EMB,
            40 to SewingStatusMode.WAITING_FOR_THREAD, 41 to SewingStatusMode.MONITORING_PAUSE, 42 to SewingStatusMode.MONITORING_STOP,
            50 to SewingStatusMode.FINISHED, 61 to SewingStatusMode.THREAD_ERROR, 62 to SewingStatusMode.THREAD_BROKEN_ERROR,
            63 to SewingStatusMode.OTHER_ERROR, 98 to SewingStatusMode.SETTING_PAGE, -1 to SewingStatusMode.WAITING, 20 to SewingStatusMode.WAITING)
        // Code 20 has no state of its own and falls to WAITING, as -1 does.
        expected.forEach { (code, mode) -> assertEquals("code $code", mode, getStatusModeWithStatus(code)) }
    }

    private fun taskList(): TaskListFragment {
        TheApp.device = null
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        return TaskListFragment().also {
            // commitNow attaches the fragment at once, so requireView works as soon as taskList
            // returns.
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
        }
    }

    /**
     * colorchange defaults to -1 and pause to false. With the defaults, a colour gives only its
     * NORMAL row, as the finished case below shows.
     */
    private fun color(stitches: Int, time: Int = 1, change: Int = -1, pause: Boolean = false) =
        Color(r = 10, name = "C$stitches", stitches = stitches, time = time, colorchange = change, pause = pause)

    /**
     * Each row becomes its type followed by its index, such as THREAD2 or NORMAL0, so a whole list
     * compares as one list of strings.
     */
    private fun rows(fragment: TaskListFragment) =
        (fragment.requireView().findViewById<android.support.v7.widget.RecyclerView>(R.id.taskListRecyclerView).adapter as TaskListAdapter)
            .mList.map { "${it.type}${it.index}" }

    @Test fun taskRowsMarkChangesPausesAndStopsAheadOfTheMachineOnly() {
        val fragment = taskList()
        val info = SewingEmbInfo(1, arrayListOf(color(100, change = 0), color(200), color(300, change = 1), color(400, pause = true)))
        // The last argument of SewingEmbStatus matches the first argument of the info it goes
        // with, 1 here and 2 in the pausing case.
        val data = fragment.createTaskDataList(info)
        // Sewing colour 1 at stitch 150 with a stop reserved: passed markers go, the stop follows the colour.
        fragment.updateAllData(data, SewingEmbStatus(30, 1, 150, 0, 0, 0, true, 1))
        // A change right after the reserved stop goes ahead of it.
        assertEquals(listOf("NORMAL0", "NORMAL1", "THREAD2", "STOP1", "NORMAL2", "PAUSE3", "NORMAL3"), rows(fragment))
        // A pause right after it takes its place.
        val pausing = fragment.createTaskDataList(SewingEmbInfo(2, arrayListOf(color(100), color(200, pause = true))))
        fragment.updateAllData(pausing, SewingEmbStatus(30, 0, 50, 0, 0, 0, true, 2))
        // Colour 1 has a pause, yet only STOP1 stands before NORMAL1. With a stop reserved at
        // colour 0, no PAUSE row remains.
        assertEquals(listOf("NORMAL0", "STOP1", "NORMAL1"), rows(fragment))
        // Status 50 at colour 3 with no stop reserved leaves only the four NORMAL rows, so every
        // marker row is dropped.
        fragment.updateAllData(data, SewingEmbStatus(50, 3, 1000, 0, 0, 0, false, 1))
        assertEquals(listOf("NORMAL0", "NORMAL1", "NORMAL2", "NORMAL3"), rows(fragment))
    }

    @Test fun colourWithoutStitchesOrTimeMarksTheRestAsOverTheLimit() {
        // The zero-stitch, zero-time colour and every colour after it, including the 50-stitch
        // one, take the name "Exceeds the limit" and code -1.
        val data = taskList().createTaskDataList(SewingEmbInfo(1, arrayListOf(color(100), color(0, time = 0), color(50))))
        assertEquals(listOf("C100", "Exceeds the limit", "Exceeds the limit"), data.map(TaskData::colorName))
        assertEquals(listOf(0, -1, -1), data.map { if (it.code == -1) -1 else 0 })
    }

    @Test fun footerLetsTheChosenRowScrollToTheTop() {
        val fragment = taskList()
        val row = fragment.resources.getDimensionPixelSize(R.dimen.task_list_item_height)
        // All three cases fit footer = view − (count − position) × row, floored at 0. For 1 of 3:
        // 5r − 2r = 3r. For 7 of 10: 5r − 3r = 2r. For 2 of 10: 5r − 8r is below 0, so the footer
        // is 0.
        val view = 5 * row
        assertEquals(view - 2 * row, fragment.getFooterViewHeight(1, 3, view))
        assertEquals(0, fragment.getFooterViewHeight(2, 10, view))
        assertEquals(view - 3 * row, fragment.getFooterViewHeight(7, 10, view))
    }

    @Test fun taskListLeftBeforeItsHeightIsMeasuredDoesNotCrash() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread are collected instead of ending the run. The old
        // handler comes back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val fragment = taskList()
            // Recolouring is requested and the fragment removed at once, before any layout pass
            // has measured the list.
            fragment.notifyAllItemTextColor(SewingStatusMode.FINISHED)
            fragment.requireFragmentManager().beginTransaction().remove(fragment).commitNow()
            // The sleep and a second of looper time let background threads and posted work run
            // against the removed fragment. Any throw lands in crashes.
            Thread.sleep(300)
            idleUntil(1) { false }
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    private fun host() = Robolectric.buildActivity(BaseActivity::class.java).setup().get()

    @Test fun statusIconStaysAtTheGivenOffsetWhenTheTimeChanges() {
        val view = MonitorProgressView(host(), null)
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        // A real 400-pixel width gives the icon margin a value to compare.
        view.layout(0, 0, 400, 200)
        view.setMax(100)
        view.updateProgressView(R.drawable.ic_changethread, "1 min", listOf(color(10)), 10, 200)
        fun iconMargin() = (view.findViewById<View>(R.id.progress_color_status_icon).layoutParams as RelativeLayout.LayoutParams).leftMargin
        val margin = iconMargin()
        // Only the time text changes here. The margin set by updateProgressView must stay as it
        // was.
        view.notifyColorChangeTimeChanged("2 min")
        assertEquals(margin, iconMargin())
    }

    @Test fun progressBarKeepsEachColourOnceAndKeepsThemWhenShownAsOneBarAtZero() {
        val bar = MonitoringProgressBar(host(), null)
        bar.setMax(300)
        // The same colour at the same index, added twice, is kept once, so RED and BLUE give two
        // entries.
        repeat(2) { bar.addProgressColor(android.graphics.Color.RED, 100, 0, false) }
        bar.addProgressColor(android.graphics.Color.BLUE, 200, 1, false)
        assertEquals(2, bar.colorList.size)
        // Tapped to show every colour, then tapped back before the first stitch.
        bar.setProgressOnlyOneColor(false)
        // The tap happens in one-bar mode at progress zero. The bar then shows a single child
        // while keeping its colour list.
        bar.findViewById<View>(R.id.monitoring_progress_layout).performClick()
        assertFalse(bar.isColorListEmpty())
        assertEquals(1, bar.findViewById<ViewGroup>(R.id.monitoring_progress_view).childCount)
    }

    @Test fun stitchStuckForFourRepeatsWhileEmbroideringShowsTheStopDialog() {
        TheApp.device = null
        val activity = Robolectric.buildActivity(MonitorMainActivity::class.java).setup().get()
        val embroidering = SewingStatus(30)
        activity.onSewingStatusChanged(embroidering)
        // A new stitch, 100, starts the count.
        activity.onSewingEmbStatusChanged(SewingEmbStatus(30, 0, 100, 0, 5, 5, false, 3))
        // The first report at a new stitch and three repeats: not yet a stall.
        repeat(4) { activity.onSewingEmbStatusChanged(SewingEmbStatus(30, 0, 120, 0, 5, 5, false, 3)) }
        activity.onSewingStatusChanged(embroidering)
        // Runs the looper for one second so a dialog commit would have happened.
        idleUntil(1) { false }
        assertNull(activity.supportFragmentManager.findFragmentByTag("MonitorMainActivity.show.machine.stop.dialog"))

        // This fifth report at stitch 120 is the fourth repeat. The next embroidering status then
        // shows the stop dialog and sets the status text to Error.
        activity.onSewingEmbStatusChanged(SewingEmbStatus(30, 0, 120, 0, 5, 5, false, 3))
        activity.onSewingStatusChanged(embroidering)
        idleUntil(1) { false }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("MonitorMainActivity.show.machine.stop.dialog"))
        assertEquals("Error", activity.findViewById<TextView>(R.id.embroiderStatusTextView).text.toString())
    }

    @Test fun pushSettingsCarryPauseOnlyWhenAskedAndHonourTheSwitches() {
        // Started here, because this class does not extend MachineATest.
        val machine = startMachine("machine-a.json", MACHINE_A)
        try {
            // Stores machine A as the chosen machine, so sendPushNotify has a machine to send to.
            storeChosenMachine()
            val app = RuntimeEnvironment.getApplication()
            fun sent(shouldSendPause: Boolean): JsonObject {
                val before = machine.lastPushNotify()
                NotificationUtil.sendPushNotify(app, shouldSendPause)
                assertTrue(idleUntil { machine.lastPushNotify() != before })
                return Gson().fromJson(machine.lastPushNotify(), JsonObject::class.java)
            }
            // Without the flag, the pause key is left out entirely.
            assertFalse(sent(false).has("pause"))
            // These settings are stored under their raw key strings. The next push carries
            // threadChangeTime 0, the pause text, and null threadChange and finish.
            PreferencesUtil.saveNumber(app, "time_picker_value", 0)
            PreferencesUtil.saveContentBoolean(app, "embroidery_finished", true)
            val withPause = sent(true)
            assertEquals("The machine has paused.", withPause.get("pause").asString)
            assertTrue(withPause.get("threadChange").isJsonNull && withPause.get("finish").isJsonNull)
            assertEquals(0, withPause.get("threadChangeTime").asInt)

            PreferencesUtil.saveContentBoolean(app, "notification", true)
            val before = machine.lastPushNotify()
            NotificationUtil.sendPushNotify(app, true)
            // With "notification" stored as true, two seconds pass with no new push reaching the
            // machine.
            idleUntil(2) { false }
            assertEquals(before, machine.lastPushNotify())
        } finally {
            machine.close()
        }
    }
}
