package com.obvovan.ph.network.data.embinfo

/** The thread set on one needle bar. */
data class Bar(
    val needleNumber: Int = 0,
    val threadName: String = "",
    val threadCode: Int = 0,
    val threadBrand: Int = 0,
    val r: Int = 0,
    val g: Int = 0,
    val b: Int = 0
)
