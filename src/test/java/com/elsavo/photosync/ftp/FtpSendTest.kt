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

/** C2: the new photos sent through the action menu to the FTP target, against Apache MINA FtpServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpSendTest {

    @Test
    fun sendTheNewPhotosThroughTheActionMenu() {
        val server = FtpHosts.startFtp("c2")
        try {
            lateinit var settings: ActivityController<out Activity>
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start(linkedMapOf("Camera" to 2))
            val connection = FtpHosts.newFtpConfiguration(main.get()) { settings = it }
            login(connection, server.port, PASSWORD)
            HostDevice.settle(10_000) { connection.isFinishing }
            settings.pause().stop().destroy()
            main.get().findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main.get())!!.get()
            com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "New photos and videos (2)")
            com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "FTP")
            val hud = FtpHosts.follow(main.get(), 10_000) ?: FtpHosts.follow(menu, 5_000)
            println("sending: ${hud?.let { texts(it.get()) }}")
            // no target folder yet: the app asks for one first; the server's top folder is taken
            // the browser was asked for by the main screen: Select hands its result back there, then the sending screen opens
            answerForResult(main.get()) { browser -> (browser as FolderBrowserActivity).commandButton!!.performClick() }
            println("then: ${FtpHosts.follow(main.get(), 5_000)?.let { texts(it.get()) }}")
            HostDevice.settle(30_000) { server.root.walk().count { it.name.startsWith("IMG_") } >= 2 }
            val sent = server.root.walk().filter { it.isFile }.map { it.relativeTo(server.root).path }.toList()
            println("on the server: $sent")
            assertTrue(sent.toString(), sent.any { it.endsWith("IMG_0001.jpg") } && sent.any { it.endsWith("IMG_0002.jpg") })
        } finally {
            server.stop()
        }
    }
}
