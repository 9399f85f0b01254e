/*
 * Every request goes through request, which opens a fresh HttpURLConnection, writes an optional
 * body, and either returns the whole response body or throws SewingNetworkException with a result
 * code. get, postJson and sendFile only shape the body and content type, and urlOf builds the
 * machine URL from scheme, address and port. The connection in flight is kept in current.
 * cancelHttp, called from another thread, can then disconnect it and mark it in canceled, which
 * request reads to tell a cancel apart from a network failure.
 */
package com.obvovan.ph.network.http

import com.obvovan.ph.network.http.exception.SewingNetworkException
import com.obvovan.ph.network.http.exception.SewingNetworkException.ResultCode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Requests to one machine over HTTPS (plain http in test mode). The machine identifies itself
 * with its own self-signed certificate, so any certificate it shows is accepted.
 */
class HttpConnection(private val ipAddress: String, private val port: Int) {

    /**
     * Only urlOf reads this, so setTestScheme affects URLs built afterwards. A full URL passed in
     * keeps its own scheme.
     */
    private var scheme = "https"
    /**
     * Shortens both the connect and the read timeout from 5000 to 2000 ms.
     */
    private var isBeingTest = false
    @Volatile private var current: HttpURLConnection? = null
    @Volatile private var canceled: HttpURLConnection? = null

    fun setTestScheme(scheme: String) {
        this.scheme = scheme
    }

    fun setBeingTest() {
        isBeingTest = true
    }

    /** Aborts the request in flight; it fails with CANCELED. Later requests run as usual. */
    fun cancelHttp() {
        // With no request in flight this does nothing, so a cancel never reaches a request started
        // later.
        val connection = current ?: return
        canceled = connection
        connection.disconnect()
    }

    fun urlOf(endpoint: String) = "$scheme://$ipAddress:$port/$endpoint"

    fun get(url: String): ByteArray = request(url, "GET", null, null)

    fun postJson(url: String, json: String): ByteArray =
        request(url, "POST", json.toByteArray(), "application/json; charset=utf-8")

    /** Sends the file, and the JSON when given, as multipart form data. */
    fun sendFile(url: String, method: String, filePath: String, json: String?): ByteArray {
        val file = File(filePath)
        // Checked before any connection opens. A missing path or a directory fails as
        // UNEXPECTED_ERROR, not SERVICE_UNAVAILABLE.
        if (!file.isFile) throw SewingNetworkException(ResultCode.UNEXPECTED_ERROR.code, "No file $filePath")
        // A random UUID as boundary is unlikely to occur inside the file bytes or the JSON.
        val boundary = UUID.randomUUID().toString()
        // The whole body, file included, is built in memory, since request takes a byte array.
        val body = ByteArrayOutputStream()
        fun part(name: String, type: String, bytes: ByteArray, fileName: String? = null) {
            val disposition = "form-data; name=\"$name\"" + (fileName?.let { "; filename=\"$it\"" } ?: "")
            body.write("--$boundary\r\nContent-Disposition: $disposition\r\nContent-Type: $type\r\n\r\n".toByteArray())
            body.write(bytes)
            body.write("\r\n".toByteArray())
        }
        // The JSON part, when given, comes before the file part. The closing boundary below ends
        // with the extra -- that closes the form.
        if (json != null) part("json", "application/json", json.toByteArray())
        part("file", "application/octet-stream", file.readBytes(), file.name)
        body.write("--$boundary--\r\n".toByteArray())
        return request(url, method, body.toByteArray(), "multipart/form-data; boundary=$boundary")
    }

    private fun request(url: String, method: String, body: ByteArray?, contentType: String?): ByteArray {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            // Set before anything that can block, so cancelHttp can reach the connection while it
            // is still connecting.
            current = connection
            if (connection is HttpsURLConnection) {
                connection.sslSocketFactory = trustingContext.socketFactory
                connection.setHostnameVerifier { _, _ -> true }
            }
            val timeout = if (isBeingTest) TEST_TIMEOUT_MS else TIMEOUT_MS
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request and waits for the answer. A cancel during
            // this wait shows up as an IOException.
            val code = connection.responseCode
            // This exception is not an IOException, so it passes the catch below unchanged. A 503
            // gives SERVICE_UNAVAILABLE, and any other non-2xx status, such as 404, gives
            // UNEXPECTED_ERROR.
            if (code !in 200..299) {
                val result = if (code == 503) ResultCode.SERVICE_UNAVAILABLE else ResultCode.UNEXPECTED_ERROR
                throw SewingNetworkException(result.code, "HTTP $code from $url")
            }
            return connection.inputStream.use { it.readBytes() }
        } catch (e: IOException) {
            // Timeouts, refused connections and broken streams all become SERVICE_UNAVAILABLE.
            // Only the connection that cancelHttp marked, compared by identity, becomes CANCELED.
            val result = if (connection != null && canceled === connection) ResultCode.CANCELED else ResultCode.SERVICE_UNAVAILABLE
            throw SewingNetworkException(result.code, "${e.javaClass.simpleName}: ${e.message} ($url)")
        } finally {
            connection?.disconnect()
            // Cleared only if no other request has replaced it meanwhile, so a finishing request
            // does not hide another's connection from cancelHttp.
            if (current === connection) current = null
        }
    }

    companion object {
        private const val TIMEOUT_MS = 5000
        private const val TEST_TIMEOUT_MS = 2000

        /**
         * Built once per process, on first use, and shared by all instances.
         */
        private val trustingContext: SSLContext by lazy {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustAll), SecureRandom()) }
        }
    }
}
