package com.obvovan.ph.network.data.embstatus

/** Where the machine is in the design, from its "embstatus" endpoint. */
data class SewingEmbStatus(
    val status: Int = -1,
    val color: Int = 0,
    val currentStitch: Int = 0,
    val currentTime: Int = 0,
    val x: Int = 0,
    val y: Int = 0,
    val reserveStop: Boolean = false,
    val id: Int = -1,
    /** Minutes until the machine next stops. */
    val stopTime: Int = 0
)
