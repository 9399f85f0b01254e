/*
 * Each helper turns one endpoint into a blocking call on the HttpConnection of a
 * SewingConnectUtilAsync. GET answers are parsed with one shared Gson instance into data classes,
 * or saved as image files, and uploads go out as multipart or JSON. Every failure arrives as
 * SewingNetworkException, thrown by HttpConnection or by parse and saveImage, so a Boolean result
 * is true whenever the call returns. postSewingPushToken is the one call that does not go to the
 * machine; it posts to a fixed token server URL instead.
 */
package com.obvovan.ph.network.http

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.obvovan.ph.network.data.SewingParameter
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus
import com.obvovan.ph.network.data.info.SewingInfo
import com.obvovan.ph.network.data.notification.EpArn
import com.obvovan.ph.network.data.status.SewingStatus
import com.obvovan.ph.network.http.exception.SewingNetworkException
import java.io.File
import java.io.IOException
import com.obvovan.ph.network.http.SewingConnectUtilAsync.Companion.HTTP_GET_SEWING_EMB_IMAGE
import com.obvovan.ph.network.http.SewingConnectUtilAsync.Companion.HTTP_GET_SEWING_EMB_INFO
import com.obvovan.ph.network.http.SewingConnectUtilAsync.Companion.HTTP_GET_SEWING_EMB_PROG_IMAGE
import com.obvovan.ph.network.http.SewingConnectUtilAsync.Companion.HTTP_GET_SEWING_EMB_STATUS
import com.obvovan.ph.network.http.SewingConnectUtilAsync.Companion.HTTP_GET_SEWING_INFO
import com.obvovan.ph.network.http.SewingConnectUtilAsync.Companion.HTTP_GET_SEWING_STATUS
import com.obvovan.ph.network.http.SewingConnectUtilAsync.Companion.HTTP_POST_SEWING_EMBROIDERIES
import com.obvovan.ph.network.http.SewingConnectUtilAsync.Companion.HTTP_POST_SEWING_MDC_IMAGE
import com.obvovan.ph.network.http.SewingConnectUtilAsync.Companion.HTTP_POST_SEWING_PUSH_NOTIFY
import com.obvovan.ph.network.http.SewingConnectUtilAsync.Companion.HTTP_PUT_SEWING_HOOP_IMAGE
import com.obvovan.ph.network.http.SewingConnectUtilAsync.Companion.POST_TOKEN_URL_MONITOR
import com.obvovan.ph.network.http.SewingConnectUtilAsync.Companion.POST_TOKEN_URL_OEM

// The fetch helpers behind SewingConnectUtilAsync, one per endpoint.

private val gson = Gson()

/** The abilities that the "info" answer adds to a discovered machine. */
private class InfoVersions(
    val model: Int = 0,
    val oem: Int = 0,
    val cameraVersion: Int = 0,
    val hoopresolution: Int = 0,
    val monitorVersion: Int = 0,
    val monitorPRVersion: Int = 0
)

/**
 * Gson gives null for empty input and throws JsonParseException on bad syntax, and both end as
 * UNEXPECTED_ERROR. An answer missing fields still parses. Every parameter of these classes has a
 * default, so Kotlin adds a no-argument constructor that Gson uses, and absent fields keep values
 * such as 0 or -1.
 */
private fun <T> parse(bytes: ByteArray, type: Class<T>): T = try {
    gson.fromJson(String(bytes, Charsets.UTF_8), type)
} catch (e: JsonParseException) {
    null
} ?: throw SewingNetworkException(SewingNetworkException.ResultCode.UNEXPECTED_ERROR.code, "Unreadable answer")

/**
 * Always builds the URL with urlOf, so the connection's address, port and test scheme apply.
 */
private fun SewingConnectUtilAsync.getBytes(endpoint: String): ByteArray = httpConnection.get(httpConnection.urlOf(endpoint))

/**
 * Creates parent directories and overwrites any existing file. Only a write failure becomes
 * UNEXPECTED_ERROR here; network failures come unchanged from getBytes.
 */
private fun SewingConnectUtilAsync.saveImage(endpoint: String, filePath: String): Boolean {
    val bytes = getBytes(endpoint)
    try {
        File(filePath).apply { parentFile?.mkdirs() }.writeBytes(bytes)
    } catch (e: IOException) {
        throw SewingNetworkException(SewingNetworkException.ResultCode.UNEXPECTED_ERROR.code, e.message)
    }
    return true
}

/**
 * Builds a new SewingParameter rather than changing util.parameter. The identity fields are copied
 * from what discovery found, and only the version fields come from the answer, so a model missing
 * from it reads 0.
 */
internal fun fetchSewingInfo(util: SewingConnectUtilAsync): SewingParameter {
    val versions = parse(util.getBytes(HTTP_GET_SEWING_INFO), InfoVersions::class.java)
    val known = util.parameter
    return SewingParameter().apply {
        updateSewingInfo {
            ipAddress { known.ipAddress }
            macAddress { known.macAddress }
            modelName { known.modelName }
            deviceDescr { known.deviceDesc }
            model { versions.model }
            oem { versions.oem }
            cameraVersion { versions.cameraVersion }
            hoopresolution { versions.hoopresolution }
            monitorVersion { versions.monitorVersion }
            monitorPRVersion { versions.monitorPRVersion }
        }
    }
}

/**
 * Same endpoint as fetchSewingInfo, but kept whole as SewingInfo, with machineId and the features
 * block.
 */
internal fun fetchSewingInfoData(util: SewingConnectUtilAsync): SewingInfo =
    parse(util.getBytes(HTTP_GET_SEWING_INFO), SewingInfo::class.java)

/**
 * A status answer without status reads -1 through the class default, unlike the 0 used for other
 * missing numbers.
 */
internal fun fetchSewingStatus(util: SewingConnectUtilAsync): SewingStatus =
    parse(util.getBytes(HTTP_GET_SEWING_STATUS), SewingStatus::class.java)

internal fun fetchSewingEmbInfo(util: SewingConnectUtilAsync): SewingEmbInfo =
    parse(util.getBytes(HTTP_GET_SEWING_EMB_INFO), SewingEmbInfo::class.java)

internal fun fetchSewingEmbStatus(util: SewingConnectUtilAsync): SewingEmbStatus =
    parse(util.getBytes(HTTP_GET_SEWING_EMB_STATUS), SewingEmbStatus::class.java)

internal fun fetchSewingEmbImage(util: SewingConnectUtilAsync, filePath: String): Boolean =
    util.saveImage(HTTP_GET_SEWING_EMB_IMAGE, filePath)

internal fun fetchSewingEmbProgImage(util: SewingConnectUtilAsync, filePath: String): Boolean =
    util.saveImage(HTTP_GET_SEWING_EMB_PROG_IMAGE, filePath)

/**
 * The machine's answer body is discarded; success means only that no exception was thrown.
 */
internal fun putSewingHoopImage(util: SewingConnectUtilAsync, filePath: String, jsonParams: String): Boolean {
    util.httpConnection.sendFile(util.httpConnection.urlOf(HTTP_PUT_SEWING_HOOP_IMAGE), "PUT", filePath, jsonParams)
    return true
}

/**
 * jsonParams may be null, and then only the file part is sent.
 */
internal fun postSewingMdcImage(util: SewingConnectUtilAsync, filePath: String, jsonParams: String?): Boolean {
    util.httpConnection.sendFile(util.httpConnection.urlOf(HTTP_POST_SEWING_MDC_IMAGE), "POST", filePath, jsonParams)
    return true
}

internal fun postSewingEmbroideries(util: SewingConnectUtilAsync, filePath: String): Boolean {
    util.httpConnection.sendFile(util.httpConnection.urlOf(HTTP_POST_SEWING_EMBROIDERIES), "POST", filePath, null)
    return true
}

/**
 * Sends a JSON body declared as UTF-8; the answer is ignored.
 */
internal fun postSewingPushNotify(util: SewingConnectUtilAsync, jsonParams: String): Boolean {
    util.httpConnection.postJson(util.httpConnection.urlOf(HTTP_POST_SEWING_PUSH_NOTIFY), jsonParams)
    return true
}

internal fun postSewingPushToken(util: SewingConnectUtilAsync, isOem: Boolean, jsonParams: String): EpArn {
    // The URL is used as given, not built with urlOf, so neither the machine address nor the test
    // scheme enters it. The timeouts and cancelHttp of the same HttpConnection still apply.
    val url = if (isOem) POST_TOKEN_URL_OEM else POST_TOKEN_URL_MONITOR
    return parse(util.httpConnection.postJson(url, jsonParams), EpArn::class.java)
}
