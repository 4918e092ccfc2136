package com.elsavo.photosync.webdav

import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * C11 for WebDAV: two of three photos of the WebDAV folder (apache2 mod_dav, ApacheDav) selected in the remote browser
 * and cross-transferred to the destination folder of an FTP target (Apache MINA FtpServer, FtpHosts).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebDavCrossTransferTest {
    private val server = ApacheDav("cross").start()
    private val ftp = FtpHosts.startFtp("c11dav")

    @After fun stop() { server.stop(); ftp.stop(); HostDevice.failOnUncaught() }

    @Test
    fun c11_crossTransferTwoSelectedPhotosToTheFtpServer() {
        File(ftp.root, "Inbox").mkdirs()
        val remote = FtpHosts.remotePhotos(File(server.files, "Trip").apply { mkdirs(); setWritable(true, false) },
            "DSC_0001.jpg", "DSC_0002.jpg", "DSC_0003.jpg")
        Screens.online()
        val main = WebDavBrowseTest.startApp(linkedMapOf("Camera" to 1))
        WebDavUser.newAccount(main, server).pause().stop().destroy()
        // the second target: an FTP configuration whose destination folder is Inbox
        FtpHosts.newAccountInto(main, ftp.port, "Inbox")
        // cross transfer is a Premium feature: the download menu then offers the other targets
        BillingHost.own(BillingHost.NAS, BillingHost.PREMIUM)

        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "Receive")
        MainScreenSteps.tap(menu, "WebDAV")
        val browser = FtpHosts.follow(main, 10_000)!!.get()
        FtpHosts.openRemoteFolder(browser, "Trip", 3)
        for (name in listOf("DSC_0001.jpg", "DSC_0002.jpg")) {
            FtpHosts.touchRemoteFile(browser, name)
            // the tap counts once the double-tap time has passed
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        }
        assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "3 items · 2 selected · 3 new"))
        browser.findViewById<View>(R.id.import_button).performClick()
        answerForResult(browser) { options ->
            MainScreenSteps.tap(options, "Selected photos and videos")
            println("download to: ${texts(options)}")
            MainScreenSteps.tap(options, "FTP")
        }
        FtpHosts.startDownloadScreen(browser)
        val inbox = File(ftp.root, "Inbox")
        HostDevice.settle(30_000) { inbox.walk().count { it.name.startsWith("DSC_") && it.length() > 0 } == 2 }
        HostDevice.settle(2_000)
        println("ftp Inbox: ${inbox.walk().toList()}; requests: ${server.requests()}")
        val sent = inbox.walk().filter { it.isFile }.associateBy { it.name }
        assertEquals(setOf("DSC_0001.jpg", "DSC_0002.jpg"), sent.keys)
        for (i in 0..1) assertArrayEquals(remote[i].readBytes(), sent.getValue(remote[i].name).readBytes())
    }
}
