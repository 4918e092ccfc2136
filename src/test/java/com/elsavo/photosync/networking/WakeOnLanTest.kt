package com.elsavo.photosync.networking

import android.app.Activity
import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.PASSWORD
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * L3: the FTP configuration's MAC address makes the app send the Wake-on-LAN magic packet before the send. The host's
 * Wi-Fi is this machine's loopback network (127.0.0.1/8), so the packet stays on it; the test listens on the
 * Wake-on-LAN port (9) of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WakeOnLanTest {

    @Test
    fun theMagicPacketGoesOutBeforeTheFtpSend() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007F; netmask = 0x000000FF })
        val server = FtpHosts.startFtp("l3")
        val listener = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 9))
        val packets = java.util.Collections.synchronizedList(mutableListOf<ByteArray>())
        Thread { try { while (true) { val p = DatagramPacket(ByteArray(200), 200); listener.receive(p); packets.add(p.data.copyOf(p.length)) } } catch (_: Exception) {} }.start()
        try {
            lateinit var settings: ActivityController<out Activity>
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start(linkedMapOf("Camera" to 2))
            val connection = FtpHosts.newFtpConfiguration(main.get()) { settings = it }
            FtpHosts.type(connection, "MAC address for Wake-on-LAN", "AA-BB-CC-DD-EE-0F")
            FtpHosts.login(connection, server.port, PASSWORD)
            HostDevice.settle(10_000) { connection.isFinishing }
            settings.pause().stop().destroy()
            FtpHosts.selectTopFolder(main.get(), FtpHosts.sendNew(main.get()))
            HostDevice.settle(30_000) { server.root.walk().count { it.name.startsWith("IMG_") } >= 2 }
            val mac = byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0xDD.toByte(), 0xEE.toByte(), 0x0F)
            val magic = ByteArray(6) { 0xFF.toByte() } + (1..16).flatMap { mac.toList() }
            assertTrue("the magic packet reached port 9: ${packets.size} packets", packets.isNotEmpty())
            assertArrayEquals(magic, packets.first())
            assertTrue(server.root.walk().map { it.name }.toList().containsAll(listOf("IMG_0001.jpg", "IMG_0002.jpg")))
        } finally {
            listener.close()
            server.stop()
        }
    }
}
