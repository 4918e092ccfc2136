package com.elsavo.photosync.encryption

import android.os.Environment
import com.elsavo.photosync.encryption.EncryptionSteps.sendNew
import com.elsavo.photosync.encryption.EncryptionSteps.sent
import com.elsavo.photosync.encryption.EncryptionSteps.tool
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * J2 with "Encrypt directory names" on (rclone crypt made in the app, FTP target: Apache MINA FtpServer, [FtpHosts]):
 * the folders the app makes for the album get rclone's encrypted names, so Debian's rclone with
 * directory_name_encryption = true lists the whole tree from the server's top folder and reads the photos.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RcloneDirectoryNamesTest {
    @Test
    fun encryptedFolderNamesAreListedByRclone() {
        val server = FtpHosts.startFtp("rclone-dirnames")
        try {
            val (main, settings) = EncryptionSteps.encryptionSettings(server, 2, "rclone compatible")
            val screen = settings.get()
            tap(screen, "Create new encryption configuration")
            type(screen, "Password", "folder-key")
            type(screen, "Repeat", "folder-key")
            // the switch is on by default for a new configuration
            println("rclone settings: ${texts(screen)}")
            tap(screen, "Save")
            tap(screen, "Done")
            settings.pause().stop().destroy()

            sendNew(main, server, 2)
            val folders = server.root.walk().filter { it.isDirectory && it != server.root }.map { it.name }.toList()
            println("on the server: ${sent(server)}")
            assertEquals(2, sent(server).size)
            assertTrue(folders.toString(), folders.isNotEmpty() && folders.all { it.matches(Regex("[0-9a-v]{16,}")) })

            val conf = File(server.root.parentFile, "rclone.conf")
            conf.writeText("[photos]\ntype = crypt\nremote = ${server.root.absolutePath}\nfilename_encryption = standard\n" +
                "directory_name_encryption = true\npassword = ${String(tool("rclone", "obscure", "folder-key")).trim()}\n")
            val listed = String(tool("rclone", "--config", conf.path, "lsf", "-R", "photos:")).lines().filter { it.isNotBlank() }
            println("rclone lsf -R: $listed")
            assertTrue(listed.toString(), listed.any { it.endsWith("Camera/") })
            val photos = listed.filter { !it.endsWith("/") }
            assertEquals(listOf("Camera/IMG_0001.jpg", "Camera/IMG_0002.jpg"), photos.map { it.split('/').takeLast(2).joinToString("/") }.sorted())
            val camera = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
            for (name in photos) {
                assertArrayEquals(name, File(camera, name.substringAfterLast('/')).readBytes(), tool("rclone", "--config", conf.path, "cat", "photos:$name"))
            }
        } finally {
            server.stop()
        }
    }
}
