package com.obvovan.ph.network.data.notification

/** The push end point that the token server registered for this device's token. */
data class EpArn(val url: String = "", val eparn: String = "", val secret: String = "")
