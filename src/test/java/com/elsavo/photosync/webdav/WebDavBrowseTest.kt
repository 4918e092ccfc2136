package com.elsavo.photosync.webdav

import android.app.Activity
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.s3.ReceiveSteps
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        ReceiveSteps.deleteSelected(browser, "DSC_0003.jpg", 3)
        HostDevice.settle(20_000) { !files[2].exists() }
        assertFalse(files[2].exists())
        assertTrue(files[0].exists() && files[1].exists())
        assertTrue(FtpHosts.waitFor(browser) { FtpHosts.remoteListed(browser) == listOf("DSC_0001.jpg", "DSC_0002.jpg") })
    }

    @Test
    fun c10_downloadTheFoldersPhotosIntoAnAlbum() {
        ReceiveSteps.publicStorage()
        val (browser, files) = browse(server, linkedMapOf("Camera" to 1, "Holidays" to 1), "Trip", "DSC_0001.jpg", "DSC_0002.jpg")
        FtpHosts.openRemoteFolder(browser, "Trip", 2)
        ReceiveSteps.downloadAllIntoHolidays(browser, files)
    }

    @Test
    fun e5_aFailedConnectGetsTheAppsMessageAndTheConnectButtonBack() {
        val main = startApp(linkedMapOf("Camera" to 1))
        val closed = ApacheDav.freePort()
        val connection = WebDavUser.openConnection(main, closed).second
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
