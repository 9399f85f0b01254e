package com.obvovan.ph.monitor

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity
import com.obvovan.ph.monitor.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/**
 * The start of the app with Robolectric as its host (README: mvn test -Plaunch, with the machine
 * stand-in running). It launches the splash screen as the launcher would, runs the main looper,
 * starts each activity the app asks for and prints each screen that comes up. Where the app waits
 * for the user it makes the plain choice (Skip, Search, the first machine) and says so. Once the
 * monitoring screen shows the machine, it launches the app again, as a user who comes back would.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private var lastScreen = ""
    private var machineChosen = false

    @Test fun launch() {
        // The host's storage: 400 MB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        var activity = start(launcher)
        var launches = 1
        val end = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
            print(activity)
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                activity = start(next)
                continue
            }
            if (activity is MonitorMainActivity && activity.findViewById<TextView>(R.id.monitoringGroupText)?.text?.isNotEmpty() == true) {
                if (launches == 2) return
                println("\n== The app is closed and launched again")
                activity = start(launcher)
                launches++
                continue
            }
            actAsUser(activity as FragmentActivity)
        }
        throw AssertionError("The monitoring screen did not come up: is the machine stand-in running?")
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun print(activity: Activity) {
        val fragments = (activity as FragmentActivity).supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName }
        val screen = "${activity.javaClass.simpleName} $fragments\n    " + shownTexts(activity.window.decorView).joinToString(" | ")
        if (screen != lastScreen) println("\n== $screen")
        lastScreen = screen
    }

    private fun tap(activity: Activity, id: Int, what: String): Boolean {
        val view = activity.findViewById<View>(id)?.takeIf { it.isShown } ?: return false
        println("   (the user taps $what)")
        view.performClick()
        return true
    }

    private fun actAsUser(activity: FragmentActivity) {
        if (tap(activity, R.id.tutorialSkipButton, "Skip") || tap(activity, R.id.connectGuidanceSearchButton, "Search")) return
        val list = activity.findViewById<RecyclerView>(R.id.device_select_list_view)?.takeIf { it.isShown } ?: return
        // Both machines and the footer: a machine that answers later rebuilds the list and drops a choice.
        if (!machineChosen && (list.adapter?.itemCount ?: 0) > 2 && list.childCount > 0) {
            machineChosen = true
            println("   (the user taps the first machine)")
            list.getChildAt(0).let { it.findViewById<View>(R.id.deviceSelectedItem) ?: it }.performClick()
        }
    }
}
