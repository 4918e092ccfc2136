package com.elsavo.photosync.metadata

import android.os.Environment
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.companion.CompanionSteps
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** C2 RAW+JPG mode (ServiceSettingsWiFiRawJpgFragment): of a RAW+JPG pair only the JPEG is sent when set so. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class RawJpgModeTest {
    @After
    fun stop() = CompanionSteps.stop()

    @Test
    fun jpegOnlySendsTheJpegOfTheRawJpgPair() {
        val dng = File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Shoot"), "IMG_0001.DNG")
        TestDng.write(dng, "Elsavo", "Test Camera", "2024:05:01 10:20:30")
        // The DNG is added with its RAW mime type and its own bytes, and it shares the name
        // IMG_0001 with the JPEG written next.
        MainScreenSteps.addFile("Shoot", "IMG_0001.DNG", "image/x-adobe-dng", dng.readBytes())
        RuleSteps.photo("Shoot", "IMG_0001.jpg", 64, 48)
        RuleSteps.photo("Shoot", "IMG_0002.jpg", 64, 48)
        // Settings -> Display: RAW and JPEG combined
        val display = WebDavUser.openSettings()
        WebDavUser.tap(display, "Display")
        // Set before RuleSteps.start, so the main screen launches with the pair combined.
        WebDavUser.toggle(display, "Combine RAW and JPEG")
        display.finish()
        val (office, main) = RuleSteps.start("rawjpg", 2)

        // Computer -> Transfer -> RAW+JPEG: JPEG only
        val settings = RuleSteps.computerSettings()
        WebDavUser.tap(settings, "Transfer")
        WebDavUser.tap(settings, "RAW+JPEG")
        WebDavUser.tap(settings, "JPEG only")

        RuleSteps.sendAll(main, office, 2)
        HostDevice.settle(5_000)
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), office.files())
    }
}
