/*
 * Stand-in for the machine maker's SDK (not served): the descriptor of a machine found on the
 * network, holding what it answered under query keys.
 */
package com.obvovan.sdk.common

open class ConnectorDescriptor(private val values: Map<DeviceQueryKey, String> = emptyMap()) {
    enum class DeviceQueryKey { IpAddress, BrpsVerifyPhysAddress, ModelName, DeviceDescription }

    fun getStringValue(key: DeviceQueryKey): String? = values[key]
}

class ConnectorManager {
    fun interface OnDiscoverConnectorListener {
        fun onDiscover(descriptor: ConnectorDescriptor?)
    }
}
