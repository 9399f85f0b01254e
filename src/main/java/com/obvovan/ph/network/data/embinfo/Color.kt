package com.obvovan.ph.network.data.embinfo

/** One colour (thread) of the design in sewing order. */
data class Color(
    val r: Int = 0,
    val g: Int = 0,
    val b: Int = 0,
    val name: String = "",
    val code: Int = 0,
    val brand: Int = 0,
    val stitches: Int = 0,
    val time: Int = 0,
    val pause: Boolean = false,
    val charm: Boolean = false,
    val needlebar: Int = 1,
    /** Index into SewingEmbInfo.colorChangeInfo, negative when the thread is not changed here. */
    val colorchange: Int = -1
) {
    val isColorChange: Boolean
        get() = colorchange >= 0
}
