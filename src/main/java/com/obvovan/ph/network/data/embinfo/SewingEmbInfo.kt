package com.obvovan.ph.network.data.embinfo

/** The design on the machine, from its "embinfo" endpoint. An id of -1 means no design. */
data class SewingEmbInfo(
    val id: Int = -1,
    val colors: ArrayList<Color> = ArrayList(),
    val totalsTitches: Int = 0,
    val totalTime: Int = 0,
    val totalColors: Int = 0,
    val singleColorSet: Boolean = false,
    val needleBars: ArrayList<NeedleBar> = ArrayList(),
    val currentNeedleBarNumber: Int = 0,
    val colorChangeInfo: ArrayList<ColorChangeInfo> = ArrayList()
) {
    data class NeedleBar(val needlenumber: Int = 0, val r: Int = 0, val g: Int = 0, val b: Int = 0)

    /** The thread on each needle bar at one colour change. */
    data class ColorChangeInfo(val bars: ArrayList<Bar> = ArrayList())
}
