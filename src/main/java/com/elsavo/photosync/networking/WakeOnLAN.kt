package com.elsavo.photosync.networking

import com.elsavo.photosync.PhotoSyncApp
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Wake-on-LAN: sends the magic packet (6 bytes 0xFF, then the MAC address 16 times) as a UDP
 * broadcast (the Wi-Fi network's broadcast address) to port 9, and once to the host itself.
 */
object WakeOnLAN {
    private const val PORT = 9
    private val MAC_PATTERN = Regex("^([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}$")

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
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.send(DatagramPacket(packet, packet.size, PhotoSyncApp.getBroadcastAddress() ?: InetAddress.getByName("255.255.255.255"), PORT))
                socket.send(DatagramPacket(packet, packet.size, InetAddress.getByName(host), PORT))
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
