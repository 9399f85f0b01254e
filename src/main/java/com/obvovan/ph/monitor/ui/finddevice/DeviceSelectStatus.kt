/*
 * Lists the states of the device search and selection flow.
 */
package com.obvovan.ph.monitor.ui.finddevice

enum class DeviceSelectStatus {
    SEARCHING_DEVICE,
    SHOW_DEVICE_LIST,
    DEVICE_NOT_FOUND,
    TO_MONITORING,
    SHOW_GUIDANCE_CONNECTION
}
