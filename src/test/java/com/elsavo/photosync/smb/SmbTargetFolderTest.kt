package com.elsavo.photosync.smb

import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** C13 for SMB: the target folder chosen and created in the folder browser, on a share of Samba's smbd. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SmbTargetFolderTest {

    @org.junit.After
    fun noUncaught() = HostDevice.failOnUncaught()

    @Test
    fun chooseAndCreateTheTargetFolder() {
        SambaServer("c13").use { server ->
            File(server.photos, "Holidays").mkdirs()
            val (_, settings) = SmbSetup.startWithConfiguration(server)
            FtpHosts.tap(settings.get(), "Destination folder")
            FtpHosts.answerForResult(settings.get()) { browser ->
                assertTrue(FtpHosts.texts(browser).toString(), FtpHosts.waitForText(browser, "Holidays", 20_000))
                FtpHosts.tap(browser, "Holidays")
                browser.findViewById<View>(R.id.add_button).performClick()
                HostDevice.settle(1_000)
                FtpHosts.answerForResult(browser) { add -> FtpHosts.type(add, "Title", "2026"); FtpHosts.tap(add, "Done") }
                // back from the covering screen the browser is paused and resumed as on a device
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(browser); callActivityOnResume(browser) }
                assertTrue(FtpHosts.texts(browser).toString(), FtpHosts.waitForText(browser, "2026", 20_000))
                FtpHosts.tap(browser, "2026")
                (browser as FolderBrowserActivity).commandButton!!.performClick()
            }
            assertTrue(File(server.photos, "Holidays/2026").isDirectory)
            val target = SmbSetup.configuration()!!.targetFolder
            assertTrue(target, target.trimEnd('/').endsWith("Holidays/2026"))
        }
    }
}
