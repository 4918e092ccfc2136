package com.elsavo.photosync.networking

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Wake-on-LAN: sends the magic packet (6 bytes 0xFF, then the MAC address 16 times) to UDP port 9,
 * as a broadcast on each local network that holds the host, and once to the host itself.
 */
object WakeOnLAN {
    private const val PORT = 9
    private val MAC_PATTERN = Regex("^([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}$")

    private fun sameNetwork(a: InetAddress, b: InetAddress, prefix: Int): Boolean {
        val x = a.address
        val y = b.address
        if (x.size != y.size) return false
        for (bit in 0 until prefix) {
            val mask = 0x80 ushr (bit % 8)
            if ((x[bit / 8].toInt() and mask) != (y[bit / 8].toInt() and mask)) return false
        }
        return true
    }

    @JvmStatic
    fun validMAC(mac: String?): Boolean {
        return mac != null && MAC_PATTERN.matches(mac.trim())
    }

    @JvmStatic
    fun wakeOnLAN(host: String, mac: String): Boolean {
        if (!validMAC(mac)) {
            return false
        }
        val macBytes = mac.trim().split(':', '-').map { it.toInt(16).toByte() }
        val packet = ByteArray(6 + 16 * macBytes.size)
        for (i in 0 until 6) {
            packet[i] = 0xFF.toByte()
        }
        for (i in 6 until packet.size step macBytes.size) {
            for (j in macBytes.indices) {
                packet[i + j] = macBytes[j]
            }
        }
        return try {
            val target = InetAddress.getByName(host)
            DatagramSocket().use { socket ->
                socket.broadcast = true
                // The broadcast address of each local network that holds the host, then the host.
                for (network in NetworkInterface.getNetworkInterfaces()) {
                    for (address in network.interfaceAddresses) {
                        val broadcast = address.broadcast ?: continue
                        if (sameNetwork(address.address, target, address.networkPrefixLength.toInt())) {
                            socket.send(DatagramPacket(packet, packet.size, broadcast, PORT))
                        }
                    }
                }
                socket.send(DatagramPacket(packet, packet.size, target, PORT))
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
