package com.obvovan.ph.monitor

import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obvovan.ph.monitor.common.SHOULD_SHOW_TUTORIAL_GUIDANCE
import com.obvovan.ph.monitor.common.sql.DBManager
import com.obvovan.ph.monitor.util.PreferencesUtil
import com.obvovan.ph.network.data.SewingParameter
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import standin.machine.MachineStandIn
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** The machine stand-in's first machine (six needles) as the tests serve it. */
const val MACHINE_A = "127.0.0.9"
/** The stand-in's second machine (one needle). */
const val MACHINE_B = "127.0.0.10"

/**
 * Starts the stand-in for one of its machine files at [address] with its clock stopped, so a test
 * moves the machine on with advance(). httpPort 0 serves HTTPS on 443 as the app expects.
 */
fun startMachine(file: String, address: String, httpPort: Int = 0,
                 uploads: File = Files.createTempDirectory("uploads").toFile()): MachineStandIn {
    val json = Gson().fromJson(File("stubs/standin/machine/$file").readText(), JsonObject::class.java)
    json.addProperty("address", address)
    json.addProperty("tickMillis", 3_600_000)
    val description = File.createTempFile("machine", ".json").apply { writeText(json.toString()); deleteOnExit() }
    return MachineStandIn(description, uploads).start(httpPort)
}

/** Runs the main looper, in steps of [step] of its clock, until [done] holds or the time is up. */
fun idleUntil(seconds: Long = 10, step: Duration = Duration.ofMillis(100), done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** What a user who chose machine A earlier has stored (the tutorial seen, the machine kept), once it answers. */
fun storeChosenMachine(address: String = MACHINE_A, mac: String = "02:00:00:00:0a:01") {
    val app = RuntimeEnvironment.getApplication()
    // The host's storage: 400 MB free, above what the preview needs.
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000)
    PreferencesUtil.saveNumber(app, SHOULD_SHOW_TUTORIAL_GUIDANCE, 1)
    val parameter = SewingParameter().apply {
        ipAddress = address
        macAddress = mac
        modelName = "Demo PR-6"
        monitorVersion = 2
        monitorPRVersion = 1
    }
    DBManager(app).run {
        saveMachineStatusData(arrayListOf(parameter))
        closeDBConnect()
    }
    // As the splash screen does once it finds the machine.
    TheApp.updateSewing(parameter).apply { sewingInfo = sewingInfoDataAsync }
}

/** How many threads run [owner]'s status polling task now. */
fun pollers(owner: Class<*>) =
    Thread.getAllStackTraces().values.count { frames -> frames.any { it.className == "${owner.name}\$TaskGetDeviceStatus" } }

/** Every text shown in [view] and below it, a snackbar's among them. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Tests of screens that watch machine A: the stand-in runs and the user chose it earlier. */
abstract class MachineATest {
    lateinit var machine: MachineStandIn

    @Before fun startMachineA() {
        machine = startMachine("machine-a.json", MACHINE_A)
        storeChosenMachine()
    }

    @After fun stopMachineA() = machine.close()
}
