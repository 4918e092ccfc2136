/*
 * Plants two photos in Trip on a local FTP server, selects DSC_0001.jpg in the remote browser,
 * chooses Delete selected and answers Yes. It waits for that file to vanish from the server's disk
 * and checks that the other one survived. It then waits until the browser lists only DSC_0002.jpg.
 */
package com.elsavo.photosync.ftp

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts.answerAlert
import com.elsavo.photosync.ftp.FtpHosts.remotePhotos
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** C12: a photo selected in the remote browser and deleted on the FTP server, against Apache MINA FtpServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpRemoteDeleteTest {

    @Test
    fun deleteASelectedRemotePhoto() {
        val server = FtpHosts.startFtp("c12")
        // The returned files are checked on disk directly, apart from what the browser shows.
        val (first, second) = remotePhotos(File(server.root, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg")
        try {
            com.elsavo.photosync.Screens.online()
            val browser = FtpHosts.browse(FtpHosts.start().get(), server.port)
            FtpHosts.openRemoteFolder(browser, "Trip", 2)
            // a tap selects the photo; a long press on the footer's title opens the selection menu
            FtpHosts.touchRemoteFile(browser, "DSC_0001.jpg")
            println("selected: ${texts(browser)}")
            FtpHosts.openSelectionMenu(browser)
            com.elsavo.photosync.mainscreen.MainScreenSteps.tapMenu("Delete selected")
            val alert = answerAlert(browser, "Yes")
            println("asked: ${alert.extras?.getString("tmessage")}")
            // Waiting on the disk file, not the UI, shows the delete reached the server.
            HostDevice.settle(15_000) { !first.exists() }
            assertFalse("DSC_0001.jpg is gone on the server", first.exists())
            assertTrue(second.exists())
            // The listing can lag behind the disk, so it is awaited separately before the equality
            // check.
            FtpHosts.waitFor(browser) { FtpHosts.remoteListed(browser) == listOf("DSC_0002.jpg") }
            println("remote Trip after delete: ${texts(browser)}")
            assertEquals(listOf("DSC_0002.jpg"), FtpHosts.remoteListed(browser))
        } finally {
            server.stop()
        }
    }
}
