/*
 * Seeds the server's root with a Trip folder holding two small JPEGs and a folder Empty with no
 * files. It then opens the remote browser through Receive > FTP on a new account and checks that
 * both folders are listed and that Trip shows its two photos.
 */
package com.elsavo.photosync.ftp

import com.elsavo.photosync.ftp.FtpHosts.remotePhotos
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
            val browser = FtpHosts.browse(FtpHosts.start().get(), server.port)
            FtpHosts.assertTripAndEmpty(browser)
        } finally {
            server.stop()
        }
    }
}
