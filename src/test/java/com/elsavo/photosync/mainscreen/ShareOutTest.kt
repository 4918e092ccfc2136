package com.elsavo.photosync.mainscreen

import android.content.Intent
import android.net.Uri
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.mainscreen.MainScreenSteps.overflow
import com.elsavo.photosync.mainscreen.MainScreenSteps.tapTile
import com.elsavo.photosync.mainscreen.MainScreenSteps.tileNames
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * B5 share out from the main screen. A class of its own, so a JVM of its own: the app's media store is one object for
 * the JVM, and a scan that LocalMediaTest's deletions started could still end in this test with that test's media.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShareOutTest {

    @Test
    fun shareSelectedSendsContentUrisWithTheRawAssets() {
        val jpeg = HostDevice.addPhotos(linkedMapOf("Raw" to 1)).first()
        MainScreenSteps.addFile("Raw", "IMG_0001.DNG", "image/x-adobe-dng")
        // Settings > Display: RAW and JPG of one photo shown as one (DisplayFragment's switch)
        PhotoSyncPrefs.setBoolPreference("pref_key_raw_jpg_assets", true)
        val main = MainScreenSteps.start(linkedMapOf("Camera" to 2)).get()
        HostDevice.settle(10_000) { tileNames(main).sorted() == listOf("IMG_0001.DNG", "IMG_0001.jpg", "IMG_0002.jpg") }
        tapTile(main, "IMG_0001.DNG"); tapTile(main, "IMG_0002.jpg")
        overflow(main, "Share with")
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        println("B5 uris $uris")
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val names = uris.map { uri ->
            assertEquals("content", uri.scheme)
            resolver.query(uri, arrayOf("_display_name"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        }
        assertEquals(listOf("IMG_0001.DNG", "IMG_0001.jpg", "IMG_0002.jpg"), names.sorted())
        assertEquals(jpeg.length().toInt(), resolver.openInputStream(uris[names.indexOf("IMG_0001.jpg")])!!.use { it.readBytes() }.size)
    }
}
