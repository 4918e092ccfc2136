package com.elsavo.photosync.media

import android.app.Activity
import android.provider.MediaStore
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.UserSteps
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.MediaContextActivity
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The long-press menu on a photo of the album grid, and what its actions do to the photo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostMediaScannerShadow::class])
class MediaContextTest {

    @Test
    fun longPressOpensTheMediaContextAndMarksThePhotoSynced() {
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 3, "Holidays" to 2))
        lateinit var grid: androidx.recyclerview.widget.RecyclerView
        var position = 0
        var id = ""
        // the app's start rescans the library more than once (the store is rebuilt): wait until the grid's first photo is in it
        HostDevice.settle(15_000) {
            runCatching {
                UserSteps.firstMediaTile(main.get()).let { grid = it.first; position = it.second }
                id = (grid.adapter as AlbumContentAdapter).getItemAt(position)!!.getSelectionIdentifier()
                VisualMediaStore.getMediaFileWithIdOrUri(id) != null
            }.getOrDefault(false)
        }
        assertTrue(VisualMediaStore.getMediaFileWithIdOrUri(id)!!.isNew)

        UserSteps.touchTile(grid, position, longPress = true)
        val menu = UserSteps.followStartedActivity(main.get())!!
        assertTrue(menu.get() is MediaContextActivity)
        val texts = HostDevice.visibleTexts(menu.get().window.decorView).map { it.second }
        assertTrue(texts.toString(), texts.containsAll(listOf("Viewer", "Moving", "Mark as new", "Mark as synced", "Delete")))

        UserSteps.tap(menu.get().window.decorView, "Mark as synced")
        UserSteps.pass(2_000)
        assertFalse("the store has the photo as synced", AppPreferences.isNew(VisualMediaStore.getMediaFileWithIdOrUri(id)!!))
        assertTrue(menu.get().isFinishing)
        assertEquals(UserSteps.workerCrashes.toString(), 0, UserSteps.workerCrashes.size)
    }

    @Test
    fun moveAndCopyAPhotoToAnotherAlbum() {
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 3, "Holidays" to 2))
        val counts = mutableMapOf("Camera" to 3, "Holidays" to 2)
        val moved = toOtherAlbum(main, "Moving")
        assertFalse("the moved photo left its album", moved.first.exists())
        assertTrue("the moved photo is in the other album", moved.second.exists())
        counts.merge(moved.first.parentFile!!.name, -1, Int::plus)
        counts.merge(moved.second.parentFile!!.name, 1, Int::plus)
        assertAlbums(main.get(), counts)
        val copied = toOtherAlbum(main, "Copy")
        assertTrue("the copied photo stays in its album", copied.first.exists())
        assertTrue("the copy is in the other album", copied.second.exists())
        counts.merge(copied.second.parentFile!!.name, 1, Int::plus)
        assertAlbums(main.get(), counts)
        // the host's media scanner (as a device's) put the new files into the media provider: it lists the albums' files
        val listed = RuntimeEnvironment.getApplication().contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        val files = counts.keys.flatMap { File(moved.first.parentFile!!.parentFile, it).listFiles()!!.map { f -> f.path } }
        assertEquals(files.sorted(), listed.sorted())
        assertTrue(listed.toString(), listed.containsAll(listOf(moved.second.path, copied.second.path)))
        assertEquals(UserSteps.workerCrashes.toString(), 0, UserSteps.workerCrashes.size)
    }

    /** The album drawer lists each album with the number of photos the user expects in it. */
    private fun assertAlbums(main: Activity, counts: Map<String, Int>) {
        HostDevice.openAlbumDrawer(main)
        val drawer = HostDevice.albumDrawerTexts(main)
        println("albums: $drawer")
        assertTrue(drawer.toString(), drawer.containsAll(counts.map { (album, n) -> "$album ($n)" }))
    }

    /** Long-press on the first photo, [action] (move or copy), pick the other album; the photo's file and its new file. */
    private fun toOtherAlbum(mainController: ActivityController<out Activity>, action: String): Pair<File, File> {
        val main = mainController.get()
        val (grid, position) = UserSteps.firstMediaTile(main)
        val source = File((grid.adapter as AlbumContentAdapter).getItemAt(position)!!.filePath!!)
        val target = if (source.parentFile!!.name == "Camera") "Holidays" else "Camera"
        UserSteps.touchTile(grid, position, longPress = true)
        val menu = UserSteps.followStartedActivity(main)!!
        mainController.pause() // the menu, the album picker and the progress HUD cover the main screen
        UserSteps.tap(menu.get().window.decorView, action)
        val picker = UserSteps.followStartedActivity(menu.get())!!
        val row = HostDevice.visibleTexts(picker.get().window.decorView).map { it.second }.first { it.startsWith(target) }
        while (shadowOf(picker.get()).nextStartedActivity != null) Unit
        UserSteps.tap(picker.get().window.decorView, row)
        if (shadowOf(picker.get()).peekNextStartedActivity() != null) {
            // a folder without a write grant: the app explains, the user taps Change and allows DCIM in the system's picker
            UserSteps.answer(picker.get(), "Change")
            UserSteps.pickFolder(picker.get(), "primary:DCIM")
        }
        UserSteps.tap(picker.get().window.decorView, "Select")
        val result = shadowOf(picker.get())
        assertTrue(picker.get().isFinishing)
        shadowOf(menu.get()).receiveResult(picker.intent, result.resultCode, result.resultIntent)
        UserSteps.pass(1_000)
        val hud = UserSteps.followStartedActivity(main)!!
        UserSteps.pass(3_000)
        hud.get().let { if (!it.isFinishing) println("HUD: " + HostDevice.visibleTexts(it.window.decorView)) }
        mainController.resume() // the HUD has closed: the main screen is back
        UserSteps.pass(3_000)
        return source to File(source.parentFile!!.parentFile, target + "/" + source.name)
    }
}
