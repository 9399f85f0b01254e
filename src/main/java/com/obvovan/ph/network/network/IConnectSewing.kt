/*
 * Declares the blocking operations a sewing-machine connection offers: reading machine info,
 * status and embroidery data, moving image files by path, sending push notifications, registering
 * a push token, and cancelling the current HTTP action.
 */
package com.obvovan.ph.network.network

import com.obvovan.ph.network.data.SewingParameter
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus
import com.obvovan.ph.network.data.info.SewingInfo
import com.obvovan.ph.network.data.notification.EpArn
import com.obvovan.ph.network.data.status.SewingStatus

interface IConnectSewing
{
    fun cancelHttpAction(isResultCanceled: Boolean)
    // Only InterruptedException is declared at this level. Java callers using the interface type
    // are therefore not made to catch the SewingNetworkException that SewingConnectUtilAsync also
    // declares.
    @Throws(InterruptedException::class)
    fun getSewingInfoAsync() : SewingParameter
    fun getSewingInfoDataAsync() : SewingInfo
    fun getSewingStatusAsync() : SewingStatus
    @Throws(InterruptedException::class)
    fun getSewingEmbInfoAsync() : SewingEmbInfo
    fun getSewingEmbStatusAsync() : SewingEmbStatus
    @Throws(InterruptedException::class)
    fun getSewingEmbImageAsync(filePath: String): Boolean
    @Throws(InterruptedException::class)
    fun getSewingEmbProgImageAsync(filePath: String):Boolean
    @Throws(InterruptedException::class)
    fun putSewingHoopImageAsync(filePath: String, jsonParams: String): Boolean
    @Throws(InterruptedException::class)
    fun postSewingMdcImageAsync(filePath: String, jsonParams: String?): Boolean
    @Throws(InterruptedException::class)
    fun postSewingEmbroideriesAsync(filePath: String): Boolean
    @Throws(InterruptedException::class)
    fun postSewingPushNotifyAsync(jsonParams: String): Boolean
    // isOem defaults to false for Kotlin callers. Java callers must always pass it, since a
    // default on an interface method gives Java no shorter overload.
    fun postSewingPushTokenAsync(jsonParams: String, isOem: Boolean = false): EpArn
}
