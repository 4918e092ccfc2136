package com.elsavo.photosync.ftp

import com.elsavo.photosync.ftp.FtpHosts.remotePhotos
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** C9: the FTP server's folders and photos in the remote browser, against Apache MINA FtpServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpBrowseTest {

    @Test
    fun browseTheServersFoldersAndPhotos() {
        val server = FtpHosts.startFtp("c9")
        remotePhotos(File(server.root, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg")
        File(server.root, "Empty").mkdirs()
        try {
            com.elsavo.photosync.Screens.online()
            val browser = FtpHosts.browse(FtpHosts.start().get(), server)
            FtpHosts.waitForText(browser, "Trip")
            println("remote root: ${texts(browser)}")
            assertTrue(texts(browser).toString(), texts(browser).containsAll(listOf("Trip", "Empty")))
            FtpHosts.openRemoteFolder(browser, "Trip", 2)
            println("remote Trip: ${texts(browser)} ${FtpHosts.remoteListed(browser)}")
            assertTrue(texts(browser).toString(), texts(browser).contains("2 items · 0 selected · 2 new"))
            assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg"), FtpHosts.remoteListed(browser))
        } finally {
            server.stop()
        }
    }
}
