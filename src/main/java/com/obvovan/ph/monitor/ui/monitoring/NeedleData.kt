/*
 * Holds one needle's thread details. num defaults to 1, code to 0, and isApplique to false.
 */
package com.obvovan.ph.monitor.ui.monitoring

data class NeedleData(
        val num: Int = 1,
        val colorName: String,
        val color: Int,
        val code: Int = 0,
        val brand: String,
        val isApplique: Boolean = false
)
