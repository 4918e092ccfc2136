package com.elsavo.photosync.metadata

import android.os.Environment
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** RAW photos: the RAW smart album counts and lists the DNG (a small DNG that the test writes). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RawPhotosTest {

    @Test
    fun rawSmartAlbumListsTheDng() {
        val dng = File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Shoot"), "IMG_0001.DNG")
        TestDng.write(dng, "Elsavo", "Test Camera", "2024:05:01 10:20:30")
        MainScreenSteps.addFile("Shoot", "IMG_0001.DNG", "image/x-adobe-dng", dng.readBytes())
        val main = MainScreenSteps.start(linkedMapOf("Camera" to 2)).get()

        HostDevice.openAlbumDrawer(main)
        val drawer = HostDevice.albumDrawerTexts(main)
        assertTrue(drawer.toString(), "RAW photos (1)" in drawer)
        com.elsavo.photosync.webdav.WebDavUser.tap(main, "RAW photos (1)")
        HostDevice.settle(10_000) { MainScreenSteps.tileNames(main) == listOf("IMG_0001.DNG") }
        assertEquals(listOf("IMG_0001.DNG"), MainScreenSteps.tileNames(main))
    }
}
