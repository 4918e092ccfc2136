package com.elsavo.photosync.webdav

import android.app.Activity
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.texts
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

/** C9 browse and C12 delete on WebDAV, in the remote browser, against apache2 mod_dav (ApacheDav). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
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
        browser.findViewById<View>(R.id.overflow_menu).performClick()
        HostDevice.settle(500)
        MainScreenSteps.tapMenu("Delete selected")
        answerForResult(browser) { alert -> FtpHosts.tap(alert, "Yes") }
        HostDevice.settle(20_000) { !files[2].exists() }
        assertFalse(files[2].exists())
        assertTrue(files[0].exists() && files[1].exists())
        assertTrue(FtpHosts.waitFor(browser) { FtpHosts.remoteListed(browser) == listOf("DSC_0001.jpg", "DSC_0002.jpg") })
    }

    companion object {
        /** Photos in the server's folder [name] (apache's workers write as nobody), and a WebDAV account opened in Receive. */
        fun browse(server: ApacheDav, albums: Map<String, Int>, name: String, vararg photos: String): Pair<Activity, List<File>> {
            val folder = File(server.files, name).apply { mkdirs(); setWritable(true, false) }
            val files = FtpHosts.remotePhotos(folder, *photos)
            Screens.online()
            val main = FtpHosts.start(albums).get()
            WebDavUser.newAccount(main, server).pause().stop().destroy()
            main.findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main)!!.get()
            MainScreenSteps.tap(menu, "Receive")
            MainScreenSteps.tap(menu, "WebDAV")
            return FtpHosts.follow(main, 10_000)!!.get() to files
        }
    }
}
