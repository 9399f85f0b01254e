/*
 * Translates numeric machine status codes into SewingStatusMode values and holds a
 * brand-number-to-name table and two string constants. The extension and the plain function use
 * the same code table, so a change to one must be made in both; any code not listed, such as 0 or
 * 20, falls through to WAITING.
 */
package com.obvovan.ph.monitor.common

import com.obvovan.ph.network.data.status.SewingStatus

/**
 * Brand numbers skip some values, so a lookup for 1 or 9 returns null.
 */
val BrandStringMap = mapOf(2  to "Guetermann" ,3  to "Isacord",
    4  to "Madeira Poly",5 to "Madeira Rayon" ,6 to "R-A Poly" ,
    7  to "R-A Rayon" ,8 to "Sulky" , 12 to  "Country",
    13 to "Embroidery",16 to "Pacesetter Pro",17 to "Polyfast",
    18 to "Iris",19 to "Floriani",20 to "KING STAR")

fun SewingStatus.getStatusMode(): SewingStatusMode {
    return  when (status) {
        10, 11 -> SewingStatusMode.READY_XP_EMB
        12 -> SewingStatusMode.READY_PR
        30 -> SewingStatusMode.MONITORING_EMB
        40 -> SewingStatusMode.WAITING_FOR_THREAD
        41 -> SewingStatusMode.MONITORING_PAUSE
        42 -> SewingStatusMode.MONITORING_STOP
        50 -> SewingStatusMode.FINISHED
        // Both 60 and 61 give THREAD_ERROR.
        60, 61 -> SewingStatusMode.THREAD_ERROR
        98 -> SewingStatusMode.SETTING_PAGE
        70, 63, 99 -> SewingStatusMode.OTHER_ERROR
        62 -> SewingStatusMode.THREAD_BROKEN_ERROR
        else -> SewingStatusMode.WAITING
    }
}

const val SHOULD_SHOW_TUTORIAL_GUIDANCE =  "should.show.tutorial.guidance"
/**
 * Example: 62 gives THREAD_BROKEN_ERROR, while 63 gives OTHER_ERROR.
 */
fun getStatusModeWithStatus (status:Int): SewingStatusMode {
    return when (status) {
        10, 11 -> SewingStatusMode.READY_XP_EMB
        12 -> SewingStatusMode.READY_PR
        30 -> SewingStatusMode.MONITORING_EMB
        40 -> SewingStatusMode.WAITING_FOR_THREAD
        41 -> SewingStatusMode.MONITORING_PAUSE
        42 -> SewingStatusMode.MONITORING_STOP
        50 -> SewingStatusMode.FINISHED
        60, 61 -> SewingStatusMode.THREAD_ERROR
        98 -> SewingStatusMode.SETTING_PAGE
        70, 63, 99 -> SewingStatusMode.OTHER_ERROR
        62 -> SewingStatusMode.THREAD_BROKEN_ERROR
        else -> SewingStatusMode.WAITING
    }
}

const val SHOULD_SEND_INFORMATION = "should.send.information"
