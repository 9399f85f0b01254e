/*
 * Starts machines A and B, runs one discovery aimed at the broadcast address and at machine A's
 * own address, and checks that each machine comes back exactly once with its IP address, model
 * name and MAC address. Sorting by MAC address fixes the order the assertions expect, and both
 * machines are closed in finally even when an assertion fails.
 */
package com.obvovan.ph.network

import com.obvovan.ph.monitor.MACHINE_A
import com.obvovan.ph.monitor.MACHINE_B
import com.obvovan.ph.monitor.startMachine
import com.obvovan.ph.network.data.convertDescriptorToParameter
import com.obvovan.ph.network.discovery.sewing.SewingNetworkConnectorDiscovery
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @Test fun broadcastFindsEveryMachineOnce() {
        val machines = listOf(startMachine("machine-a.json", MACHINE_A), startMachine("machine-b.json", MACHINE_B))
        try {
            val discovery = SewingNetworkConnectorDiscovery(RuntimeEnvironment.getApplication(), listOf("255.255.255.255", MACHINE_A))
            val found = discovery.discover().map { it.convertDescriptorToParameter() }.sortedBy { it.macAddress }
            assertEquals(listOf(MACHINE_A, MACHINE_B), found.map { it.ipAddress })
            assertEquals(listOf("Demo PR-6", "Demo Home-1"), found.map { it.modelName })
            assertEquals("02:00:00:00:0b:01", found[1].macAddress)
        } finally {
            machines.forEach { it.close() }
        }
    }
}
