/*
 * Holds one machine's address, identity and capability versions. convertDescriptorToParameter
 * fills it from discovery, and updateSewingInfo changes it field by field. Updater is an inner
 * class, so each of its setters writes the enclosing parameter. A block passed to updateSewingInfo
 * can set any subset of fields and leaves the rest as they were.
 */
package com.obvovan.ph.network.data

import com.obvovan.ph.network.discovery.NetworkConnectorDescriptor
import com.obvovan.sdk.common.ConnectorDescriptor
import java.io.Serializable

/**
 * What is known of one machine: where it answers and what it is. Stored with Java serialization,
 * so fields are only ever added.
 */
class SewingParameter : Serializable {
    var ipAddress: String = ""
    var macAddress: String = ""
    var modelName: String = ""
    var deviceDesc: String = ""
    var model: Int = 0
    var oem: Int = 0
    var cameraVersion: Int = 0
    var cameraHoopresolution: Int = 0
    var monitorVersion: Int = 0
    var monitorPRVersion: Int = 0
    var isDeleted: Boolean = false

    /**
     * For example, updateSewingInfo { monitorVersion { 2 } } sets only monitorVersion. Each value
     * lambda runs once, when its setter is called.
     */
    fun updateSewingInfo(update: Updater.() -> Unit) = Updater().update()

    inner class Updater {
        fun ipAddress(value: () -> String) { ipAddress = value() }
        fun macAddress(value: () -> String) { macAddress = value() }
        fun modelName(value: () -> String) { modelName = value() }
        fun deviceDescr(value: () -> String) { deviceDesc = value() }
        fun model(value: () -> Int) { model = value() }
        fun oem(value: () -> Int) { oem = value() }
        fun cameraVersion(value: () -> Int) { cameraVersion = value() }
        fun hoopresolution(value: () -> Int) { cameraHoopresolution = value() }
        fun monitorVersion(value: () -> Int) { monitorVersion = value() }
        fun monitorPRVersion(value: () -> Int) { monitorPRVersion = value() }
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}

/**
 * Address, MAC, model name and description as the machine answered discovery.
 */
fun ConnectorDescriptor.convertDescriptorToParameter(): SewingParameter = SewingParameter().also {
    // For a network descriptor, its own ipAddress is used. If that is null, or the descriptor is
    // another kind, the IpAddress query value is tried, then an empty string.
    it.ipAddress = (this as? NetworkConnectorDescriptor)?.ipAddress
        ?: getStringValue(ConnectorDescriptor.DeviceQueryKey.IpAddress) ?: ""
    // Missing values become empty strings, matching the field defaults. The version fields stay 0,
    // so Sewing.isAvailableDevice is false for a parameter built only from discovery.
    it.macAddress = getStringValue(ConnectorDescriptor.DeviceQueryKey.BrpsVerifyPhysAddress) ?: ""
    it.modelName = getStringValue(ConnectorDescriptor.DeviceQueryKey.ModelName) ?: ""
    it.deviceDesc = getStringValue(ConnectorDescriptor.DeviceQueryKey.DeviceDescription) ?: ""
}
