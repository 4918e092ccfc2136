package com.elsavo.photosync.ftp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.ftp.FtpHosts.USER
import com.elsavo.photosync.ftp.FtpHosts.answerAlert
import com.elsavo.photosync.ftp.FtpHosts.stored
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.ftp.FtpHosts.viewWithText
import com.elsavo.photosync.settings.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * I6: a key pair made on the key pairs screen; its public key in Apache MINA SSHD's authorized keys, its private key
 * picked on the SFTP connection screen; refused before the server knows the key, then the login with it; then deleted
 * with its row's Delete button on the key pairs screen.
 */
@RunWith(RobolectricTestRunner::class)
// a screen tall enough for the whole Expert settings list: scrolling it recycles the switch rows, and a
// CustomSwitchPreference keeps writing through the switch view it was bound to last (a loop of preference changes)
@Config(qualifiers = "w411dp-h2000dp")
class SftpKeyPairTest {

    @Test
    fun keyPairMadeInSettings_refusedUntilTheServerKnowsIt_thenLogsIn_thenDeleted() {
        val base = FtpHosts.base("sftp-i6")
        val authorizedKeys = File(base, "authorized_keys")
        val server = FtpHosts.startSftp(File(base, "root").apply { mkdirs() }, File(base, "hostkey"), authorizedKeys)
        try {
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start().get()
            val settings = FtpHosts.openSettings(main)
            tap(settings.get(), "Expert settings")
            tap(settings.get(), "Key pairs")
            tap(settings.get(), "Add key pair")
            tap(settings.get(), "Save")
            HostDevice.settle(30_000) { AppPreferences.keypairs.isNotEmpty() && viewWithText(settings.get(), "Key pair 1") != null }
            val keypair = AppPreferences.keypairs.single()
            assertEquals("rsa", keypair.algorithm)
            assertTrue(texts(settings.get()).toString(), texts(settings.get()).contains("Key pair 1"))

            // the user's copy of the private key, picked on the connection screen
            val privateKey = File(base, "id_rsa").apply { writeText(keypair.getPrivateKeyPEM()!!) }
            tap(settings.get(), "Navigate up")
            tap(settings.get(), "Navigate up")
            val connection = FtpHosts.newFtpConfiguration(main, settings)
            tap(connection, "Protocol")
            tap(connection, "SFTP")
            tap(connection, "Navigate up")
            type(connection, "Server", "127.0.0.1")
            type(connection, "Port", server.port.toString())
            type(connection, "Login", USER)
            FtpHosts.tapIconInRow(connection, "Password")
            val pick = shadowOf(connection).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(connection).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(privateKey)))
            HostDevice.settle(1_000)

            // the server does not know the key yet
            tap(connection, "Connect")
            answerAlert(connection, "Yes")
            assertEquals("Authentication by key auth failed!", answerAlert(connection, "Cancel").getStringExtra("tmessage"))

            // the public key as the user copies it into the server's authorized keys
            authorizedKeys.writeText(keypair.getPublicKeyPEM()!! + "\n")
            tap(connection, "Connect")
            HostDevice.settle(10_000) { connection.isFinishing }
            val config = stored()
            assertTrue(config.isConfigured)
            assertEquals(keypair.getPrivateKeyPEM(), PhotoSyncApp.decrypt(config.keyFile))

            // Settings again from the main screen, the key pairs screen, the row's own Delete button:
            // the row and the stored key pair are gone
            val again = FtpHosts.openSettings(main).get()
            tap(again, "Expert settings")
            tap(again, "Key pairs")
            // the row's Delete button lies past the screen's right edge until the row is swiped open: clicked as such
            viewWithText(again, "Delete")!!.performClick()
            assertTrue(texts(again).toString(), FtpHosts.waitFor(again) { viewWithText(again, "Key pair 1") == null })
            assertTrue(AppPreferences.keypairs.isEmpty())
        } finally {
            server.stop()
        }
    }
}
