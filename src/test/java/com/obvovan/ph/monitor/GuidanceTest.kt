/*
 * Walks both tutorial paths under Robolectric. In the default phone configuration the tutorial is
 * a fragment inside SplashActivity with a ViewPager. With the large qualifier, the splash finishes
 * and hands over to TabletGuidanceActivity, which shows the tutorial and then the connection
 * guidance as tagged fragments. Each path must end by storing 1 under
 * SHOULD_SHOW_TUTORIAL_GUIDANCE and starting FindDeviceActivity. Robolectric only records started
 * activities, so the tablet tests build TabletGuidanceActivity themselves.
 */
package com.obvovan.ph.monitor

import android.support.v4.view.ViewPager
import android.view.View
import com.obvovan.ph.monitor.common.SHOULD_SHOW_TUTORIAL_GUIDANCE
import com.obvovan.ph.monitor.ui.finddevice.FindDeviceActivity
import com.obvovan.ph.monitor.ui.guidance.GuidanceTutorialFragment
import com.obvovan.ph.monitor.ui.guidance.TabletGuidanceActivity
import com.obvovan.ph.monitor.ui.splash.SplashActivity
import com.obvovan.ph.monitor.util.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The first launch: the tutorial, then the device search. */
@RunWith(RobolectricTestRunner::class)
class GuidanceTest {
    /**
     * Clears any chosen machine so each test starts from the same state.
     */
    @Before fun setUp() {
        TheApp.device = null
    }

    /**
     * nextStartedActivity removes the intent it returns, so a second call would see the next one,
     * or null.
     */
    private fun nextActivity(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test fun phoneTutorialPagesThenStartOpensTheSearch() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Waits in one-second steps for the splash to add the tutorial fragment.
        assertTrue(idleUntil(step = Duration.ofSeconds(1)) { splash.supportFragmentManager.findFragmentByTag(GuidanceTutorialFragment.TAG) != null })
        val pager = splash.findViewById<ViewPager>(R.id.tutorialViewPager)
        // Two Next taps from the first page must land on page index 2.
        splash.findViewById<View>(R.id.tutorialNextButton).performClick()
        splash.findViewById<View>(R.id.tutorialNextButton).performClick()
        assertEquals(2, pager.currentItem)
        splash.findViewById<View>(R.id.tutorialStartButton).performClick()
        // Start, like Skip on the tablet, must store 1 under SHOULD_SHOW_TUTORIAL_GUIDANCE.
        assertEquals(1, PreferencesUtil.getNumber(splash, SHOULD_SHOW_TUTORIAL_GUIDANCE))
        assertEquals(FindDeviceActivity::class.java.name, nextActivity(splash))
    }

    @Test @Config(qualifiers = "large")
    fun tabletTutorialDialogThenConnectionGuidanceOpensTheSearch() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // On a large screen the splash finishes instead of showing the tutorial itself.
        assertTrue(idleUntil(step = Duration.ofSeconds(1)) { splash.isFinishing })
        assertEquals(TabletGuidanceActivity::class.java.name, nextActivity(splash))

        val guidance = Robolectric.buildActivity(TabletGuidanceActivity::class.java).setup().get()
        idleUntil { guidance.supportFragmentManager.findFragmentByTag(TabletGuidanceActivity.TAG_TUTORIAL_GUIDANCE_FRAGMENT_SHOW) != null }
        val tutorial = guidance.supportFragmentManager.findFragmentByTag(TabletGuidanceActivity.TAG_TUTORIAL_GUIDANCE_FRAGMENT_SHOW)!!
        // The Skip button is found through the fragment's view, since findViewById on the activity
        // does not search a dialog's window.
        tutorial.view!!.findViewById<View>(R.id.tutorialSkipButton).performClick()
        assertEquals(1, PreferencesUtil.getNumber(guidance, SHOULD_SHOW_TUTORIAL_GUIDANCE))
        // Skipping must lead to the connection guidance, again found by its tag.
        idleUntil { guidance.supportFragmentManager.findFragmentByTag(TabletGuidanceActivity.TAG_CONNECTION_GUIDANCE_FRAGMENT_SHOW) != null }
        val connection = guidance.supportFragmentManager.findFragmentByTag(TabletGuidanceActivity.TAG_CONNECTION_GUIDANCE_FRAGMENT_SHOW)!!
        connection.view!!.findViewById<View>(R.id.connectGuidanceSearchButton).performClick()
        assertEquals(FindDeviceActivity::class.java.name, nextActivity(guidance))
    }

    @Test @Config(qualifiers = "large")
    fun tabletGuidanceRotatedWithADialogOpenKeepsOneDialogThatStillLeadsOn() {
        val controller = Robolectric.buildActivity(TabletGuidanceActivity::class.java).setup()
        // Calls controller.get() each time because recreate replaces the activity and its fragment
        // manager.
        fun dialogs(tag: String) = controller.get().supportFragmentManager.fragments.filter { it.tag == tag }
        assertTrue(idleUntil { dialogs(TabletGuidanceActivity.TAG_TUTORIAL_GUIDANCE_FRAGMENT_SHOW).isNotEmpty() })
        // recreate destroys the activity and builds a new one as a rotation would, and the
        // fragment manager brings the dialog back.
        controller.recreate()
        // The condition is never true, so this only lets the recreated activity's pending work run
        // before the dialogs are counted.
        idleUntil(2) { false }
        // single fails if the new activity added a second tutorial dialog beside the restored one,
        // or if none came back. Tapping Skip then checks that the restored dialog still acts on
        // the new activity.
        dialogs(TabletGuidanceActivity.TAG_TUTORIAL_GUIDANCE_FRAGMENT_SHOW).single().view!!.findViewById<View>(R.id.tutorialSkipButton).performClick()
        assertEquals(1, PreferencesUtil.getNumber(controller.get(), SHOULD_SHOW_TUTORIAL_GUIDANCE))
        assertTrue(idleUntil { dialogs(TabletGuidanceActivity.TAG_CONNECTION_GUIDANCE_FRAGMENT_SHOW).isNotEmpty() })
        // Repeats the rotation check for the connection guidance.
        controller.recreate()
        idleUntil(2) { false }
        dialogs(TabletGuidanceActivity.TAG_CONNECTION_GUIDANCE_FRAGMENT_SHOW).single().view!!.findViewById<View>(R.id.connectGuidanceSearchButton).performClick()
        assertEquals(FindDeviceActivity::class.java.name, nextActivity(controller.get()))
    }
}
