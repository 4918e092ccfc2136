package com.elsavo.photosync.media

import android.app.Activity
import android.provider.MediaStore
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.UserSteps
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.MediaContextActivity
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.settings.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import org.robolectric.annotation.Config

/** The long-press menu on a photo of the album grid, and what its actions do to the photo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MediaContextTest {

    @Test
    fun longPressOpensTheMediaContextAndMarksThePhotoSynced() {
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 3, "Holidays" to 2))
        val (grid, position) = UserSteps.firstMediaTile(main.get())
        val id = (grid.adapter as AlbumContentAdapter).getItemAt(position)!!.getSelectionIdentifier()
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
        val moved = toOtherAlbum(main.get(), "Moving")
        assertFalse("the moved photo left its album", moved.first.exists())
        assertTrue("the moved photo is in the other album", moved.second.exists())
        val copied = toOtherAlbum(main.get(), "Copy")
        assertTrue("the copied photo stays in its album", copied.first.exists())
        assertTrue("the copy is in the other album", copied.second.exists())
        // the media provider's rows for the new files come from the system's media scanner, which this host lacks (open)
        assertEquals(UserSteps.workerCrashes.toString(), 0, UserSteps.workerCrashes.size)
    }

    /** Long-press on the first photo, [action] (move or copy), pick the other album; the photo's file and its new file. */
    private fun toOtherAlbum(main: Activity, action: String): Pair<File, File> {
        val (grid, position) = UserSteps.firstMediaTile(main)
        val source = File((grid.adapter as AlbumContentAdapter).getItemAt(position)!!.filePath!!)
        val target = if (source.parentFile!!.name == "Camera") "Holidays" else "Camera"
        UserSteps.touchTile(grid, position, longPress = true)
        val menu = UserSteps.followStartedActivity(main)!!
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
        return source to File(source.parentFile!!.parentFile, target + "/" + source.name)
    }
}
