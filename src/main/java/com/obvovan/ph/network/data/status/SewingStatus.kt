package com.obvovan.ph.network.data.status

/** The machine's state code, hoop and link, from its "status" endpoint. */
data class SewingStatus(
    val status: Int = -1,
    val hoop: Hoop = Hoop(),
    val linkStatus: Int = 0
) {
    data class Hoop(val type: Int = 0)
}
