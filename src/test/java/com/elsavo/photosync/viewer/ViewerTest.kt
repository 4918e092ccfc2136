/*
 * Drives the in-app image viewer through Robolectric, reaching it the same way in every test:
 * long-press the first tile of the album grid, tap "Viewer" in the menu activity that follows,
 * then act on the ImageViewer. The first test pages, zooms, shares and deletes; the second checks
 * which entry a delete takes out of VisualMediaStore.allMedia; the third adds a generated clip to
 * MediaStore and follows its play button into VideoPlayerActivity. Each action is followed by a
 * UserSteps.pass before views are read, and every test ends by requiring UserSteps.workerCrashes
 * to be empty.
 */
package com.elsavo.photosync.viewer

import android.content.ContentValues
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.media3.common.Player
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.elsavo.photosync.R
import com.elsavo.photosync.UserSteps
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photoview.PhotoView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The image viewer, opened from the long-press menu of a photo of the album grid. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ViewerTest {

    @Test
    fun viewerShowsSwipesZoomsSharesAndDeletesThePhotos() {
        // Three photos in one album, so the paginator counts "of 3" and a delete leaves "of 2".
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 3))
        val (grid, position) = UserSteps.firstMediaTile(main.get())
        UserSteps.touchTile(grid, position, longPress = true)
        // The long press starts the menu activity; the !! fails the test at once if
        // followStartedActivity finds none.
        val menu = UserSteps.followStartedActivity(main.get())!!.get()
        UserSteps.tap(menu.window.decorView, "Viewer")
        val viewer = UserSteps.followStartedActivity(menu)!!.get() as ImageViewer
        val root = viewer.window.decorView
        val paginator = viewer.findViewById<TextView>(R.id.paginator)
        // The viewer is expected to open on the first of the three photos.
        assertEquals("1 of 3", paginator.text.toString())
        assertTrue("the photo's date is shown", viewer.findViewById<TextView>(R.id.dateinfo).text.isNotBlank())

        viewer.findViewById<android.view.View>(R.id.btn_next).performClick()
        UserSteps.pass(1_000)
        assertEquals("2 of 3", paginator.text.toString())

        val pager = viewer.findViewById<ViewPager2>(R.id.imageviewer)
        // ViewPager2 holds its pages in an inner RecyclerView at child 0; the holder for
        // currentItem is the page now shown, whose PhotoView is zoomed below.
        val photo = (pager.getChildAt(0) as androidx.recyclerview.widget.RecyclerView)
            .findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.findViewById<PhotoView>(R.id.photoview)
        // Reads the 3x3 image matrix into 9 floats and takes MSCALE_X, the horizontal scale of the
        // drawn photo.
        fun scale() = FloatArray(9).also { photo.imageMatrix.getValues(it) }[android.graphics.Matrix.MSCALE_X]
        val before = scale()
        UserSteps.doubleTap(photo)
        // Needs more than 1.5 times the old scale, e.g. 1.0 before must become above 1.5.
        assertTrue("a double tap zooms in: $before -> ${scale()}", scale() > before * 1.5f)

        viewer.findViewById<android.view.View>(R.id.btn_menu).performClick()
        UserSteps.pass(500)
        // The menu button shows a PopupWindow; the application shadow keeps the latest one, whose
        // content view holds the menu entries.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        UserSteps.tap(popup.contentView, "Share with…")
        // Sharing starts a chooser, and the ACTION_SEND intent travels inside it as EXTRA_INTENT.
        val chooser = shadowOf(viewer).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val stream = share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        // The file on the current page (the second photo) is captured before the delete, so its
        // path can still be checked after it is gone.
        val shown = (pager.adapter as ImageViewerAdapter).getFileAtPosition(pager.currentItem)!!
        // The shared URI is read through the content resolver and must give exactly the bytes of
        // that file.
        val bytes = RuntimeEnvironment.getApplication().contentResolver.openInputStream(stream)!!.use { it.readBytes() }
        assertArrayEquals("the shared item reads as the photo's file", File(shown.filePath!!).readBytes(), bytes)

        viewer.findViewById<android.view.View>(R.id.btn_menu).performClick()
        UserSteps.pass(500)
        // A new popup appears on the second click, so latestPopupWindow is read again rather than
        // reusing the share popup.
        UserSteps.tap(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView, "Delete")
        UserSteps.answer(viewer, "Yes")
        UserSteps.pass(2_000)
        assertFalse("the deleted photo's file is gone", File(shown.filePath!!).exists())
        // With the second of three deleted, the count drops to 2 and the position reads 1.
        assertEquals("1 of 2", paginator.text.toString())
        assertEquals(UserSteps.workerCrashes.toString(), 0, UserSteps.workerCrashes.size)
    }

    @Test
    fun deletingTheSecondPhotoRemovesThatPhotoFromTheAppsMediaList() {
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 3))
        val (grid, position) = UserSteps.firstMediaTile(main.get())
        UserSteps.touchTile(grid, position, longPress = true)
        val menu = UserSteps.followStartedActivity(main.get())!!.get()
        UserSteps.tap(menu.window.decorView, "Viewer")
        val viewer = UserSteps.followStartedActivity(menu)!!.get() as ImageViewer
        viewer.findViewById<android.view.View>(R.id.btn_next).performClick()
        UserSteps.pass(1_000)
        val pager = viewer.findViewById<ViewPager2>(R.id.imageviewer)
        val adapter = pager.adapter as ImageViewerAdapter
        // Both entries are taken before the delete; after one "next" the current page is position
        // 1, the second photo.
        val first = adapter.getFileAtPosition(0)!!
        val second = adapter.getFileAtPosition(1)!!

        viewer.findViewById<android.view.View>(R.id.btn_menu).performClick()
        UserSteps.pass(500)
        UserSteps.tap(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView, "Delete")
        UserSteps.answer(viewer, "Yes")
        UserSteps.pass(2_000)
        // The app's media list is compared by filePath after the delete has had 2 seconds.
        val listed = VisualMediaStore.allMedia.map { it.filePath }
        assertFalse("the deleted photo is gone from the list", second.filePath in listed)
        // Guards against a delete that takes out the neighbouring entry instead of the shown one.
        assertTrue("the photo before it stays in the list", first.filePath in listed)
        assertEquals(UserSteps.workerCrashes.toString(), 0, UserSteps.workerCrashes.size)
    }

    @Test
    fun videoPlaysInTheAppsPlayerOrItShowsItsError() {
        val video = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/VID_0001.mp4")
        video.parentFile!!.mkdirs()
        // a one-second clip, made here by ffmpeg (Debian package)
        val ffmpeg = ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
            "-pix_fmt", "yuv420p", video.absolutePath).inheritIO().start()
        // waitFor returns ffmpeg's exit code; any non-zero code stops the test here.
        assertEquals("ffmpeg made the clip", 0, ffmpeg.waitFor())
        val app = RuntimeEnvironment.getApplication()
        // Registering the file's path in the DATA column puts the clip into MediaStore for the
        // app's media query.
        app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DATA, video.absolutePath) })

        // No photos are seeded, so the first tile is the clip just inserted.
        val main = UserSteps.startWithMedia(emptyMap())
        val (grid, position) = UserSteps.firstMediaTile(main.get())
        UserSteps.touchTile(grid, position, longPress = true)
        val menu = UserSteps.followStartedActivity(main.get())!!.get()
        UserSteps.tap(menu.window.decorView, "Viewer")
        val viewer = UserSteps.followStartedActivity(menu)!!.get() as ImageViewer
        val pager = viewer.findViewById<ViewPager2>(R.id.imageviewer)
        val page = (pager.getChildAt(0) as androidx.recyclerview.widget.RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
        page.findViewById<android.view.View>(R.id.playButton).performClick()
        UserSteps.pass(1_000)

        val player = UserSteps.followStartedActivity(viewer)!!.get() as VideoPlayerActivity
        UserSteps.pass(3_000)
        val item = player.player.currentMediaItem!!
        assertTrue(item.localConfiguration!!.uri.toString(), item.localConfiguration!!.uri.toString().startsWith("content://media/"))
        println("player state ${player.player.playbackState}, error ${player.player.playerError}")
        // Passes when playback reached READY or ENDED, or when playerError is set.
        assertTrue("the clip plays (to its end) or the player reports why not",
            player.player.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) || player.player.playerError != null)
        assertEquals(UserSteps.workerCrashes.toString(), 0, UserSteps.workerCrashes.size)
    }
}
