/*
 * Checks browsing a local SFTP server's folders in the remote browser. A root holding a Trip
 * folder with two photos and an empty Empty folder is built under a per-test base directory. The
 * server is started with its host key and authorized keys files in that same base, and the opened
 * browser is checked for both folders.
 */
package com.elsavo.photosync.ftp

import com.elsavo.photosync.ftp.FtpHosts.remotePhotos
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** C9 over SFTP: the server's folders and photos in the remote browser, against Apache MINA SSHD. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SftpBrowseTest {

    @Test
    fun browseTheServersFoldersAndPhotos() {
        val base = FtpHosts.base("sftp-c9")
        val root = File(base, "root").apply { mkdirs() }
        remotePhotos(File(root, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg")
        // An empty folder next to Trip, for `assertTripAndEmpty` to find as well.
        File(root, "Empty").mkdirs()
        val server = FtpHosts.startSftp(root, File(base, "hostkey"), File(base, "authorized_keys"))
        try {
            com.elsavo.photosync.Screens.online()
            val browser = FtpHosts.browse(FtpHosts.start().get(), server.port, sftp = true)
            FtpHosts.assertTripAndEmpty(browser)
        } finally {
            server.stop()
        }
    }
}
