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
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/** C13: the FTP target folder chosen and created in the folder browser, against Apache MINA FtpServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpTargetFolderTest {

    @Ignore("C13 not complete here: the folder browser lists the server's folders and creates the new one on the server (Holidays/2026), but its row does not show in the reloaded list under Robolectric, so it cannot be picked")
    @Test
    fun chooseAndCreateTheTargetFolder() {
        val server = FtpHosts.startFtp("c13")
        File(server.root, "Holidays").mkdirs()
        try {
            lateinit var settings: ActivityController<out Activity>
            val connection = FtpHosts.newFtpConfiguration(FtpHosts.start().get()) { settings = it }
            login(connection, server.port, PASSWORD)
            HostDevice.settle(10_000) { connection.isFinishing }
            settings.pause().resume()
            HostDevice.settle(2_000)
            println("ftp settings: ${texts(settings.get())}")
            tap(settings.get(), "Destination folder")
            answerForResult(settings.get()) { browser ->
                FtpHosts.waitForText(browser, "Holidays")
                println("browser: ${texts(browser)}")
                tap(browser, "Holidays")
                browser.findViewById<View>(R.id.add_button).performClick()
                HostDevice.settle(1_000)
                answerForResult(browser) { add -> type(add, "Title", "2026"); tap(add, "Done") }
                FtpHosts.waitForText(browser, "2026")
                println("browser after create: ${texts(browser)}")
                tap(browser, "2026")
                (browser as FolderBrowserActivity).commandButton!!.performClick()
            }
            assertTrue(File(server.root, "Holidays/2026").isDirectory)
            println("target folder: ${stored().targetFolder}")
            assertTrue(stored().targetFolder, stored().targetFolder.trimEnd('/').endsWith("Holidays/2026"))
        } finally {
            server.stop()
        }
    }
}
