package com.elsavo.photosync.webdav

import android.os.Environment
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import host.externalstorage.ExternalStorageProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** E5, C2 and C10 on a WebDAV folder that only takes Digest auth (apache2 mod_auth_digest at /digest, ApacheDav). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class WebDavDigestTest {
    private val server = ApacheDav("digest")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop(); HostDevice.failOnUncaught() }

    @Test
    fun e5_c2_connectWithDigestAndSendTwoPhotos() {
        Screens.online()
        val main = FtpHosts.start(linkedMapOf("Camera" to 2))
        // a new start of the app's process seeds the services into the new store (see WebDavBrowseTest.startApp)
        com.elsavo.photosync.settings.AppPreferences.updateServices()
        WebDavUser.newAccount(main.get(), server, user = "bob", password = "secret2", directory = "digest").pause().stop().destroy()
        assertTrue(server.requests().toString(), server.requests().any { it.startsWith("PROPFIND /digest/ 207") })
        main.get().findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main.get())!!.get()
        // the menu keeps the Receive side from the test before: the user switches to Send
        MainScreenSteps.tap(menu, "Send")
        MainScreenSteps.tap(menu, "New photos and videos (2)")
        MainScreenSteps.tap(menu, "WebDAV")
        FtpHosts.follow(main.get(), 10_000) ?: FtpHosts.follow(menu, 5_000)
        FtpHosts.answerForResult(main.get()) { browser -> (browser as FolderBrowserActivity).commandButton!!.performClick() }
        FtpHosts.follow(main.get(), 5_000)
        HostDevice.settle(60_000) { server.files.walk().count { it.isFile && it.name.startsWith("IMG_") } >= 2 }
        HostDevice.settle(3_000)
        println("requests: ${server.requests()}")
        assertEquals(setOf("IMG_0001.jpg", "IMG_0002.jpg"), server.files.walk().filter { it.isFile }.map { it.name }.toSet())
        assertTrue(server.requests().toString(), server.requests().count { it.startsWith("PUT /digest/") && it.contains(" 201 ") } == 2)
    }

    @Test
    fun c10_downloadTwoPhotosFromTheDigestFolder() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        ExternalStorageProvider.mount("primary", Environment.getExternalStorageDirectory())
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ExternalStorageProvider.AUTHORITY,
            org.robolectric.Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(ExternalStorageProvider.info()).get())
        val (browser, files) = WebDavBrowseTest.browse(server, linkedMapOf("Camera" to 1, "Holidays" to 1), "Trip",
            "DSC_0001.jpg", "DSC_0002.jpg", user = "bob", password = "secret2", directory = "digest")
        FtpHosts.openRemoteFolder(browser, "Trip", 2)
        browser.findViewById<View>(R.id.import_button).performClick()
        answerForResult(browser) { menu ->
            MainScreenSteps.tap(menu, "All photos and videos")
            if (!menu.isFinishing) MainScreenSteps.tap(menu, texts(menu).first { it != "All photos and videos" })
        }
        answerForResult(browser) { albums ->
            FtpHosts.tap(albums, "Holidays (1)")
            FtpHosts.grantDcimTree(albums)
            if (!albums.isFinishing) FtpHosts.tap(albums, "Select")
        }
        FtpHosts.startDownloadScreen(browser)
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
        HostDevice.settle(30_000) { files.all { File(album, it.name).length() == it.length() } }
        println("album Holidays: ${album.list()?.toList()}; requests: ${server.requests()}")
        for (file in files) assertArrayEquals(file.name, file.readBytes(), File(album, file.name).readBytes())
        assertTrue(server.requests().toString(), server.requests().count { it.startsWith("GET /digest/Trip/DSC_000") && it.contains(" 200 ") } >= 2)
    }
}
