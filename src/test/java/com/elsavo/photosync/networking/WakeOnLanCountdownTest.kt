package com.elsavo.photosync.networking

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.activities.HUDSending
import com.elsavo.photosync.ftp.FtpHosts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * E4: the send screen shows the Wake-on-LAN countdown of the Expert settings' delay (30 s here); its Cancel ends the
 * wait, and the FTP send starts at once instead of after the rest of the countdown. The packet itself goes to the
 * loopback network as in WakeOnLanTest (no listener here).
 */
@RunWith(RobolectricTestRunner::class)
// a screen tall enough for the whole Expert settings list (see SftpKeyPairTest)
@Config(qualifiers = "w411dp-h2000dp")
class WakeOnLanCountdownTest {

    @Test
    fun theCountdownShowsAndItsCancelStartsTheSendAtOnce() {
        WakeOnLanTest.loopbackWifi()
        val server = FtpHosts.startFtp("wol-countdown")
        try {
            val main = WakeOnLanTest.wolAccount(server.port, "30000")
            // as FtpHosts.selectTopFolder, keeping the send screen
            val menu = FtpHosts.sendNew(main.get())
            FtpHosts.follow(main.get(), 10_000) ?: FtpHosts.follow(menu, 5_000)
            FtpHosts.answerForResult(main.get()) { (it as FolderBrowserActivity).commandButton!!.performClick() }
            val hud = FtpHosts.follow(main.get(), 5_000)!!.get() as HUDSending
            println("send screen: ${FtpHosts.texts(hud)}")
            // the message and the seconds left of the 30 s (the screen's clock has run a little)
            val left = FtpHosts.texts(hud).firstNotNullOfOrNull { Regex("(\\d+) s").matchEntire(it)?.groupValues?.get(1)?.toInt() }
            assertTrue(FtpHosts.texts(hud).toString(), hud.getString(R.string.send_wol_package) in FtpHosts.texts(hud) && left in 20..30)
            val before = server.commands.size
            HostDevice.settle(2_000)
            assertEquals("no FTP command during the countdown: ${server.commands}", before, server.commands.size)
            // the countdown's own Cancel (the send screen has a second Cancel that ends the send)
            val tapped = System.currentTimeMillis()
            FtpHosts.touch(hud, hud.findViewById(R.id.btn_cancel_wol))
            HostDevice.settle(20_000) { server.root.walk().count { it.name.startsWith("IMG_") } >= 2 }
            assertTrue(server.root.walk().map { it.name }.toList().containsAll(listOf("IMG_0001.jpg", "IMG_0002.jpg")))
            val first = synchronized(server.commands) { server.times[before] - tapped }
            println("first FTP command ${server.commands[before]} came $first ms after Cancel")
            assertTrue("the send started $first ms after Cancel, not after the 30 s countdown", first < 10_000)
        } finally {
            server.stop()
        }
    }
}
