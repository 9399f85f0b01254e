/*
 * Drives the monitoring screen against machine A, which MachineATest starts before each test and
 * which moves on only when a test calls machine.advance(). openMonitoring builds and resumes
 * MonitorMainActivity, and each test then runs the main looper through idleUntil until the status,
 * list, dialog or file it expects shows up. The tests cover the status following the machine to
 * the finish, the number of polling threads across pause and resume, the preview and counters, the
 * task list and its needle list on phone and tablet, and the path back to the search when the
 * machine goes silent.
 */
package com.obvovan.ph.monitor

import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.obvovan.ph.monitor.presenter.MonitorMainPresenter
import com.obvovan.ph.monitor.ui.finddevice.FindDeviceActivity
import com.obvovan.ph.monitor.ui.monitoring.DataType
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity
import com.obvovan.ph.monitor.ui.monitoring.TaskListAdapter
import com.obvovan.ph.monitor.ui.monitoring.ThreadInfoAdapter
import com.obvovan.ph.monitor.ui.monitoring.ThreadInfoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/** The monitoring screen following the machine stand-in as it embroiders. */
@RunWith(RobolectricTestRunner::class)
class MonitorTest : MachineATest() {
    /**
     * Kept so a test can drive the lifecycle, as with pause() and resume(); activity is the
     * instance it built.
     */
    private lateinit var controller: ActivityController<MonitorMainActivity>
    private lateinit var activity: MonitorMainActivity

    @Before fun openMonitoring() {
        controller = Robolectric.buildActivity(MonitorMainActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * Reads the view anew on each call, so an idleUntil condition sees the text as polling changes
     * it.
     */
    private fun status() = activity.findViewById<TextView>(R.id.embroiderStatusTextView).text.toString()

    /**
     * Measures and lays out the list at 1000 by 5000 pixels so RecyclerView binds rows. Without
     * this pass findViewHolderForAdapterPosition finds no holder, and the !! in the tests throws.
     */
    private fun RecyclerView.laidOut(): RecyclerView = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 5000)
    }

    @Test fun statusFollowsTheMachineThroughAThreadChangeToTheFinish() {
        assertTrue(idleUntil { status() == "Embroidering" })
        // Each status is awaited before more steps, so the next advances start from the state just
        // asserted.
        repeat(27) { machine.advance() }
        assertTrue(idleUntil { status() == "Paused" })
        repeat(11) { machine.advance() }
        assertTrue(idleUntil { status() == "Waiting for thread change" })
        assertTrue(texts(activity.findViewById(R.id.coordinator)).contains("Change the thread."))
        repeat(13) { machine.advance() }
        // The finish is given 15 seconds rather than idleUntil's default of 10.
        assertTrue(idleUntil(15) { status() == "Finished" })
        assertTrue(texts(activity.findViewById(R.id.coordinator)).contains("Embroidery finished."))
    }

    @Test fun monitoringPausedAndResumedPollsWithOneTask() {
        assertTrue(idleUntil { status() == "Embroidering" })
        // Counts threads whose stack holds MonitorMainPresenter's TaskGetDeviceStatus, taken once
        // embroidering shows and polling has started.
        val before = pollers(MonitorMainPresenter::class.java)
        // If the old task stayed alive beside the new one, the count after the wait would be
        // higher than before.
        controller.pause().resume()
        // A canceled task ends after its request or its 3 s sleep.
        Thread.sleep(4000)
        assertEquals(before, pollers(MonitorMainPresenter::class.java))
    }

    @Test fun monitoringTabShowsPreviewAndCounters() {
        // The preview file in TheApp's cache directory is awaited before the counter is read.
        assertTrue(idleUntil { File(TheApp.cacheDir, "7EmbroideryPreview.png").isFile })
        val counter = activity.findViewById<TextView>(R.id.monitoringGroupText)
        assertTrue(idleUntil { counter.text.toString() == "0 / 9 min" })
        // A bare ACTION_UP on the needle layout switches the counter from minutes to stitches. The
        // assert follows at once with no idling, so the switch happens during dispatch.
        activity.findViewById<View>(R.id.needleLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals("0 / 4600", counter.text.toString())
    }

    /**
     * Waits for embroidering, selects the task list tab and waits until its adapter holds 7 rows.
     * The safe calls let the condition run while the list or its adapter does not exist yet.
     */
    private fun taskList(): RecyclerView {
        assertTrue(idleUntil { status() == "Embroidering" })
        activity.findViewById<BottomNavigationView>(R.id.monitorBottomNavigationView).selectedItemId = R.id.action_task_list
        assertTrue(idleUntil { (activity.findViewById<RecyclerView>(R.id.taskListRecyclerView)?.adapter as TaskListAdapter?)?.mList?.size == 7 })
        return activity.findViewById(R.id.taskListRecyclerView)
    }

    @Test fun taskListHasChangeAndPauseRowsAndOpensTheNeedleList() {
        val list = taskList()
        // Thread change rows sit at positions 0 and 5, and the pause row at 3. The phone test taps
        // position 5 and the tablet test taps position 0.
        assertEquals(listOf(DataType.THREAD, DataType.NORMAL, DataType.NORMAL, DataType.PAUSE, DataType.NORMAL, DataType.THREAD, DataType.NORMAL),
            (list.adapter as TaskListAdapter).mList.map { it.type })

        // The click on row 5's thread info view opens ThreadInfoFragment. The wait's result is not
        // asserted, so a missing fragment fails at the findViewById below instead.
        list.laidOut().findViewHolderForAdapterPosition(5)!!.itemView.findViewById<View>(R.id.item_thread_info).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag(ThreadInfoFragment.TAG)?.isVisible == true }
        val needles = activity.findViewById<RecyclerView>(R.id.needleRecyclerView).adapter as ThreadInfoAdapter
        // The needles of the change at row 5. The tablet test, which taps row 0, gets Red in place
        // of Yellow.
        assertEquals(listOf("Yellow", "Green", "Blue"), needles.mList.map { it.colorName })
        assertEquals("1", activity.findViewById<TextView>(R.id.thread_info_tv_1).text.toString())
    }

    /**
     * The large qualifier makes Robolectric choose large-screen resources, where the needle list
     * appears in a drawer.
     */
    @Test @Config(qualifiers = "large")
    fun tabletShowsTheNeedleListInADrawer() {
        taskList().laidOut().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.item_thread_info).performClick()
        idleUntil { activity.findViewById<View>(R.id.needleRecyclerView) != null }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.drawerRootLayout).visibility)
        val needles = activity.findViewById<RecyclerView>(R.id.needleRecyclerView).adapter as ThreadInfoAdapter
        assertEquals(listOf("Red", "Green", "Blue"), needles.mList.map { it.colorName })
    }

    @Test fun machineThatStopsAnsweringLeadsBackToTheSearch() {
        assertTrue(idleUntil { status() == "Embroidering" })
        // Once the machine is closed, polling stops getting answers. The connection error dialog
        // is given up to 30 seconds to appear.
        machine.close()
        assertTrue(idleUntil(30) { activity.supportFragmentManager.findFragmentByTag("MonitorMainActivity.show.machine.connect.error.dialog") != null })
        val dialog = activity.supportFragmentManager.findFragmentByTag("MonitorMainActivity.show.machine.connect.error.dialog") as android.support.v4.app.DialogFragment
        (dialog.dialog as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { activity.isFinishing })
        assertEquals(FindDeviceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
