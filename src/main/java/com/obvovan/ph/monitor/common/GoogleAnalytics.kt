/*
 * Defines string constants in two sets: CUSTOM_ ones, whose values are mostly the constant name in
 * lower case without the _KEY suffix, and PARAMETER_ ones, most of which pair with a CUSTOM_
 * constant on the same subject, such as link mode, hoop type or total colors. Because they are
 * const val, their values are inlined into the code that uses them, so a changed value takes
 * effect there only after that code is recompiled.
 */
package com.obvovan.ph.monitor.common

const val CUSTOM_CONNECTMACHINE_KEY = "custom_connectmachine"
const val CUSTOM_CONNECTMACHINE_FAILURE_KEY = "custom_connectmachine_failure"
const val CUSTOM_CONNECTMACHINE_SUCCESS_KEY = "custom_connectmachine_success"
const val CUSTOM_TASKLIST_TIME_KEY = "custom_tasklist_time"
const val CUSTOM_CONNECTMACHINE_TOTALSTITCHES_KEY = "custom_connectmachine_totalstitches"
const val CUSTOM_CONNECTMACHINE_LINKMODE = "custom_connectmachine_linkmode"
const val CUSTOM_CONNECTMACHINE_HOOPTYPE = "custom_connectmachine_hooptype"
const val CUSTOM_CONNECTMACHINE_FIRMVER = "custom_connectmachine_firmver"
const val CUSTOM_CONNECTMACHINE_TOTALCOLORS = "custom_connectmachine_totalcolors"
/**
 * Notification switches come in ON/OFF pairs per event kind, followed by a general on/off pair.
 */
const val CUSTOM_NOTIFICATION_CHANGETHREAD_ON_KEY = "custom_notification_changethread_on"
const val CUSTOM_NOTIFICATION_CHANGETHREAD_OFF_KEY = "custom_notification_changethread_off"
const val CUSTOM_NOTIFICATION_PAUSE_ON_KEY = "custom_notification_pause_on"
const val CUSTOM_NOTIFICATION_PAUSE_OFF_KEY = "custom_notification_pause_off"
const val CUSTOM_NOTIFICATION_EMBROIDERYFINESH_ON_KEY = "custom_notification_embroideryfinesh_on"
const val CUSTOM_NOTIFICATION_EMBROIDERYFINESH_OFF_KEY = "custom_notification_embroideryfinesh_off"
const val CUSTOM_NOTIFICATION_ERROR_ON_KEY = "custom_notification_error_on"
const val CUSTOM_NOTIFICATION_ERROR_OFF_KEY = "custom_notification_error_off"
const val CUSTOM_NOTIFICATION_ON_KEY = "custom_notification_on"
const val CUSTOM_NOTIFICATION_OFF_KEY = "custom_notification_off"
/**
 * The value spells changethread although the name says CHANGEDTHREAD; any lookup goes by the
 * value.
 */
const val CUSTOM_NOTIFICATION_CHANGEDTHREAD_TIME_KEY = "custom_notification_changethread_time"
const val CUSTOM_MONITORING_TIME_KEY = "custom_monitoring_time"
const val CUSTOM_SUPPORTPAGE_KEY = "custom_supportpage"
/**
 * SEWING_MODEL_TYPE has no CUSTOM_ prefix and its value starts with selectmachine_, unlike its
 * _KEY partner.
 */
const val SEWING_MODEL_TYPE = "selectmachine_model"
const val SEWING_MODEL_TYPE_KEY = "custom_connectmachine_model"
/**
 * Unlike the other PARAMETER_ values, this one starts with str_.
 */
const val PARAMETER_FIND_MACHINE_NUM = "str_findmachine_num"
const val PARAMETER_TASK_LIST_TIME = "tasklist_time_and_model"
const val PARAMETER_CONNECTMACHINE_TOTALSTITCHES = "connectmachine_totalstitches"
const val PARAMETER_CONNECTMACHINE_LINKMODE = "connectmachine_linkmode"
const val PARAMETER_CONNECTMACHINE_HOOPTYPE = "connectmachine_hooptype"
const val PARAMETER_CONNECTMACHINE_FIRMVER = "connectmachine_firmver"
const val PARAMETER_CONNECTMACHINE_TOTALCOLORS = "connectmachine_totalcolors"
/**
 * Each notification value here is the matching CUSTOM_ value with custom_ dropped and _model
 * appended.
 */
const val PARAMETER_NOTIFICATION_ON = "notification_on_model"
const val PARAMETER_NOTIFICATION_OFF = "notification_off_model"
const val PARAMETER_NOTIFICATION_PAUSE_ON  = "notification_pause_on_model"
const val PARAMETER_NOTIFICATION_PAUSE_OFF  = "notification_pause_off_model"
const val PARAMETER_NOTIFICATION_CHANGETHREAD_ON  = "notification_changethread_on_model"
const val PARAMETER_NOTIFICATION_CHANGETHREAD_OFF  = "notification_changethread_off_model"
const val PARAMETER_NOTIFICATION_EMBROIDERYFINESH_ON  = "notification_embroideryfinesh_on_model"
const val PARAMETER_NOTIFICATION_EMBROIDERYFINESH_OFF  = "notification_embroideryfinesh_off_model"
const val PARAMETER_NOTIFICATION_ERROR_ON  = "notification_error_on_model"
const val PARAMETER_NOTIFICATION_ERROR_OFF  = "notification_error_off_model"
/**
 * Time values end in _and_model, like the task list one above.
 */
const val PARAMETER_CHANGE_THREAD_TIME  = "changethread_time_and_model"
const val PARAMETER_MONITORING_TIME = "monitoring_time_and_model"
