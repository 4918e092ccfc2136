/*
 * Starts a Samba share holding three photos and an FTP server with an Inbox folder, and configures
 * both in the app. It then selects two photos in the SMB remote browser and sends them to the FTP
 * target. The test waits until two files arrive and compares them byte for byte with the share's
 * originals.
 */
package com.elsavo.photosync.smb

import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.smb.SmbDownloadTest.Companion.openShare
import com.elsavo.photosync.ftp.FtpHosts.startDownloadScreen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * C11 for SMB: two of three photos of the share (Samba's smbd) selected in the remote browser and cross-transferred
 * to the destination folder of an FTP target (Apache MINA FtpServer) through HUDCrossTransfer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SmbCrossTransferTest {

    @org.junit.After
    fun noUncaught() = HostDevice.failOnUncaught()

    @Test
    fun crossTransferTwoSelectedPhotosToTheFtpServer() {
        val ftp = FtpHosts.startFtp("c11")
        // Created before the FTP configuration names Inbox as its destination folder.
        File(ftp.root, "Inbox").mkdirs()
        // The FTP server is stopped in finally even when setup or an assertion fails; use closes
        // the Samba server first.
        try {
            SambaServer("c11").use { server ->
                val remote = FtpHosts.remotePhotos(File(server.photos, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg", "DSC_0003.jpg")
                val (main, smbSettings) = SmbSetup.startWithConfiguration(server)
                // Only the main screen stays alive; the settings screen left by the SMB setup is
                // destroyed.
                smbSettings.pause().stop().destroy()
                // the second target: an FTP configuration whose destination folder is Inbox
                FtpHosts.newAccountInto(main.get(), ftp.port, "Inbox")
                // cross transfer is a Premium feature: the download menu then offers the other targets
                com.elsavo.photosync.BillingHost.own(com.elsavo.photosync.BillingHost.NAS, com.elsavo.photosync.BillingHost.PREMIUM)

                val browser = openShare(main.get())
                SmbSetup.tapItem(browser, "Trip")
                // The counter confirms the folder listing before any tile is tapped.
                assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "3 items · 0 selected · 3 new", 20_000))
                SmbSetup.tapRemoteFile(browser, "DSC_0001.jpg")
                SmbSetup.tapRemoteFile(browser, "DSC_0002.jpg")
                browser.findViewById<View>(R.id.import_button).performClick()
                answerForResult(browser) { menu ->
                    MainScreenSteps.tap(menu, "Selected photos and videos")
                    println("download to: ${texts(menu)}")
                    MainScreenSteps.tap(menu, "FTP")
                }
                startDownloadScreen(browser)
                val inbox = File(ftp.root, "Inbox")
                // walk also counts files in subfolders; the wait ends once two DSC_ files exist,
                // or after 30 seconds.
                HostDevice.settle(30_000) { inbox.walk().count { it.name.startsWith("DSC_") } == 2 }
                println("ftp Inbox: ${inbox.walk().toList()}")
                val sent = inbox.walk().filter { it.isFile }.associateBy { it.name }
                assertEquals(setOf("DSC_0001.jpg", "DSC_0002.jpg"), sent.keys)
                // Files are matched by name, so the byte check does not depend on the order walk
                // returned them in.
                for (i in 0..1) assertArrayEquals(remote[i].readBytes(), sent.getValue(remote[i].name).readBytes())
            }
        } finally {
            ftp.stop()
        }
    }
}
