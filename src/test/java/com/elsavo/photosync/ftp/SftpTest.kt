package com.elsavo.photosync.ftp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.ftp.FtpHosts.viewWithText
import org.robolectric.Shadows.shadowOf
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.data.ObjectBox
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.ftp.FtpHosts.PASSWORD
import com.elsavo.photosync.ftp.FtpHosts.USER
import com.elsavo.photosync.ftp.FtpHosts.answerAlert
import com.elsavo.photosync.ftp.FtpHosts.follow
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/** The FTP target over SFTP (E4's fingerprint check and logins) against Apache MINA SSHD on a loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SftpTest {

    @After
    fun tearDown() = FtpHosts.dropWorkerChoreographers()

    private fun stored() = ObjectBox.boxStore.boxFor(ServiceConfiguration::class.java).all.single { it.server == "127.0.0.1" }

    /** A new FTP configuration with protocol SFTP, server and login typed in. */
    private lateinit var settings: ActivityController<out Activity>

    private fun newSftpConnection(main: Activity, port: Int): Activity {
        val connection = FtpHosts.newFtpConfiguration(main) { settings = it }
        tap(connection, "Protocol")
        tap(connection, "SFTP")
        tap(connection, "Navigate up")
        println("sftp connection screen: ${texts(connection)}")
        type(connection, "Server", "127.0.0.1")
        type(connection, "Port", port.toString())
        type(connection, "Login", USER)
        return connection
    }

    @Test
    fun sftpAcceptsTheServersKey_wrongPasswordGetsTheAppsError_aChangedKeyIsRefused() {
        val base = FtpHosts.base("sftp-e4")
        val root = File(base, "root").apply { mkdirs() }
        var server = FtpHosts.startSftp(root, File(base, "hostkey-a"), File(base, "authorized_keys"))
        try {
            val main = FtpHosts.start().get()
            val connection = newSftpConnection(main, server.port)
            type(connection, "Password", "wrong")
            tap(connection, "Connect")
            val confirm = answerAlert(connection, "Yes")
            println("first key: ${confirm.extras}")
            assertTrue(confirm.getStringExtra("tmessage")!!.contains("SHA256:"))
            val refused = answerAlert(connection, "Cancel")
            assertEquals("Authentication by password failed!", refused.getStringExtra("tmessage"))

            type(connection, "Password", PASSWORD)
            tap(connection, "Connect")
            HostDevice.settle(10_000) { connection.isFinishing }
            val config = stored()
            assertEquals("sftp", config.protocol)
            assertEquals(server.port, config.port)
            assertTrue(config.isConfigured)
            val fingerprint = PhotoSyncPrefs.getStringPreference(config, "fingerprint", "")
            assertTrue(fingerprint, confirm.getStringExtra("tmessage")!!.contains(fingerprint))

            // the server comes back with another host key
            val port = server.port
            server.stop()
            server = FtpHosts.startSftp(root, File(base, "hostkey-b"), File(base, "authorized_keys"), port)
            // the stored account opened again from the FTP settings: its server's key is checked before logging in
            settings.pause().resume()
            HostDevice.settle(2_000)
            println("ftp settings: ${texts(settings.get())}")
            tap(settings.get(), "Configure FTP account")
            val again = follow(settings.get())!!.get()
            println("stored connection: ${texts(again)}")
            tap(again, "Connect")
            val changed = answerAlert(again, "No")
            println("changed key: ${changed.extras}")
            assertTrue(changed.getStringExtra("tmessage")!!.contains("SHA256:"))
            assertNotEquals(confirm.getStringExtra("tmessage"), changed.getStringExtra("tmessage"))
            assertEquals(fingerprint, PhotoSyncPrefs.getStringPreference(stored(), "fingerprint", ""))
        } finally {
            server.stop()
        }
    }

    @Test
    fun keyPairMadeInSettingsLogsIntoSftp_andIsDeleted() {
        val base = FtpHosts.base("sftp-i6")
        val authorizedKeys = File(base, "authorized_keys")
        val server = FtpHosts.startSftp(File(base, "root").apply { mkdirs() }, File(base, "hostkey"), authorizedKeys)
        try {
            val main = FtpHosts.start().get()
            val keys = FtpHosts.openSettings(main)
            tap(keys.get(), "Expert settings")
            tap(keys.get(), "Key pairs")
            tap(keys.get(), "Add key pair")
            println("new key pair: ${texts(keys.get())}")
            tap(keys.get(), "Save")
            HostDevice.settle(30_000) { AppPreferences.keypairs.isNotEmpty() && viewWithText(keys.get(), "Key pair 1") != null }
            val keypair = AppPreferences.keypairs.single()
            assertEquals("rsa", keypair.algorithm)
            assertTrue(texts(keys.get()).toString(), texts(keys.get()).contains("Key pair 1"))

            // the public key goes to the server's authorized keys; the private key is the file picked for the login
            authorizedKeys.writeText(keypair.getPublicKeyPEM()!! + "\n")
            val privateKey = File(base, "id_rsa").apply { writeText(keypair.getPrivateKeyPEM()!!) }
            val connection = newSftpConnection(main, server.port)
            FtpHosts.tapIconInRow(connection, "Password")
            val pick = shadowOf(connection).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(connection).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(privateKey)))
            HostDevice.settle(1_000)
            tap(connection, "Connect")
            answerAlert(connection, "Yes")
            HostDevice.settle(10_000) { connection.isFinishing }
            val config = stored()
            assertTrue(config.isConfigured)
            assertEquals(keypair.getPrivateKeyPEM(), PhotoSyncApp.decrypt(config.keyFile))

            // the key pair deleted from the list
            keys.get().findViewById<View>(R.id.edit_button).performClick()
            HostDevice.settle(1_000)
            println("edit mode: ${texts(keys.get())}")
            keys.get().window.decorView.findViewById<View>(R.id.icon_delete)?.performClick()
            HostDevice.settle(500)
            keys.get().window.decorView.findViewById<View>(R.id.delete_button).performClick()
            HostDevice.settle(2_000)
            assertTrue(AppPreferences.keypairs.isEmpty())
            assertTrue(texts(keys.get()).toString(), !texts(keys.get()).contains("Key pair 1"))
        } finally {
            server.stop()
        }
    }
}
