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

/** C9: the FTP server's folders and photos in the remote browser, against Apache MINA FtpServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpBrowseTest {

    @Ignore("C9 not complete here: Receive > FTP opens the remote browser on the server, but its list of the folder stays empty under Robolectric")
    @Test
    fun browseTheServersFoldersAndPhotos() {
        val server = FtpHosts.startFtp("c9")
        remotePhotos(File(server.root, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg")
        try {
            lateinit var settings: ActivityController<out Activity>
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start()
            val connection = FtpHosts.newFtpConfiguration(main.get()) { settings = it }
            login(connection, server.port, PASSWORD)
            HostDevice.settle(10_000) { connection.isFinishing }
            settings.pause().stop().destroy()
            main.get().findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main.get())!!.get()
            com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "Receive")
            com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "FTP")
            println("receive: ${texts(menu)}")
            val browser = FtpHosts.follow(main.get(), 10_000)!!.get()
            FtpHosts.waitForText(browser, "Trip")
            println("remote root: ${texts(browser)}")
            tap(browser, "Trip")
            FtpHosts.waitForText(browser, "DSC_0002.jpg")
            println("remote Trip: ${texts(browser)}")
            assertTrue(texts(browser).toString(), texts(browser).containsAll(listOf("DSC_0001.jpg", "DSC_0002.jpg")))
        } finally {
            server.stop()
        }
    }
}
