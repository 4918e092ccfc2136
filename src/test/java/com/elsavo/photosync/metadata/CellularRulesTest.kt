package com.elsavo.photosync.metadata

import android.net.NetworkCapabilities
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.HUDAlertListDialog
import com.elsavo.photosync.encryption.EncryptionSteps
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.webdav.WebDavUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import javax.imageio.ImageIO

/**
 * C2 cellular rules (ServiceSettingsCellularFragment, ServiceSettingsCellularPhotoQualityFragment) on the FTP target
 * (Apache MINA FtpServer, [FtpHosts]; a Computer is searched for on Wi-Fi only): the system reports a cellular network
 * with internet to the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
// native graphics: views get their own drawing ids, which the settings rows' tap throttle keys on
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CellularRulesTest {
    private val server = FtpHosts.startFtp("cellular")

    @After
    fun stop() = server.stop()

    @Test
    fun onCellularPhotosGoAtTheCellularQualityAndVideosSwitchedOffStayOnTheDevice() {
        RuleSteps.photo("Trip", "IMG_0001.jpg", 1600, 1200)
        RuleSteps.photo("Trip", "IMG_0002.jpg", 900, 1800)
        MainScreenSteps.addFile("Trip", "VID_0003.mp4", "video/mp4")
        val main = FtpHosts.start(emptyMap()).get()
        HostDevice.setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)

        // FTP > Cellular: Photo quality Medium ("1280 × 1280 pixels"), Transfer videos off
        val settings = EncryptionSteps.ftpSettings(main, server)
        WebDavUser.tap(settings.get(), "Cellular")
        WebDavUser.tap(settings.get(), "Photo quality")
        WebDavUser.find(settings.get(), "1280 × 1280 pixels")
        WebDavUser.tap(settings.get(), "Medium")
        RuleSteps.back(settings.get())
        WebDavUser.toggle(settings.get(), "Transfer videos")
        settings.pause().stop().destroy()

        // Send > New photos and videos > FTP, into the server's top folder
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "New photos and videos (3)")
        MainScreenSteps.tap(menu, "FTP")
        FtpHosts.selectTopFolder(main, menu)
        HostDevice.settle(30_000) { EncryptionSteps.sent(server).count { !it.name.startsWith(".") } >= 2 }
        HostDevice.settle(5_000)

        val sent = EncryptionSteps.sent(server)
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), sent.map { it.name })
        assertEquals(listOf(1280 to 960, 640 to 1280), sent.map { ImageIO.read(it).let { img -> img.width to img.height } })
        // the skipped-media list at the end names why the video stayed
        val list = MainScreenSteps.started(main, HUDAlertListDialog::class.java).get()
        val reasons = HostDevice.visibleTexts(list.findViewById(R.id.alertlist)).map { it.second }
        assertTrue(reasons.toString(), reasons.contains(list.getString(R.string.error_video_transfer_disabled_cell)))
        assertEquals("1 file could not be transferred to ${FtpHosts.stored().configurationIdentifier}:", list.intent.getStringExtra("tmessage"))
    }
}
