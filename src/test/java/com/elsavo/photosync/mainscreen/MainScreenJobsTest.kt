/*
 * Drives the main screen's overflow menu through MainScreenSteps and checks what the screen then
 * shows. It covers filters and name sorting over three photos and one video, list and view modes,
 * album info counts, select all, none and range, and marking files synced or new. Those counts are
 * checked in the status line, the album drawer and the action menu. Each step waits with
 * HostDevice.settle for the expected tiles or status before asserting. A separate class destroys
 * the main screen and then reads VisualMediaStore's private observers list by reflection; neither
 * the album drawer fragment nor the album content fragment may remain there.
 */
package com.elsavo.photosync.mainscreen

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.activities.HUDAlbumInfo
import com.elsavo.photosync.viewer.ImageViewer
import org.robolectric.Shadows.shadowOf
import com.elsavo.photosync.mainscreen.MainScreenSteps.overflow
import com.elsavo.photosync.mainscreen.MainScreenSteps.status
import com.elsavo.photosync.mainscreen.MainScreenSteps.tapMenu
import com.elsavo.photosync.mainscreen.MainScreenSteps.tapTile
import com.elsavo.photosync.mainscreen.MainScreenSteps.tileNames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The main screen's own jobs: A6 view options, A7 album info, B1 modify selection, B2 mark synced / new. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainScreenJobsTest {

    @Test
    fun viewOptionsFilterSortLayoutAndViewModeOfTheAlbum() {
        // The video goes in before start, so it is in the media provider at the first load; start
        // itself waits only for the three photos, hence the wait for four tiles after it.
        MainScreenSteps.addFile("Camera", "VID_0001.mp4", "video/mp4")
        val main = MainScreenSteps.start(linkedMapOf("Camera" to 3)).get()
        HostDevice.settle(5_000) { tileNames(main).size == 4 }
        println("A6 start " + tileNames(main) + " / " + MainScreenSteps.texts(main))
        overflow(main, "Filters"); tapMenu("Videos")
        HostDevice.settle(5_000) { tileNames(main).size == 1 }
        assertEquals(listOf("VID_0001.mp4"), tileNames(main))
        overflow(main, "Filters"); tapMenu("Photos")
        HostDevice.settle(5_000) { tileNames(main).size == 3 }
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg"), tileNames(main).sorted())
        overflow(main, "Filters"); tapMenu("All photos and videos")
        overflow(main, "Sort by"); tapMenu("Name")
        HostDevice.settle(3_000)
        // Ascending by name, so all IMG files come before VID_0001.
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg", "VID_0001.mp4"), tileNames(main))
        // Picking Name a second time reverses the order: VID_0001 first, then IMG_0003 down to
        // IMG_0001.
        overflow(main, "Sort by"); tapMenu("Name")
        HostDevice.settle(3_000)
        assertEquals(listOf("VID_0001.mp4", "IMG_0003.jpg", "IMG_0002.jpg", "IMG_0001.jpg"), tileNames(main))

        overflow(main, "Switch to list view")
        HostDevice.settle(2_000)
        val layout = MainScreenSteps.grid(main).layoutManager
        // List view passes either as a non-grid layout manager or as a grid with a single span.
        assertTrue(layout.toString(), layout !is GridLayoutManager || layout.spanCount == 1)
        assertEquals(4, tileNames(main).size)
        // view mode: a tap opens the item instead of selecting it
        overflow(main, "Switch to view mode")
        tapTile(main, "IMG_0001.jpg")
        // In view mode the tap starts an activity instead of selecting; the wait ends once an
        // intent is recorded, and the count stays at 0 selected.
        HostDevice.settle(5_000) { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(status(main), status(main).contains("0 selected"))
        assertEquals(ImageViewer::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }

    @Test
    fun albumInfoCountsPhotosAndVideos() {
        MainScreenSteps.addFile("Camera", "VID_0001.mp4", "video/mp4")
        val main = MainScreenSteps.start(linkedMapOf("Camera" to 2, "Holidays" to 1)).get()
        HostDevice.settle(5_000) { tileNames(main).size == 4 }
        overflow(main, "Album info")
        val info = MainScreenSteps.started(main, HUDAlbumInfo::class.java).get()
        // toMap keys each pair by its first element, which the lookups below use as view names
        // such as text_photos.
        val texts = HostDevice.visibleTexts(info.window.decorView).toMap()
        // Two Camera photos plus one Holidays photo give 3; the single mp4 gives 1 video; no raw
        // files were added, so 0.
        assertEquals(texts.toString(), "3", texts["text_photos"])
        assertEquals(texts.toString(), "1", texts["text_videos"])
        assertEquals(texts.toString(), "0", texts["text_raw"])
    }

    @Test
    fun modifySelectionSelectsAllNoneAndARange() {
        val main = MainScreenSteps.start(linkedMapOf("Camera" to 4)).get()
        assertTrue(status(main), status(main).contains("0 selected"))
        overflow(main, "Modify selection"); tapMenu("Select all")
        HostDevice.settle(3_000) { status(main).contains("4 selected") }
        assertTrue(status(main), status(main).contains("4 selected"))
        overflow(main, "Modify selection"); tapMenu("Deselect all")
        HostDevice.settle(3_000) { status(main).contains("0 selected") }
        assertTrue(status(main), status(main).contains("0 selected"))
        val names = tileNames(main)
        overflow(main, "Modify selection"); tapMenu("Select range")
        // For the range, the first tile is tapped twice and then the third tile; tiles one to
        // three give 3 selected.
        tapTile(main, names[0], taps = 2)
        tapTile(main, names[2])
        println("B1 range " + status(main))
        assertTrue(status(main), status(main).contains("3 selected"))
    }

    @Test
    fun markSelectedSyncedAndNewUpdatesCountsAtOnce() {
        val main = MainScreenSteps.start(linkedMapOf("Camera" to 3)).get()
        assertTrue(status(main), status(main).contains("3 new"))
        val names = tileNames(main)
        // Two of the three new tiles are selected; marking them synced leaves 3 - 2 = 1 new and 2
        // synced.
        tapTile(main, names[0]); tapTile(main, names[1])
        assertTrue(status(main), status(main).contains("2 selected"))
        overflow(main, "Modify selection"); tapMenu("Mark selected as synced")
        HostDevice.settle(3_000) { status(main).contains("1 new") }
        assertTrue(status(main), status(main).contains("1 new"))
        HostDevice.openAlbumDrawer(main)
        println("B2 drawer " + HostDevice.albumDrawerTexts(main))
        assertTrue(HostDevice.albumDrawerTexts(main).containsAll(listOf("New files (1)", "Synced files (2)")))
        (main as com.elsavo.photosync.activities.PhotoSyncMainActivity).closeDrawer()
        HostDevice.settle(500)
        // Marking one synced tile as new gives 1 + 1 = 2 new and 2 - 1 = 1 synced, checked in the
        // status line, in the action menu's send count and in the drawer.
        tapTile(main, names[0])
        overflow(main, "Modify selection"); tapMenu("Mark selected as new")
        HostDevice.settle(3_000) { status(main).contains("2 new") }
        assertTrue(status(main), status(main).contains("2 new"))
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = MainScreenSteps.started(main, ActionMenu::class.java).get()
        assertTrue(MainScreenSteps.texts(menu).toString(), "New photos and videos (2)" in MainScreenSteps.texts(menu))
        HostDevice.openAlbumDrawer(main)
        val drawer = HostDevice.albumDrawerTexts(main)
        assertTrue(drawer.toString(), drawer.containsAll(listOf("New files (2)", "Synced files (1)")))
    }
}

/** A4 album list: once the user has closed the main screen, the media store no longer keeps its album drawer or album grid. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AlbumDrawerClosedTest {
    @Test
    fun theMediaStoreLetsGoOfAClosedScreensAlbumDrawer() {
        val controller = MainScreenSteps.start(linkedMapOf("Camera" to 2))
        val main = controller.get() as com.elsavo.photosync.activities.PhotoSyncMainActivity
        val drawer = main.get_albumSidebarFragment()!!
        val albums = main.supportFragmentManager.findFragmentById(com.elsavo.photosync.R.id.albumcontent)!!
        // Full teardown followed by a settle, so the fragments' destroy callbacks have run before
        // the observers list is read.
        controller.pause().stop().destroy()
        HostDevice.settle(1_000)
        // The list is private, so it is read by reflection from the VisualMediaStore object; ===
        // compares identity, so only these exact fragment instances count.
        val observers = com.elsavo.photosync.VisualMediaStore::class.java.getDeclaredField("observers")
            .apply { isAccessible = true }.get(com.elsavo.photosync.VisualMediaStore) as List<*>
        assertTrue(observers.none { it === drawer || it === albums })
    }
}
