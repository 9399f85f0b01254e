package com.obvovan.ph.network.discovery

import com.obvovan.sdk.common.ConnectorDescriptor

/** A machine at a network address, with what it answered to discovery. */
class NetworkConnectorDescriptor(val ipAddress: String, values: Map<DeviceQueryKey, String> = emptyMap()) :
    ConnectorDescriptor(values + (DeviceQueryKey.IpAddress to ipAddress))
