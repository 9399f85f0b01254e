/*
 * Runs one MachineStandIn for the whole class on a fixed loopback address and a free port, with
 * uploads written to a temporary directory. Each test builds a new client object with connect,
 * sends a request and checks the answer against what the machine serves or records. The machine's
 * design progress, uploads and last push settings persist from one test to the next. Error paths
 * use failure, which turns a thrown SewingNetworkException into its result code, and rawServer,
 * which answers with a fixed raw HTTP reply or not at all.
 */
package com.obvovan.ph.network

import com.obvovan.ph.monitor.MACHINE_A
import com.obvovan.ph.monitor.startMachine
import com.obvovan.ph.network.data.SewingParameter
import com.obvovan.ph.network.http.SewingConnectUtilAsync
import com.obvovan.ph.network.http.exception.SewingNetworkException
import com.obvovan.ph.network.http.exception.SewingNetworkException.ResultCode
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import standin.machine.MachineStandIn
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread

/** Every IConnectSewing call against the machine stand-in, and how failures reach the caller. */
class NetworkLibraryTest {
    companion object {
        private const val ADDRESS = "127.0.0.11"
        /**
         * ServerSocket(0) lets the OS pick a free port, and use closes the socket at once, so the
         * number is only known to be free at that moment; start then hands it to startMachine.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private val uploads: File = Files.createTempDirectory("uploads").toFile()
        private lateinit var machine: MachineStandIn

        /**
         * JUnit 4 needs static BeforeClass and AfterClass methods, which JvmStatic provides for
         * these companion functions. Because the machine starts once per class, its stitch count,
         * uploads and push settings carry over between tests, in whatever order JUnit runs them.
         */
        @BeforeClass @JvmStatic fun start() {
            machine = startMachine("machine-a.json", ADDRESS, port, uploads)
        }

        @AfterClass @JvmStatic fun stop() = machine.close()
    }

    private fun connect(address: String = ADDRESS, atPort: Int = port) = SewingConnectUtilAsync(
        SewingParameter().apply { ipAddress = address; macAddress = "02:00:00:00:0a:01" }).apply {
        isBeingTested = true
        port = atPort
    }

    /**
     * When call returns normally, the AssertionError is thrown; it is not a
     * SewingNetworkException, so it escapes the catch and fails the test instead of yielding a
     * code.
     */
    private fun failure(call: () -> Unit): ResultCode = try {
        call()
        throw AssertionError("no failure")
    } catch (e: SewingNetworkException) {
        e.errorCode
    }

    /** Answers every request on a local port with [response], or never when it is null. */
    private fun rawServer(response: String?): ServerSocket {
        val server = ServerSocket(0)
        // accept throws once use closes the server, which ends this daemon thread.
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { return@thread }
                val reader = socket.getInputStream().bufferedReader()
                // Reads request header lines up to the blank line that ends them, or to end of
                // stream; any request body is left unread.
                while (reader.readLine()?.isNotEmpty() == true) Unit
                // Closing a socket's output stream closes the socket, so the client sees the reply
                // end. With a null response nothing is written and the socket stays open, so the
                // client keeps waiting.
                if (response != null) socket.getOutputStream().apply { write(response.toByteArray()); flush() }.close()
            }
        }
        return server
    }

    @Test fun infoKeepsTheAddressAndAddsTheMachinesAbilities() {
        val parameter = connect().getSewingInfoAsync()
        assertEquals(ADDRESS, parameter.ipAddress)
        assertEquals(6, parameter.model)
        assertEquals(2, parameter.monitorVersion)
        assertEquals(6, connect().getSewingInfoDataAsync().features.needles)
    }

    @Test fun statusAndEmbroideryFollowTheMachine() {
        assertEquals(30, connect().getSewingStatusAsync().status)
        val info = connect().getSewingEmbInfoAsync()
        assertEquals(7, info.id)
        assertEquals(4600, info.totalsTitches)
        assertEquals("Yellow", info.colorChangeInfo[1].bars[0].threadName)
        val before = connect().getSewingEmbStatusAsync().currentStitch
        // advance adds stitchesPerTick stitches, 100 unless the machine file sets another value,
        // while the machine is embroidering and short of the colour's end; this assertion relies
        // on that case.
        machine.advance()
        assertEquals(before + 100, connect().getSewingEmbStatusAsync().currentStitch)
    }

    @Test fun imagesAreSavedAsPng() {
        for (progress in listOf(false, true)) {
            val file = File.createTempFile("preview", ".png")
            assertTrue(if (progress) connect().getSewingEmbProgImageAsync(file.path) else connect().getSewingEmbImageAsync(file.path))
            // A PNG file starts with the byte 0x89 followed by the ASCII letters PNG, so bytes 1
            // to 3 are compared.
            assertEquals("PNG", String(file.readBytes().copyOfRange(1, 4)))
        }
    }

    @Test fun uploadsReachTheMachine() {
        val file = File.createTempFile("design", ".pes").apply { writeText("stitches") }
        assertTrue(connect().putSewingHoopImageAsync(file.path, "{\"hoop\":1}"))
        assertTrue(connect().postSewingMdcImageAsync(file.path, null))
        assertTrue(connect().postSewingEmbroideriesAsync(file.path))
        // MachineStandIn names each upload after its path without the slash, then a dash and the
        // time in milliseconds, so cutting at the dash gives the endpoint. Sorting fixes the
        // order, and no other test here uploads.
        val stored = uploads.list()!!.map { it.substringBefore('-') }.sorted()
        assertEquals(listOf("embroideries", "hoopimage", "mdcimages"), stored)
        assertTrue(uploads.listFiles()!!.first { it.name.startsWith("embroideries") }.readText().contains("stitches"))
    }

    @Test fun pushSettingsReachTheMachine() {
        assertTrue(connect().postSewingPushNotifyAsync("{\"finish\":\"done\"}"))
        assertEquals("{\"finish\":\"done\"}", machine.lastPushNotify())
    }

    @Test fun pushTokenIsRegisteredWithTheTokenServer() {
        val tokenServer = startMachine("machine-b.json", "127.0.0.9")
        try {
            // MachineStandIn answers register-token with an eparn made of the path after
            // /v1/register-token/ and a hash of the token, so these checks show which path each
            // flag value chose.
            assertTrue(connect().postSewingPushTokenAsync("{\"token\":\"abcdefghijk\"}").eparn.contains("MyStitchMonitor_Firebase"))
            assertTrue(connect().postSewingPushTokenAsync("{\"token\":\"abcdefghijk\"}", true).eparn.contains("IQMonitoringDev_Firebase"))
        } finally {
            tokenServer.close()
        }
    }

    @Test fun failuresCarryTheirResultCode() {
        val free = ServerSocket(0).use { it.localPort }
        assertEquals(ResultCode.SERVICE_UNAVAILABLE, failure { connect("127.0.0.1", free).getSewingStatusAsync() })
        assertEquals(ResultCode.UNEXPECTED_ERROR, failure { connect().postSewingEmbroideriesAsync("/no/such/file") })
        // The 200 reply's body is exactly 9 bytes, matching its Content-Length, but it is cut-off
        // JSON, so only parsing can fail.
        val answers = mapOf(
            "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n" to ResultCode.UNEXPECTED_ERROR,
            "HTTP/1.1 503 Busy\r\nContent-Length: 0\r\n\r\n" to ResultCode.SERVICE_UNAVAILABLE,
            "HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n{\"status\"" to ResultCode.UNEXPECTED_ERROR)
        for ((answer, code) in answers) {
            rawServer(answer).use { assertEquals(answer, code, failure { connect("127.0.0.1", it.localPort).getSewingStatusAsync() }) }
        }
    }

    @Test fun cancelAbortsTheRequestInFlight() {
        rawServer(null).use { silent ->
            val util = connect("127.0.0.1", silent.localPort)
            var result: ResultCode? = null
            val request = thread { result = failure { util.getSewingEmbStatusAsync() } }
            // The sleep gives the request time to reach the silent server before the cancel. The
            // 3-second join limit stops a request that ignores the cancel from hanging the test,
            // and it leaves result null, so the assertion fails.
            Thread.sleep(300)
            util.cancelHttpAction(true)
            request.join(3000)
            assertEquals(ResultCode.CANCELED, result)
        }
    }
}
