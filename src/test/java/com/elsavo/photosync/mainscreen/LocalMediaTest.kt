package com.elsavo.photosync.mainscreen

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.mainscreen.MainScreenSteps.overflow
import com.elsavo.photosync.mainscreen.MainScreenSteps.tapMenu
import com.elsavo.photosync.mainscreen.MainScreenSteps.tapTile
import com.elsavo.photosync.mainscreen.MainScreenSteps.tileNames
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What the main screen does with the device's media: B3 delete (B5 share out: ShareOutTest, in a JVM of its own). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LocalMediaTest {

    /** Selects the tiles [names] and deletes them through Modify selection > Delete selected. */
    private fun deleteSelected(main: android.app.Activity, vararg names: String) {
        val count = tileNames(main).size
        names.forEach { tapTile(main, it) }
        overflow(main, "Modify selection"); tapMenu("Delete selected")
        HostDevice.settle(8_000) { tileNames(main).size == count - names.size }
    }

    @Test
    fun deleteSelectedTrashesOrDeletesAsTheTrashSettingSays() {
        val files = HostDevice.addPhotos(linkedMapOf("Camera" to 4)).associateBy { it.name }
        val main = MainScreenSteps.start(emptyMap()).get()
        HostDevice.settle(10_000) { tileNames(main).size == 4 }
        // the Expert settings' "trash deleted media" switch (PREF_KEY_DELETE_USE_TRASH), on
        PhotoSyncPrefs.setBoolPreference("PREF_KEY_DELETE_USE_TRASH", true)
        deleteSelected(main, "IMG_0001.jpg", "IMG_0002.jpg")
        assertEquals(listOf("IMG_0003.jpg", "IMG_0004.jpg"), tileNames(main).sorted())
        assertTrue(files.getValue("IMG_0001.jpg").exists() && files.getValue("IMG_0002.jpg").exists())
        // and off: deleted for good
        PhotoSyncPrefs.setBoolPreference("PREF_KEY_DELETE_USE_TRASH", false)
        deleteSelected(main, "IMG_0003.jpg")
        assertEquals(listOf("IMG_0004.jpg"), tileNames(main))
        assertFalse(files.getValue("IMG_0003.jpg").exists())
        assertTrue(files.getValue("IMG_0004.jpg").exists())
    }
}

/** The album list's animated removal of a photo, here its last tile: the list drops the tile. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LocalMediaAnimatedRemovalTest {
    @Test
    fun theAnimatedRemovalOfTheLastPhotoDropsItsTile() {
        HostDevice.addPhotos(linkedMapOf("Camera" to 3))
        val main = MainScreenSteps.start(emptyMap()).get()
        HostDevice.settle(10_000) { tileNames(main).size == 3 }
        val adapter = MainScreenSteps.grid(main).adapter as com.elsavo.photosync.adapters.AlbumContentAdapter
        val last = adapter.entries!!.last()
        adapter.removeMediaFileAnimated(last)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        HostDevice.settle(2_000) { tileNames(main).size == 2 }
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg") - last.filename, tileNames(main).sorted())
    }
}
