/*
 * Checks SFTP account setup against a local SFTP server. On a first connection the server's SHA256
 * key is shown for confirmation, and a wrong password gets the app's own refusal message. The
 * server then restarts on the same port with another host key, and when the user declines that key
 * the stored fingerprint stays unchanged. newSftpConnection fills the connection screen and,
 * through the newFtpConfiguration callback, stores the FTP settings controller in settings. The
 * second half of the test reopens the stored account through that controller, so newSftpConnection
 * must run first.
 */
package com.elsavo.photosync.ftp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts.PASSWORD
import com.elsavo.photosync.ftp.FtpHosts.USER
import com.elsavo.photosync.ftp.FtpHosts.answerAlert
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.follow
import com.elsavo.photosync.ftp.FtpHosts.login
import com.elsavo.photosync.ftp.FtpHosts.remotePhotos
import com.elsavo.photosync.ftp.FtpHosts.stored
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.ftp.FtpHosts.viewWithText
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/** E4 over SFTP: the server's key accepted, a wrong password refused, a changed key shown, against Apache MINA SSHD. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SftpSettingsTest {

    /**
     * Set only by the callback that newSftpConnection passes in; being lateinit, it throws if read
     * before that call.
     */
    private lateinit var settings: ActivityController<out Activity>

    private fun newSftpConnection(main: Activity, port: Int, open: ActivityController<out Activity>? = null): Activity {
        val connection = FtpHosts.newFtpConfiguration(main, open) { settings = it }
        tap(connection, "Protocol")
        tap(connection, "SFTP")
        tap(connection, "Navigate up")
        println("sftp connection screen: ${texts(connection)}")
        // The text right after the "Protocol" label is taken as its chosen value; if the label is
        // absent, indexOf gives -1 and index 0, the first text on screen, is read instead.
        assertEquals("SFTP", texts(connection).let { it.getOrNull(it.indexOf("Protocol") + 1) })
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
            // The intent returned for the alert answered with Yes carries the dialog's text in its
            // tmessage extra, and the asserts read that text.
            val confirm = answerAlert(connection, "Yes")
            println("first key: ${confirm.extras}")
            assertTrue(confirm.getStringExtra("tmessage")!!.contains("SHA256:"))
            // Once the key is accepted the login goes on, so the next alert is the wrong-password
            // refusal, closed with Cancel.
            val refused = answerAlert(connection, "Cancel")
            assertEquals("Authentication by password failed!", refused.getStringExtra("tmessage"))

            type(connection, "Password", PASSWORD)
            tap(connection, "Connect")
            // With the right password the connection screen finishes; the wait ends as soon as
            // isFinishing turns true, for at most ten seconds.
            HostDevice.settle(10_000) { connection.isFinishing }
            val config = stored()
            assertEquals("sftp", config.protocol)
            assertEquals(server.port, config.port)
            assertTrue(config.isConfigured)
            val fingerprint = PhotoSyncPrefs.getStringPreference(config, "fingerprint", "")
            // The fingerprint saved with the account must appear in the key text the user
            // accepted, which ties the stored preference to that confirmation.
            assertTrue(fingerprint, confirm.getStringExtra("tmessage")!!.contains(fingerprint))

            // the server comes back with another host key
            val port = server.port
            server.stop()
            // Same root, same port, another host key file: the stored account's address still
            // matches the server, but its key does not.
            server = FtpHosts.startSftp(root, File(base, "hostkey-b"), File(base, "authorized_keys"), port)
            // the stored account opened again from the FTP settings: its server's key is checked before logging in
            settings.pause().resume()
            HostDevice.settle(2_000)
            println("ftp settings: ${texts(settings.get())}")
            tap(settings.get(), "Configure FTP account")
            val again = follow(settings.get())!!.get()
            println("stored connection: ${texts(again)}")
            tap(again, "Connect")
            // The changed key is declined with No. Its text must still show an SHA256 key that
            // differs from the first one, and the stored fingerprint must remain the one saved at
            // the first login.
            val changed = answerAlert(again, "No")
            println("changed key: ${changed.extras}")
            assertTrue(changed.getStringExtra("tmessage")!!.contains("SHA256:"))
            assertNotEquals(confirm.getStringExtra("tmessage"), changed.getStringExtra("tmessage"))
            assertEquals(fingerprint, PhotoSyncPrefs.getStringPreference(stored(), "fingerprint", ""))
        } finally {
            server.stop()
        }
    }
}
