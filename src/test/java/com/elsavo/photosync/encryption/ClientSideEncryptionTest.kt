package com.elsavo.photosync.encryption

import android.os.Environment
import com.elsavo.extensions.encryptWithPassword
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.PASSWORD
import com.elsavo.photosync.ftp.FtpHosts.stored
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.ftp.FtpHosts.viewWithText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.elsavo.photosync.encryption.EncryptionSteps.sendNew
import com.elsavo.photosync.encryption.EncryptionSteps.sent
import com.elsavo.photosync.encryption.EncryptionSteps.tool
import com.elsavo.photosync.encryption.EncryptionSteps.awaitStartClearedTemp
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * J1/J2/J5 client-side encryption on an FTP target (Apache MINA FtpServer, [FtpHosts]): set up in the FTP settings,
 * the photos sent encrypted, and the stored files read back with Debian's rclone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ClientSideEncryptionTest {
    @Test
    fun rcloneCryptPhotosAreStoredEncryptedAndRcloneReadsThem() {
        val server = FtpHosts.startFtp("rclone-crypt")
        try {
            val (main, settings) = EncryptionSteps.encryptionSettings(server, 2, "rclone compatible")
            val screen = settings.get()
            tap(screen, "Create new encryption configuration")
            println("rclone settings: ${texts(screen)}")
            type(screen, "Password", "holiday-key")
            type(screen, "Repeat", "holiday-kex")
            // the two fields differ: Save stays off
            assertFalse("Save is off", viewWithText(screen, "Save")!!.isEnabled)
            type(screen, "Repeat", "holiday-key")
            assertTrue("Save is on", viewWithText(screen, "Save")!!.isEnabled)
            // the device offers biometrics, which guard the settings (no passcode asked for)
            tap(screen, "Save")
            println("after save: ${texts(screen)}")
            tap(screen, "Done")
            settings.pause().stop().destroy()

            sendNew(main, server, 2)
            val files = sent(server)
            println("on the server: $files")
            // standard file name encryption: 12-byte names pad to one block, 26 base32 characters
            assertEquals(2, files.size)
            assertTrue(files.toString(), files.all { it.name.matches(Regex("[0-9a-v]{26}")) })
            // the subfolders (device, album) get encrypted names (directory names are on): the remote is the album's folder
            val folder = files.first().parentFile

            // rclone's crypt remote over the server's folder, with the same password
            val obscured = String(tool("rclone", "obscure", "holiday-key")).trim()
            val conf = File(server.root.parentFile, "rclone.conf")
            conf.writeText("[photos]\ntype = crypt\nremote = ${folder.absolutePath}\npassword = $obscured\n")
            val names = String(tool("rclone", "--config", conf.path, "lsf", "photos:")).lines().filter { it.isNotBlank() }
            assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), names.sorted())
            val camera = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
            for (name in names) {
                assertArrayEquals(name, File(camera, name).readBytes(), tool("rclone", "--config", conf.path, "cat", "photos:$name"))
            }

            // J5: the FTP password is not kept readable in the store (the app logged in with it for the send)
            val config = stored()
            assertFalse(config.password, config.password.contains(PASSWORD))
            assertFalse(config.customPrefs, config.customPrefs.contains("holiday-key"))
        } finally {
            server.stop()
        }
    }
}

/**
 * A file that Debian's rclone wrote through crypt remotes whose password (and salt) hold non-ASCII letters, one remote
 * with rclone's default salt and one with its own: the app, set up with the same password and salt, decrypts both.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RcloneNonAsciiPasswordTest {
    @Test
    fun rcloneFilesWithANonAsciiPasswordAndSaltAreDecrypted() {
        val dir = kotlin.io.path.createTempDirectory("rclone-umlaut").toFile()
        val plain = File(dir, "plain").apply { mkdirs() }
        val text = "Grüße aus dem Urlaub\n".repeat(50).toByteArray()
        File(plain, "note.txt").writeBytes(text)
        val conf = File(dir, "rclone.conf")
        val password = String(tool("rclone", "obscure", "Fährte-Schlüssel")).trim()
        val salt = String(tool("rclone", "obscure", "Gewürz")).trim()
        conf.writeText("[nosalt]\ntype = crypt\nremote = ${dir.path}/nosalt\nfilename_encryption = off\npassword = $password\n\n" +
            "[salted]\ntype = crypt\nremote = ${dir.path}/salted\nfilename_encryption = off\npassword = $password\npassword2 = $salt\n")
        for (remote in listOf("nosalt", "salted")) {
            tool("rclone", "--config", conf.path, "copy", plain.path, "$remote:")
            val config = ServiceConfiguration()
            val prefs = org.json.JSONObject().put("pref_key_client_side_encryption", 1)
                .put("PREF_KEY_RCLONE_PASSWORD", "Fährte-Schlüssel".encryptWithPassword(config.cryptoPassword))
            if (remote == "salted") prefs.put("PREF_KEY_RCLONE_USE_SALT", true)
                .put("PREF_KEY_RCLONE_SALT", "Gewürz".encryptWithPassword(config.cryptoPassword))
            config.customPrefs = prefs.toString()
            val encrypted = File(dir, "$remote/note.txt.bin")
            awaitStartClearedTemp()
            assertFalse(remote, TBAssetEncryptorDecryptor.decryptFileIfNecessary(encrypted, config))
            assertArrayEquals(remote, text, encrypted.readBytes())
        }
    }
}

/**
 * A downloaded payload of a few bytes, handed to the data-based helper while rclone encryption is set up: too short to
 * carry rclone's header, it comes back as it is, not decrypted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShortPayloadDecryptTest {
    @Test
    fun aPayloadShorterThanTheHeaderComesBackUnchanged() {
        val config = ServiceConfiguration(customPrefs = "{\"pref_key_client_side_encryption\": 1}")
        val payload = "ok\n".toByteArray()
        val (data, decrypted) = TBAssetEncryptorDecryptor.decryptFileIfNecessary(payload, config)
        assertFalse(decrypted)
        assertArrayEquals(payload, data)
    }
}
