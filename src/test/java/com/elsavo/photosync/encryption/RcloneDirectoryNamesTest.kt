package com.elsavo.photosync.encryption

import android.app.Activity
import android.os.Environment
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.UserSteps
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.encryption.EncryptionSteps.sendNew
import com.elsavo.photosync.encryption.EncryptionSteps.sent
import com.elsavo.photosync.encryption.EncryptionSteps.tool
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.webdav.WebDavUser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * J2 with "Encrypt directory names" on (rclone crypt made in the app, FTP target: Apache MINA FtpServer, [FtpHosts]):
 * the folders the app makes for the album get rclone's encrypted (or, with file names "Obfuscate", obfuscated) names,
 * so Debian's rclone with directory_name_encryption = true lists the whole tree from the server's top folder and
 * reads the photos.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RcloneDirectoryNamesTest {
    @Test
    fun encryptedFolderNamesAreListedByRclone() {
        sendAndList("rclone-dirnames", null, "standard", Regex("[0-9a-v]{16,}"))
    }

    companion object {
    /**
     * A new rclone configuration (file names [choice] where not the default, directory names on) for an FTP server,
     * two photos sent; the folders on the server match [folderName], and rclone with filename_encryption = [mode]
     * lists robolectric/Camera/IMG_0001.jpg and IMG_0002.jpg and reads their bytes; then [then] with the main screen.
     */
    fun sendAndList(serverName: String, choice: String?, mode: String, folderName: Regex, then: (Activity) -> Unit = {}) {
        val server = FtpHosts.startFtp(serverName)
        try {
            val (main, settings) = EncryptionSteps.encryptionSettings(server, 2, "rclone compatible")
            val screen = settings.get()
            tap(screen, "Create new encryption configuration")
            type(screen, "Password", "folder-key")
            type(screen, "Repeat", "folder-key")
            if (choice != null) {
                tap(screen, "Encrypt file names")
                val dialog = ShadowDialog.getLatestDialog()
                val item = UserSteps.viewWithText(dialog.window!!.decorView, choice)
                assertNotNull("'$choice' in the dialog", item)
                FtpHosts.touch(screen, item!!)
                HostDevice.settle(10_000) { !dialog.isShowing }
            }
            // the switch is on by default for a new configuration
            println("rclone settings: ${texts(screen)}")
            assertTrue(texts(screen).toString(), texts(screen).contains("Encrypt directory names"))
            tap(screen, "Save")
            tap(screen, "Done")
            settings.pause().stop().destroy()

            sendNew(main, server, 2)
            val folders = server.root.walk().filter { it.isDirectory && it != server.root }.map { it.name }.toList()
            println("on the server: ${sent(server)}")
            assertEquals(2, sent(server).size)
            assertTrue(folders.toString(), folders.isNotEmpty() && folders.all { it.matches(folderName) && it != "Camera" && !it.endsWith(".Camera") })

            val conf = File(server.root.parentFile, "rclone.conf")
            conf.writeText("[photos]\ntype = crypt\nremote = ${server.root.absolutePath}\nfilename_encryption = $mode\n" +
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
            then(main)
        } finally {
            server.stop()
        }
    }
    }
}

/** The same with file names "Obfuscate" (its own class: one app start a JVM): rclone obfuscates the folders' names too. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RcloneObfuscatedNamesTest {
    @Test
    fun obfuscatedFolderNamesAreListedByRclone() {
        // rclone's obfuscation: the sum of the name's characters (mod 256), a dot, the name's letters and digits rotated
        RcloneDirectoryNamesTest.sendAndList("rclone-obfuscate", "Obfuscate", "obfuscate", Regex("[0-9]{1,3}\\.[A-Za-z]+")) { main ->
            // the app's own browser (Receive > FTP, the biometric prompt passed) shows the folders and photos by their plain names
            main.findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main)!!.get()
            MainScreenSteps.tap(menu, "Receive")
            MainScreenSteps.tap(menu, "\uF023 FTP")
            HostDevice.settle(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            val browser = WebDavUser.show(WebDavUser.awaitStarted(RemoteFileBrowserActivity::class.java.name))
            FtpHosts.openRemoteFolder(browser, "robolectric", 0)
            FtpHosts.openRemoteFolder(browser, "Camera", 2)
            val adapter = (browser as RemoteFileBrowserActivity).remoteFileAdapter!!
            println("remote Camera: ${texts(browser)}")
            assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), (1 until adapter.itemCount).map { adapter.getItem(it).decryptedFilename })
        }
    }
}

/**
 * With "Encrypt directory names" off, a folder keeps its name both ways, as Debian's rclone (file names off, directory
 * names off) leaves it on the server: the ".bin" suffix is for files alone.
 */
@RunWith(RobolectricTestRunner::class)
class RclonePlainFolderNamesTest {
    @Test
    fun plainFolderNamesMatchRclone() {
        val root = java.nio.file.Files.createTempDirectory("rclone-plain").toFile()
        for (folder in listOf("Trip", "Old.bin")) File(root, "plain/$folder").mkdirs()
        File(root, "plain/Trip/IMG_0001.jpg").writeText("photo")
        File(root, "plain/Old.bin/IMG_0002.jpg").writeText("photo")
        val conf = File(root, "rclone.conf")
        conf.writeText("[photos]\ntype = crypt\nremote = ${root.absolutePath}/remote\nfilename_encryption = off\n" +
            "directory_name_encryption = false\npassword = ${String(tool("rclone", "obscure", "folder-key")).trim()}\n")
        tool("rclone", "--config", conf.path, "copy", File(root, "plain").path, "photos:")
        val onServer = File(root, "remote").list()!!.sorted()
        assertEquals(listOf("Old.bin", "Trip"), onServer)
        val config = com.elsavo.photosync.data.ServiceConfiguration(customPrefs = "{\"pref_key_client_side_encryption\": 1, " +
            "\"PREF_KEY_RCLONE_ENCRYPT_FILENAMES\": 0, \"PREF_KEY_RCLONE_ENCRYPT_FOLDERNAMES\": false}")
        assertEquals(onServer, listOf("Old.bin", "Trip").map { TBAssetEncryptorDecryptor.encryptName(it, config, true) })
        assertEquals(listOf("Old.bin", "Trip"), onServer.map { TBAssetEncryptorDecryptor.decryptName(it, config, true).first })
    }
}
