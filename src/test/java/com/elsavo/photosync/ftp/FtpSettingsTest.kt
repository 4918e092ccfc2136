/*
 * Checks that the FTP connection screen shows the app's error for a wrong password, and that the
 * account is stored after the password is typed again. A local FTP server is started first and
 * stopped in `finally`, so it stops even when an assertion fails. The test logs in with "wrong",
 * dismisses the alert, retypes the password, taps Connect, waits for the screen to finish, and
 * reads the stored configuration back.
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

/** E4 over FTP: the account typed on the connection screen and checked against Apache MINA FtpServer (one JVM a test class: a fresh app process). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpSettingsTest {

    @Test
    fun ftpSettingsConnectAndAreStored_wrongPasswordGetsTheAppsError() {
        val server = FtpHosts.startFtp("e4")
        try {
            val connection = FtpHosts.newFtpConfiguration(FtpHosts.start().get())
            login(connection, server.port, "wrong")
            // Cancel closes the alert and leaves the connection screen open for a second try. The
            // returned intent carries the shown message in its "tmessage" extra.
            val alert = answerAlert(connection, "Cancel")
            println("alert: ${alert.extras}")
            // The message itself is the assertion text, so a failure prints what the app actually
            // said.
            assertTrue(alert.getStringExtra("tmessage"), alert.getStringExtra("tmessage")!!.contains("Authentication failed"))

            type(connection, "Password", PASSWORD)
            tap(connection, "Connect")
            // Waits up to 10 seconds for the screen to finish. The stored settings are read only
            // after that, so they reflect the second login.
            HostDevice.settle(10_000) { connection.isFinishing }
            val stored = stored()
            // The stored port must equal the running server's port, which ties the saved account
            // to this login.
            assertEquals(server.port, stored.port)
            assertEquals(USER, stored.username)
            assertTrue(stored.isConfigured)
        } finally {
            server.stop()
        }
    }
}
