package com.obvovan.ph.monitor.ui.monitoring

/**
 * Equality and hash code cover every field, including the mutable ones.
 */
data class TaskData(
    val index: Int, // Index of the task
    var color: Int, // Thread Color (int of Color)
    var colorName: String, // Thread color name
    val time: Int,
    var isMonitored: Boolean = false,
    var code: Int = 0,              // Thread Code
    var brand: String,              // Thread Brand
    var isMonitoring: Boolean = false, // Monitoring or not
    var pause: Boolean = false,  // Pause or not
    var charm: Boolean = false,  // True: The index is a charm
    var needleBar: Int = 1, // The needle bar used
    var colorChange: Int = -1, // Color change value, negative when there is none
    var type: DataType,
    var isApplique:Boolean = false,
    var stitch:Int = 0, // Stitch number
) {
    /**
     * Zero counts as a color change; only negative values, such as the default -1, mean there is
     * none.
     */
    val isColorChange: Boolean
        get() = colorChange >= 0
}
