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
 * Wake-on-LAN port (9) of 127.0.0.1. E4: the Wake-on-LAN delay of Expert settings (milliseconds) holds the send back.
 */
@RunWith(RobolectricTestRunner::class)
// a screen tall enough for the whole Expert settings list (see SftpKeyPairTest)
@Config(qualifiers = "w411dp-h2000dp")
class WakeOnLanTest {

    @Test
    fun theMagicPacketGoesOutTheSetDelayBeforeTheFtpSend() {
        loopbackWifi()
        val server = FtpHosts.startFtp("l3")
        val listener = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 9))
        val packets = java.util.Collections.synchronizedList(mutableListOf<ByteArray>())
        var packetTime = 0L
        Thread { try { while (true) { val p = DatagramPacket(ByteArray(200), 200); listener.receive(p)
            if (packets.isEmpty()) packetTime = System.currentTimeMillis(); packets.add(p.data.copyOf(p.length)) } } catch (_: Exception) {} }.start()
        try {
            val main = wolAccount(server.port, "3000")
            FtpHosts.selectTopFolder(main.get(), FtpHosts.sendNew(main.get()))
            HostDevice.settle(30_000) { server.root.walk().count { it.name.startsWith("IMG_") } >= 2 }
            val mac = byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0xDD.toByte(), 0xEE.toByte(), 0x0F)
            val magic = ByteArray(6) { 0xFF.toByte() } + (1..16).flatMap { mac.toList() }
            assertTrue("the magic packet reached port 9: ${packets.size} packets", packets.isNotEmpty())
            assertArrayEquals(magic, packets.first())
            assertTrue(server.root.walk().map { it.name }.toList().containsAll(listOf("IMG_0001.jpg", "IMG_0002.jpg")))
            // the send's connection: its first command comes about the delay after the packet (the wait starts as the
            // packet's own thread starts, so the packet may leave a little after the wait began; without the delay
            // the send follows the packet within a few hundred ms)
            val after = synchronized(server.commands) { server.commands.zip(server.times).filter { it.second >= packetTime } }
            println("after the packet (ms): ${after.map { "${it.first} +${it.second - packetTime}" }}")
            assertTrue("the first FTP command ${after.first().first} came ${after.first().second - packetTime} ms after the packet",
                after.first().second - packetTime >= 2_500)
        } finally {
            listener.close()
            server.stop()
        }
    }

    companion object {
        /** The host's Wi-Fi is this machine's loopback network (127.0.0.1/8). */
        fun loopbackWifi() {
            val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
            shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007F; netmask = 0x000000FF })
        }

        /**
         * The app started with two photos in Camera; Settings > Expert settings: the Wake-on-LAN delay [delay]
         * (milliseconds), Navigate up; then an FTP account for the server on [port] with a MAC address, logged in.
         */
        fun wolAccount(port: Int, delay: String): ActivityController<out Activity> {
            lateinit var settings: ActivityController<out Activity>
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start(linkedMapOf("Camera" to 2))
            val open = FtpHosts.openSettings(main.get())
            FtpHosts.tap(open.get(), "Expert settings")
            FtpHosts.type(open.get(), "Wake-on-LAN delay", delay)
            FtpHosts.tap(open.get(), "Navigate up")
            println("stored delay: ${com.elsavo.photosync.settings.PhotoSyncPrefs.getWoLDelay()}")
            val connection = FtpHosts.newFtpConfiguration(main.get(), open) { settings = it }
            FtpHosts.type(connection, "MAC address for Wake-on-LAN", "AA-BB-CC-DD-EE-0F")
            FtpHosts.login(connection, port, PASSWORD)
            HostDevice.settle(10_000) { connection.isFinishing }
            settings.pause().stop().destroy()
            return main
        }
    }
}
