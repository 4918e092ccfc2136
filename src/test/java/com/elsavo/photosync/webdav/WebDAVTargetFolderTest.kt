package com.elsavo.photosync.webdav

import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.data.ObjectBox
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.ftp.FtpHosts
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** C13 on WebDAV: the target folder chosen and created in the folder browser, against apache2 mod_dav (ApacheDav). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebDAVTargetFolderTest {
    private val server = ApacheDav("folder")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun c13_chooseAFolderAndCreateTheTargetFolderInIt() {
        // made by the user on the server (apache's workers write as nobody)
        File(server.files, "Holidays").apply { mkdirs(); setWritable(true, false) }
        val settings = WebDavUser.newAccount(FtpHosts.start().get(), server)
        FtpHosts.tap(settings.get(), "Destination folder")
        FtpHosts.answerForResult(settings.get()) { browser ->
            FtpHosts.waitForText(browser, "Holidays")
            FtpHosts.tap(browser, "Holidays")
            browser.findViewById<View>(R.id.add_button).performClick()
            HostDevice.settle(1_000)
            FtpHosts.answerForResult(browser) { add -> FtpHosts.type(add, "Title", "2026"); FtpHosts.tap(add, "Done") }
            // back from the covering screen the browser is paused and resumed, as on a device
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(browser); callActivityOnResume(browser) }
            FtpHosts.waitForText(browser, "2026")
            FtpHosts.tap(browser, "2026")
            (browser as FolderBrowserActivity).commandButton!!.performClick()
        }
        assertTrue(File(server.files, "Holidays/2026").isDirectory)
        val stored = ObjectBox.boxStore.boxFor(ServiceConfiguration::class.java).all.single { it.server == "127.0.0.1" }
        assertTrue(stored.targetFolder, stored.targetFolder.trimEnd('/').endsWith("Holidays/2026"))
    }
}
