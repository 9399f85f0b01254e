/*
 * Checks the start path and the splash presenter's release. The relaunch test uses a stored
 * machine that has not answered yet: SplashActivity fetches its info, finishes, and opens
 * MonitorMainActivity. The second test releases a SplashPresenter that never started, and it must
 * not throw.
 */
package com.obvovan.ph.monitor

import com.obvovan.ph.monitor.presenter.SplashPresenter
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity
import com.obvovan.ph.monitor.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : MachineATest() {
    @Test fun relaunchFindsStoredMachineAndOpensMonitoring() {
        // As TheApp restores it: known from storage, not yet heard from.
        TheApp.device?.sewingInfo = null
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(idleUntil { TheApp.device?.sewingInfo != null })
        // One-second steps move the looper clock faster, so the splash's delayed work falls within
        // the default 10 seconds.
        assertTrue(idleUntil(step = java.time.Duration.ofSeconds(1)) { splash.isFinishing })
        assertEquals(MonitorMainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test fun splashClosedBeforeItsSearchStartedReleasesWithoutCrash() {
        SplashPresenter().recoveryResource()
    }
}
