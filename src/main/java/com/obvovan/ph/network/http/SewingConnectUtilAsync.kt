/*
 * Adapts the sewing-machine request helpers to the blocking IConnectSewing interface: each
 * override wraps one helper call in runBlocking, so the calling thread waits until that helper
 * returns parsed data or a success flag. Every helper receives this instance, which lets it reach
 * the machine parameters, the endpoint constants and the one lazily built HttpConnection that all
 * requests and cancellation share. Five calls are @Synchronized on this instance, so those never
 * overlap each other, while the rest can run alongside them.
 */
package com.obvovan.ph.network.http

import com.obvovan.ph.network.data.SewingParameter
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus
import com.obvovan.ph.network.data.info.SewingInfo
import com.obvovan.ph.network.data.notification.EpArn
import com.obvovan.ph.network.data.status.SewingStatus
import com.obvovan.ph.network.http.exception.SewingNetworkException
import com.obvovan.ph.network.network.IConnectSewing

import kotlinx.coroutines.runBlocking

class SewingConnectUtilAsync(internal val parameter: SewingParameter): IConnectSewing
{
    companion object
    {
        // These are relative endpoint names for the machine requests. They are internal so that
        // the request helpers in this module can build paths from them.
        internal const val HTTP_GET_SEWING_INFO           = "info"
        internal const val HTTP_GET_SEWING_STATUS         = "status"
        internal const val HTTP_GET_SEWING_EMB_INFO       = "embinfo"
        internal const val HTTP_GET_SEWING_EMB_STATUS     = "embstatus"
        internal const val HTTP_GET_SEWING_EMB_IMAGE      = "embimage"
        internal const val HTTP_GET_SEWING_EMB_PROG_IMAGE = "embprogimage"
        internal const val HTTP_PUT_SEWING_HOOP_IMAGE     = "hoopimage"
        internal const val HTTP_POST_SEWING_PUSH_NOTIFY   = "pushnotify"
        internal const val HTTP_POST_SEWING_MDC_IMAGE     = "mdcimages"
        internal const val HTTP_POST_SEWING_EMBROIDERIES  = "embroideries"

        // These are two fixed token-registration URLs. postSewingPushTokenAsync passes its isOem
        // flag on to the helper, so the choice between them is left to that helper.
        internal const val POST_TOKEN_URL_OEM         = "https://token-api.example/v1/register-token/IQMonitoringDev_Firebase"
        internal const val POST_TOKEN_URL_MONITOR     = "https://token-api.example/v1/register-token/MyStitchMonitor_Firebase"
    }

    // Test mode switches the connection to plain http and marks it as under test. The flag is read
    // once, when httpConnection is first built.
    var isBeingTested = false
    // This defaults to the standard HTTPS port. Like isBeingTested, changing it after the first
    // request or cancel has no effect on the connection already built.
    var port = 443

    // Created on first use, so port and test mode must be set before any request.
    internal val httpConnection: HttpConnection by lazy()
    {
        // Kotlin's default lazy is synchronized, so concurrent first requests still build only one
        // connection to parameter.ipAddress.
        HttpConnection(parameter.ipAddress, port).also()
        {
            if (isBeingTested)
            {
                it.setTestScheme("http")
                it.setBeingTest()
            }
        }
    }

    // This blocks the caller until the helper finishes. runBlocking waits on the current thread,
    // so an interrupt of that thread surfaces here as InterruptedException.
    @Throws(SewingNetworkException::class, InterruptedException::class)
    override fun getSewingInfoAsync(): SewingParameter = runBlocking()
    {
        fetchSewingInfo(this@SewingConnectUtilAsync)
    }

    @Throws(SewingNetworkException::class)
    override fun getSewingInfoDataAsync(): SewingInfo = runBlocking()
    {
        fetchSewingInfoData(this@SewingConnectUtilAsync)
    }

    // This locks on this instance, as the emb-info, emb-status, MDC image and embroideries calls
    // do. A status poll therefore cannot overlap any of those on the same object, while the info,
    // image, hoop and push calls take no lock.
    @Synchronized
    @Throws(SewingNetworkException::class)
    override fun getSewingStatusAsync(): SewingStatus = runBlocking()
    {
        return@runBlocking fetchSewingStatus(this@SewingConnectUtilAsync)
    }

    @Synchronized
    @Throws(SewingNetworkException::class, InterruptedException::class)
    override fun getSewingEmbInfoAsync(): SewingEmbInfo = runBlocking()
    {
        fetchSewingEmbInfo(this@SewingConnectUtilAsync)
    }

    @Synchronized
    @Throws(SewingNetworkException::class)
    override fun getSewingEmbStatusAsync(): SewingEmbStatus = runBlocking()
    {
        fetchSewingEmbStatus(this@SewingConnectUtilAsync)
    }

    // filePath is handed unchanged to the helper, and the returned Boolean is whatever that helper
    // reports.
    @Throws(SewingNetworkException::class, InterruptedException::class)
    override fun getSewingEmbImageAsync(filePath: String): Boolean = runBlocking()
    {
        fetchSewingEmbImage(this@SewingConnectUtilAsync, filePath)
    }

    @Throws(SewingNetworkException::class, InterruptedException::class)
    override fun getSewingEmbProgImageAsync(filePath: String): Boolean = runBlocking()
    {
        fetchSewingEmbProgImage(this@SewingConnectUtilAsync, filePath)
    }

    @Throws(SewingNetworkException::class, InterruptedException::class)
    override fun putSewingHoopImageAsync(filePath: String, jsonParams: String): Boolean = runBlocking()
    {
        putSewingHoopImage(this@SewingConnectUtilAsync, filePath, jsonParams)
    }

    // Here jsonParams may be null, unlike the hoop upload, and the null is passed through to the
    // helper as is.
    @Synchronized
    @Throws(SewingNetworkException::class, InterruptedException::class)
    override fun postSewingMdcImageAsync(filePath: String, jsonParams: String?): Boolean = runBlocking()
    {
        postSewingMdcImage(this@SewingConnectUtilAsync, filePath, jsonParams)
    }

    @Synchronized
    @Throws(SewingNetworkException::class, InterruptedException::class)
    override fun postSewingEmbroideriesAsync(filePath: String): Boolean = runBlocking()
    {
        postSewingEmbroideries(this@SewingConnectUtilAsync, filePath)
    }

    @Throws(SewingNetworkException::class)
    override fun postSewingPushNotifyAsync(jsonParams: String): Boolean = runBlocking()
    {
        postSewingPushNotify(this@SewingConnectUtilAsync, jsonParams)
    }

    @Throws(SewingNetworkException::class)
    override fun postSewingPushTokenAsync(jsonParams: String, isOem: Boolean): EpArn = runBlocking()
    {
        postSewingPushToken(this@SewingConnectUtilAsync, isOem, jsonParams)
    }

    // This cancels whatever the shared connection is doing. Because it touches httpConnection,
    // calling it before any request builds the connection with the current port and test settings.
    override fun cancelHttpAction(isResultCanceled: Boolean)
    {
        httpConnection.cancelHttp()
    }
}
