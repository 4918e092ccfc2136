package com.elsavo.photosync.encryption

import android.os.Environment
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.stored
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.elsavo.photosync.encryption.EncryptionSteps.sendNew
import com.elsavo.photosync.encryption.EncryptionSteps.sent
import com.elsavo.photosync.encryption.EncryptionSteps.tool
import com.elsavo.photosync.encryption.EncryptionSteps.awaitStartClearedTemp
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.extensions.encryptWithPassword
import java.io.ByteArrayInputStream
import java.io.File

/**
 * J1/J2 OpenSSL-compatible client-side encryption on an FTP target (Apache MINA FtpServer, [FtpHosts]): set up in the
 * FTP settings with its key derivation, the photos sent encrypted, and the stored files decrypted with Debian's openssl.
 * A class of its own: a second setup in the same test JVM does not open the Configure list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OpenSslEncryptionTest {
    @Test
    fun openSslPhotosAreStoredEncryptedAndOpensslDecryptsThem() {
        val server = FtpHosts.startFtp("openssl-enc")
        try {
            val (main, settings) = EncryptionSteps.encryptionSettings(server, 2, "OpenSSL compatible")
            val screen = settings.get()
            type(screen, "Password", "holiday-key")
            type(screen, "Repeat", "holiday-key")
            // Key derivation: PBKDF2 with 10000 iterations instead of the app's 600000, kept through the toolbar's Up
            tap(screen, "Key derivation")
            type(screen, "Iterations", "10000")
            shadowOf(screen).clickMenuItem(android.R.id.home)
            HostDevice.settle(1_500)
            tap(screen, "Save")
            println("after save: ${texts(screen)}")
            tap(screen, "Done")
            settings.pause().stop().destroy()

            sendNew(main, server, 2)
            val files = sent(server)
            println("on the server: $files")
            assertEquals(listOf("IMG_0001.jpg.enc", "IMG_0002.jpg.enc"), files.map { it.name })
            val camera = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
            for (file in files) {
                val plain = tool("openssl", "enc", "-d", "-aes-256-cbc", "-pbkdf2", "-iter", "10000", "-md", "sha256",
                    "-pass", "pass:holiday-key", "-in", file.path)
                assertArrayEquals(file.name, File(camera, file.name.removeSuffix(".enc")).readBytes(), plain)
            }
        } finally {
            server.stop()
        }
    }
}

/**
 * A photo that openssl encrypted, handed to the app as a stream: the app finds OpenSSL's "Salted__" header in it, and
 * the size it then works out from the stream counts all of its bytes, as for the same bytes in a file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OpenSslHeaderInStreamTest {
    @Test
    fun theHeaderIsFoundInAStreamAndItsBytesStay() {
        val photo = File.createTempFile("IMG_0001", ".jpg").apply { writeBytes(ByteArray(20_000) { it.toByte() }); deleteOnExit() }
        val encrypted = File(photo.path + ".enc").apply { deleteOnExit() }
        tool("openssl", "enc", "-aes-256-cbc", "-pbkdf2", "-iter", "10000", "-md", "sha256", "-pass", "pass:holiday-key",
            "-in", photo.path, "-out", encrypted.path)
        val config = ServiceConfiguration(customPrefs = "{\"pref_key_client_side_encryption\": 2}")
        val fromStream = TBAssetEncryptorDecryptor(ByteArrayInputStream(encrypted.readBytes()), config)
        assertTrue(fromStream.isEncryptionMagicPresent())
        assertEquals(TBAssetEncryptorDecryptor(encrypted, config).encryptedFileSize(), fromStream.encryptedFileSize())
    }
}

/**
 * OpenSSL's AES-128 key derivation (MD5, as `openssl enc -aes-128-cbc -md md5`): a key size of 16 gives a 16-byte key
 * and its IV, the same ones Debian's openssl derives from that password and salt.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OpenSslAes128KeyTest {
    @Test
    fun aSixteenByteKeyAndItsIvAreTheOnesOpensslDerives() {
        val settings = RNCryptorSettings()
        settings.keySettings.keySize = TBAssetEncryptorDecryptor.kCCKeySizeAES128.toLong()
        val salt = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        val key = ByteArray(16)
        val iv = ByteArray(16)
        RNOpenSSLCryptor.createEncryptionDataFromSalt(settings, salt, "holiday-key", key, iv)
        val derived = String(tool("openssl", "enc", "-aes-128-cbc", "-md", "md5", "-S", "0102030405060708",
            "-pass", "pass:holiday-key", "-P")).lines().associate { it.substringBefore('=').trim() to it.substringAfter('=') }
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
        assertEquals(derived["key"], hex(key))
        assertEquals(derived["iv"], hex(iv))
    }
}

/**
 * A photo that Debian's openssl encrypted with a password that holds non-ASCII letters (its default key derivation,
 * SHA-256, as the app's): the app, set up with the same password, decrypts it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OpenSslNonAsciiPasswordTest {
    @Test
    fun aFileOpensslEncryptedWithANonAsciiPasswordIsDecrypted() {
        val photo = File.createTempFile("IMG_0001", ".jpg").apply { writeBytes(ByteArray(20_000) { it.toByte() }); deleteOnExit() }
        val pass = File.createTempFile("pass", ".txt").apply { writeText("Fährte-Schlüssel\n"); deleteOnExit() }
        val encrypted = File(photo.path + ".enc").apply { deleteOnExit() }
        tool("openssl", "enc", "-aes-256-cbc", "-md", "sha256", "-pass", "file:${pass.path}", "-in", photo.path, "-out", encrypted.path)
        val config = ServiceConfiguration()
        config.customPrefs = org.json.JSONObject().put("pref_key_client_side_encryption", 2)
            .put("PREF_KEY_OPENSSL_PASSWORD", "Fährte-Schlüssel".encryptWithPassword(config.cryptoPassword)).toString()
        awaitStartClearedTemp()
        assertEquals(false, TBAssetEncryptorDecryptor.decryptFileIfNecessary(encrypted, config))
        assertArrayEquals(photo.readBytes(), encrypted.readBytes())
    }
}
