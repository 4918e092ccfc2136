package com.elsavo.photosync.mainscreen

import android.provider.MediaStore
import android.widget.TextView
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.mainscreen.MainScreenSteps.tileNames
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A12: the album chosen for the start opens first (a JVM of its own: the choice applies once a process). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OpenOnStartupTest {

    @Test
    fun theAlbumChosenForStartOpensFirst() {
        HostDevice.addPhotos(linkedMapOf("Camera" to 2, "Holidays" to 2))
        val holidays = RuntimeEnvironment.getApplication().contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf("bucket_id"), "bucket_display_name=?", arrayOf("Holidays"), null)!!.use { it.moveToFirst(); it.getString(0) }
        // Settings > Open on startup, the Holidays row (OpenOnStartupFragment stores its bucket id)
        PhotoSyncPrefs.setStringPreference("pref_key_open_on_startup", holidays)
        val main = MainScreenSteps.start(emptyMap()).get()
        HostDevice.settle(10_000) { tileNames(main).size == 2 }
        assertEquals("Holidays", main.findViewById<TextView>(R.id.album_title).text.toString())
        assertEquals(listOf("IMG_0101.jpg", "IMG_0102.jpg"), tileNames(main).sorted())
    }
}
