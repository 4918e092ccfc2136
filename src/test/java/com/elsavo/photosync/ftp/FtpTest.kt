package com.elsavo.photosync.ftp

import android.app.Activity
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.data.ObjectBox
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.ftp.FtpHosts.PASSWORD
import com.elsavo.photosync.ftp.FtpHosts.USER
import com.elsavo.photosync.ftp.FtpHosts.answerAlert
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.ftp.FtpHosts.viewWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/** The FTP target (E4 and the jobs on its folders) against Apache MINA FtpServer on a loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpTest {

    @After
    fun tearDown() = FtpHosts.dropWorkerChoreographers()

    private fun stored() = ObjectBox.boxStore.boxFor(ServiceConfiguration::class.java).all.single { it.server == "127.0.0.1" }

    private fun login(connection: Activity, port: Int, password: String) {
        type(connection, "Server", "127.0.0.1")
        type(connection, "Port", port.toString())
        type(connection, "Login", USER)
        type(connection, "Password", password)
        tap(connection, "Connect")
    }

    @Test
    fun ftpSettingsConnectAndAreStored_wrongPasswordGetsTheAppsError() {
        val server = FtpHosts.startFtp("e4")
        try {
            val connection = FtpHosts.newFtpConfiguration(FtpHosts.start().get())
            login(connection, server.port, "wrong")
            val alert = answerAlert(connection, "Cancel")
            println("alert: ${alert.extras}")
            assertTrue(alert.getStringExtra("tmessage"), alert.getStringExtra("tmessage")!!.contains("Authentication failed"))

            type(connection, "Password", PASSWORD)
            tap(connection, "Connect")
            HostDevice.settle(10_000) { connection.isFinishing }
            val stored = stored()
            assertEquals(server.port, stored.port)
            assertEquals(USER, stored.username)
            assertTrue(stored.isConfigured)
        } finally {
            server.stop()
        }
    }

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
                HostDevice.settle(8_000) { viewWithText(browser, "Holidays") != null }
                println("browser: ${texts(browser)}")
                tap(browser, "Holidays")
                browser.findViewById<View>(R.id.add_button).performClick()
                HostDevice.settle(1_000)
                answerForResult(browser) { add -> type(add, "Title", "2026"); tap(add, "Done") }
                HostDevice.settle(8_000) { viewWithText(browser, "2026") != null }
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

    /** Two small JPEG photos in [dir] on the server. */
    private fun remotePhotos(dir: File, vararg names: String) = names.map { name ->
        File(dir.apply { mkdirs() }, name).also { file ->
            val bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(android.graphics.Color.BLUE)
            file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, it) }
        }
    }

    @Test
    fun browseTheServersFoldersAndPhotos() {
        val server = FtpHosts.startFtp("c9")
        remotePhotos(File(server.root, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg")
        try {
            lateinit var settings: ActivityController<out Activity>
            val main = FtpHosts.start()
            val connection = FtpHosts.newFtpConfiguration(main.get()) { settings = it }
            login(connection, server.port, PASSWORD)
            HostDevice.settle(10_000) { connection.isFinishing }
            settings.pause().stop().destroy()
            main.get().findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main.get())!!.get()
            tap(menu, "Receive")
            tap(menu, "FTP")
            println("receive: ${texts(menu)}")
            val browser = FtpHosts.follow(main.get(), 10_000)!!.get()
            HostDevice.settle(8_000) { viewWithText(browser, "Trip") != null }
            println("remote root: ${texts(browser)}")
            tap(browser, "Trip")
            HostDevice.settle(8_000) { viewWithText(browser, "DSC_0002.jpg") != null }
            println("remote Trip: ${texts(browser)}")
            assertTrue(texts(browser).toString(), texts(browser).containsAll(listOf("DSC_0001.jpg", "DSC_0002.jpg")))
        } finally {
            server.stop()
        }
    }
}
