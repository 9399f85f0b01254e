package com.obvovan.ph.monitor

import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity
import com.obvovan.ph.monitor.ui.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.machine.MachineStandIn

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var machine: MachineStandIn

    @Before fun setUp() {
        machine = startMachine("machine-a.json", MACHINE_A)
    }

    @After fun tearDown() = machine.close()

    @Test fun relaunchFindsStoredMachineAndOpensMonitoring() {
        storeChosenMachine()
        // As TheApp restores it: known from storage, not yet heard from.
        TheApp.device?.sewingInfo = null
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(idleUntil { TheApp.device?.sewingInfo != null })
        assertTrue(idleUntil(step = java.time.Duration.ofSeconds(1)) { splash.isFinishing })
        assertEquals(MonitorMainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
