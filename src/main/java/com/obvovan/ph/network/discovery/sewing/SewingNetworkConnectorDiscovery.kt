/*
 * Sends one UDP query to each target address from a fresh socket, then listens on that same socket
 * until a deadline and turns each JSON answer into a NetworkConnectorDescriptor. startDiscover
 * runs this on its own thread for ten seconds and passes each new machine to the listener.
 * discover runs it on the caller's thread for two seconds and returns the collected list. Both add
 * to one map keyed by MAC, so results build up across searches until clearDiscover empties it.
 * stopDiscover closes the socket of the latest search, which ends its listen loop at once.
 */
package com.obvovan.ph.network.discovery.sewing

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.obvovan.ph.network.discovery.NetworkConnectorDescriptor
import com.obvovan.sdk.common.ConnectorDescriptor
import com.obvovan.sdk.common.ConnectorDescriptor.DeviceQueryKey
import com.obvovan.sdk.common.ConnectorManager
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * Finds machines by asking each address over UDP; every machine that answers is reported once,
 * keyed by its MAC address. The limited broadcast address can be pointed elsewhere (a comma
 * separated list) with the system property [BROADCAST_PROPERTY].
 */
class SewingNetworkConnectorDiscovery(private val context: Context, private val addresses: List<String>) {

    /**
     * Insertion order is kept, so discover lists machines in the order they first answered. A
     * repeat answer replaces the stored descriptor but keeps its place.
     */
    private val found = LinkedHashMap<String, NetworkConnectorDescriptor>()
    /**
     * Volatile because stopDiscover runs on a thread other than the one inside search. It holds
     * only the socket of the latest search.
     */
    @Volatile private var socket: DatagramSocket? = null

    /** Reports each machine as it answers, on a background thread, until stopped or timed out. */
    fun startDiscover(listener: ConnectorManager.OnDiscoverConnectorListener) {
        thread(name = "SewingDiscovery") { search(listener, LISTEN_MS) }
    }

    /** Blocks while machines answer and returns those found. */
    fun discover(): List<ConnectorDescriptor> {
        search(null, DISCOVER_MS)
        // The copy is taken under the lock, so a background search adding at the same moment
        // cannot disturb it. It can include machines from earlier searches.
        return synchronized(found) { found.values.toList() }
    }

    fun stopDiscover() {
        socket?.close()
    }

    fun clearDiscover() {
        synchronized(found) { found.clear() }
    }

    /**
     * With addresses A and the limited broadcast address, and the property set to "B, C", the
     * targets are A, B and C. A blank or unset property keeps the broadcast address, and distinct
     * drops repeats.
     */
    private fun targets(): List<String> = addresses.flatMap { address ->
        val redirect = System.getProperty(BROADCAST_PROPERTY)
        if (address == BROADCAST_ADDRESS && !redirect.isNullOrBlank()) redirect.split(',').map { it.trim() } else listOf(address)
    }.distinct()

    private fun search(listener: ConnectorManager.OnDiscoverConnectorListener?, durationMs: Long) {
        // Broadcast is enabled so the query may go to broadcast targets. The 200 ms receive
        // timeout lets the loop recheck its deadline and closed state while no answer comes.
        val searchSocket = DatagramSocket().apply { broadcast = true; soTimeout = RECEIVE_TIMEOUT_MS }
        socket = searchSocket
        try {
            val query = QUERY.toByteArray()
            for (address in targets()) {
                try {
                    searchSocket.send(DatagramPacket(query, query.size, InetAddress.getByName(address), DISCOVERY_PORT))
                } catch (e: IOException) {
                    // An address that cannot be reached has no machine to report.
                }
            }
            // The deadline counts from after the sends. The loop can overrun it by up to one
            // receive timeout, so on a silent network discover returns after about ten 200 ms
            // timeouts.
            val end = System.currentTimeMillis() + durationMs
            val buffer = ByteArray(2048)
            while (!searchSocket.isClosed && System.currentTimeMillis() < end) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    searchSocket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    continue
                } catch (e: IOException) {
                    // Any other IOException ends the search, including the one that receive throws
                    // once stopDiscover closes the socket.
                    break
                }
                // Answers that do not parse, or carry no mac, are dropped. isNew is true only for
                // a MAC not yet in found, so a machine that answers twice, or on two targets,
                // reaches the listener once.
                val descriptor = toDescriptor(packet) ?: continue
                val mac = descriptor.getStringValue(DeviceQueryKey.BrpsVerifyPhysAddress) ?: continue
                val isNew = synchronized(found) { found.put(mac, descriptor) == null }
                if (isNew) listener?.onDiscover(descriptor)
            }
        } finally {
            // The socket is closed in every case, even when stopDiscover has already closed it.
            searchSocket.close()
        }
    }

    private fun toDescriptor(packet: DatagramPacket): NetworkConnectorDescriptor? {
        // An empty or malformed answer gives null here, and the packet is skipped.
        val answer: Map<String, String> = try {
            @Suppress("UNCHECKED_CAST")
            Gson().fromJson(String(packet.data, 0, packet.length, Charsets.UTF_8), Map::class.java) as? Map<String, String>
        } catch (e: JsonParseException) {
            null
        } ?: return null
        val values = HashMap<DeviceQueryKey, String>()
        answer["mac"]?.let { values[DeviceQueryKey.BrpsVerifyPhysAddress] = it }
        answer["modelName"]?.let { values[DeviceQueryKey.ModelName] = it }
        answer["deviceDesc"]?.let { values[DeviceQueryKey.DeviceDescription] = it }
        // packet.address is the sender, so IpAddress is where the answer came from, not the target
        // the query went to, such as the broadcast address.
        return NetworkConnectorDescriptor(packet.address.hostAddress, values)
    }

    companion object {
        const val DISCOVERY_PORT = 54921
        const val QUERY = "SEWING_DISCOVER"
        const val BROADCAST_PROPERTY = "sewing.discovery.broadcast"
        private const val BROADCAST_ADDRESS = "255.255.255.255"
        private const val LISTEN_MS = 10000L
        private const val DISCOVER_MS = 2000L
        private const val RECEIVE_TIMEOUT_MS = 200
    }
}
