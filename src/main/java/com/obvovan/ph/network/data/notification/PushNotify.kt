package com.obvovan.ph.network.data.notification

/**
 * The push messages the machine is to send; a null message is not sent. Fields whose name holds
 * "pause" are left out for machines that do not pause.
 */
class PushNotify(
    val url: String?,
    val eparn: String?,
    val secret: String?,
    val finish: String?,
    val threadChange: String?,
    val threadChangeTime: Int,
    val errorMessage: String?,
    val error: String?,
    val pause: String?
)
