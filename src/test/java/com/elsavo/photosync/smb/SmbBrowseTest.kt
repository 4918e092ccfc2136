package com.elsavo.photosync.smb

import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * C9 browse and C12 delete for SMB: the share's folder and photos in the remote browser (opened from the action
 * menu's Receive tab), one photo selected and deleted on the share; Samba's smbd.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SmbBrowseTest {

    @org.junit.After
    fun noUncaught() = HostDevice.failOnUncaught()

    @Test
    fun browseTheShareAndDeleteOnePhoto() {
        SambaServer("c9").use { server ->
            val (main, settings) = SmbSetup.startWithConfiguration(server)
            FtpHosts.remotePhotos(File(server.photos, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg", "DSC_0003.jpg")
            settings.pause().stop().destroy()

            // C9: Receive > SMB opens the share in the remote browser; the folder, then its photos
            main.get().findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main.get())!!.get()
            MainScreenSteps.tap(menu, "Receive")
            MainScreenSteps.tap(menu, "SMB")
            val browser = FtpHosts.follow(main.get(), 10_000)!!.get()
            assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "Trip", 20_000))
            SmbSetup.tapItem(browser, "Trip")
            assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "3 items · 0 selected · 3 new", 20_000))
            assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg", "DSC_0003.jpg"), SmbSetup.remoteRows(browser))

            // C12: select one photo, overflow menu > Delete selected, Yes: the file is gone from the share
            SmbSetup.tapRemoteFile(browser, "DSC_0003.jpg")
            browser.findViewById<View>(R.id.overflow_menu).performClick()
            HostDevice.settle(500)
            MainScreenSteps.tapMenu("Delete selected")
            answerForResult(browser) { alert -> tap(alert, "Yes") }
            HostDevice.settle(20_000) { !File(server.photos, "Trip/DSC_0003.jpg").exists() }
            assertFalse(File(server.photos, "Trip/DSC_0003.jpg").exists())
            FtpHosts.waitForText(browser, "2 items · 0 selected · 2 new", 10_000)
            assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg"), SmbSetup.remoteRows(browser))
            assertTrue(File(server.photos, "Trip/DSC_0001.jpg").exists())
        }
    }
}
