package com.obvovan.ph.network.data.info

/** The machine's identity and abilities, from its "info" endpoint. */
data class SewingInfo(
    val machineId: String = "",
    val version: String = "",
    val features: Features = Features()
) {
    data class Features(val needles: Int = 1, val embWidth: Int = 0, val embHeight: Int = 0)
}
