package com.elsavo.photosync.webdav

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import host.externalstorage.ExternalStorageProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * C9 browse, C12 delete and C10 download on WebDAV in the remote browser, and E5's failed connect, against
 * apache2 mod_dav (ApacheDav).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class WebDavBrowseTest {
    private val server = ApacheDav("browse")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop(); HostDevice.failOnUncaught() }

    @Test
    fun c9_c12_browseTheFoldersAndDeleteOnePhoto() {
        File(server.files, "Empty").mkdirs()
        val (browser, files) = browse(server, linkedMapOf("Camera" to 1), "Trip", "DSC_0001.jpg", "DSC_0002.jpg", "DSC_0003.jpg")
        // C9: the account's folder lists both folders; Trip opens with its photos
        assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "Trip", 20_000))
        assertTrue(texts(browser).toString(), texts(browser).contains("Empty"))
        FtpHosts.openRemoteFolder(browser, "Trip", 3)
        assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg", "DSC_0003.jpg"), FtpHosts.remoteListed(browser))

        // C12: a tap selects a photo, overflow menu > Delete selected, Yes: the file is gone from the server
        FtpHosts.touchRemoteFile(browser, "DSC_0003.jpg")
        // the tap counts once the double-tap time has passed
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "3 items · 1 selected · 3 new"))
        browser.findViewById<View>(R.id.overflow_menu).performClick()
        HostDevice.settle(500)
        MainScreenSteps.tapMenu("Delete selected")
        val asked = answerForResult(browser) { alert -> FtpHosts.tap(alert, "Yes") }
        assertEquals("Do you really want to delete 1 file from the remote location?", asked.getStringExtra("tmessage"))
        HostDevice.settle(20_000) { !files[2].exists() }
        assertFalse(files[2].exists())
        assertTrue(files[0].exists() && files[1].exists())
        assertTrue(FtpHosts.waitFor(browser) { FtpHosts.remoteListed(browser) == listOf("DSC_0001.jpg", "DSC_0002.jpg") })
    }

    @Test
    fun c10_downloadTheFoldersPhotosIntoAnAlbum() {
        // as on a device, the public folders (DCIM) lie in the external storage root, served by the system's documents provider
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        ExternalStorageProvider.mount("primary", Environment.getExternalStorageDirectory())
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ExternalStorageProvider.AUTHORITY,
            org.robolectric.Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(ExternalStorageProvider.info()).get())
        val (browser, files) = browse(server, linkedMapOf("Camera" to 1, "Holidays" to 1), "Trip", "DSC_0001.jpg", "DSC_0002.jpg")
        FtpHosts.openRemoteFolder(browser, "Trip", 2)
        // import button > All photos and videos, into the album Holidays
        browser.findViewById<View>(R.id.import_button).performClick()
        answerForResult(browser) { menu ->
            MainScreenSteps.tap(menu, "All photos and videos")
            if (!menu.isFinishing) MainScreenSteps.tap(menu, texts(menu).first { it != "All photos and videos" })
        }
        answerForResult(browser) { albums ->
            FtpHosts.tap(albums, "Holidays (1)")
            // the album asks for write access: the app's alert, then the system folder picker, where the user picks DCIM
            FtpHosts.grantDcimTree(albums)
            if (!albums.isFinishing) FtpHosts.tap(albums, "Select")
        }
        // the downloading screen, after any alert the app shows first (answered with its positive button)
        FtpHosts.startDownloadScreen(browser)
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
        HostDevice.settle(30_000) { files.all { File(album, it.name).length() == it.length() } }
        println("album Holidays: ${album.list()?.toList()}; requests: ${server.requests()}")
        for (file in files) assertArrayEquals(file.name, file.readBytes(), File(album, file.name).readBytes())
    }

    @Test
    fun e5_aFailedConnectGetsTheAppsMessageAndTheConnectButtonBack() {
        val main = startApp(linkedMapOf("Camera" to 1))
        com.elsavo.photosync.BillingHost.installAddOn("com.elsavo.photosync.nas")
        val settings = FtpHosts.openSettings(main)
        WebDavUser.tap(settings.get(), "Configure")
        WebDavUser.tap(settings.get(), "WebDAV")
        WebDavUser.tap(settings.get(), "Add new configuration")
        val connection = FtpHosts.follow(settings.get())!!.get()
        val closed = ApacheDav.freePort()
        WebDavUser.type(connection, "Server", "127.0.0.1")
        WebDavUser.type(connection, "Port", closed.toString())
        WebDavUser.type(connection, "Login", "alice")
        WebDavUser.type(connection, "Password", "secret1")
        WebDavUser.type(connection, "Directory", "basic")
        WebDavUser.tap(connection, "Connect")
        // nothing listens on the port: the app shows the connection's error
        val refused = WebDavUser.alertMessage()
        assertTrue(refused, refused.contains(closed.toString()))
        // the Connect button is back in the toolbar, and a second try with the server's port stores the account
        val button = (connection as androidx.appcompat.app.AppCompatActivity).supportActionBar!!.customView
        assertTrue("Connect is shown: $button", button is android.widget.TextView && button.text == "Connect" && button.isShown)
        WebDavUser.type(connection, "Port", server.httpPort.toString())
        WebDavUser.tap(connection, "Connect")
        HostDevice.settle(20_000) { connection.isFinishing }
        assertEquals(server.httpPort, FtpHosts.stored().port)
    }

    companion object {
        /**
         * The app from its launcher. Each test is a new start of the app's process, where the first use of
         * AppPreferences seeds the services into the new store (the JVM keeps that object from the test before).
         */
        fun startApp(albums: Map<String, Int>): Activity = FtpHosts.start(albums).get().also {
            com.elsavo.photosync.settings.AppPreferences.updateServices()
        }

        /** Photos in the server's folder [name] (apache's workers write as nobody), and a WebDAV account opened in Receive. */
        fun browse(server: ApacheDav, albums: Map<String, Int>, name: String, vararg photos: String,
                   user: String = "alice", password: String = "secret1", directory: String = "basic"): Pair<Activity, List<File>> {
            val folder = File(server.files, name).apply { mkdirs(); setWritable(true, false) }
            val files = FtpHosts.remotePhotos(folder, *photos)
            Screens.online()
            val main = startApp(albums)
            WebDavUser.newAccount(main, server, user = user, password = password, directory = directory).pause().stop().destroy()
            main.findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main)!!.get()
            MainScreenSteps.tap(menu, "Receive")
            MainScreenSteps.tap(menu, "WebDAV")
            return FtpHosts.follow(main, 10_000)!!.get() to files
        }
    }
}
