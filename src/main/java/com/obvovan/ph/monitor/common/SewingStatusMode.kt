/*
 * Lists the display modes a machine status can map to, each tied to a string resource for its
 * label; several modes share one label, such as both pause modes. The derived flags group modes
 * for callers.
 */
package com.obvovan.ph.monitor.common

import android.support.annotation.StringRes

import com.obvovan.ph.monitor.R

enum class SewingStatusMode(@StringRes val resId: Int) {
    WAITING(R.string.id_str_monitoring_connected),
    READY_XP_EMB(R.string.id_str_monitoring_waiting),
    READY_PR(R.string.id_str_monitoring_waiting),
    MONITORING_EMB(R.string.id_str_monitoring_embroidering),
    MONITORING_EMB_ERROR(R.string.id_str_monitoring_error),
    WAITING_FOR_THREAD(R.string.id_str_monitoring_waiting_for_thread),
    FINISHED(R.string.id_str_monitoring_finished),
    THREAD_ERROR(R.string.id_str_monitoring_thread_error),
    SETTING_PAGE(R.string.id_str_monitoring_settingscreen),
    OTHER_ERROR(R.string.id_str_monitoring_error),
    MONITORING_PAUSE(R.string.id_str_monitoring_paused),
    MONITORING_STOP(R.string.id_str_monitoring_paused),
    MONITORING_READY(R.string.id_str_monitoring_waiting),
    THREAD_BROKEN_ERROR(R.string.id_str_message_from_machine3);

    /**
     * SETTING_PAGE counts as waiting here too.
     */
    val isShowWaiting get() = WAITING == this || SETTING_PAGE == this
    val isShowReady get() = READY_PR == this || READY_XP_EMB == this
    /**
     * True only for READY_PR, READY_XP_EMB and MONITORING_PAUSE, so MONITORING_STOP gives false.
     */
    val isStopStatus get() = READY_PR == this || READY_XP_EMB == this || MONITORING_PAUSE == this
    val isFinished get() = FINISHED == this
}
