/*
 * Acts as another app's share sheet, sending two photos to the main activity. After the library
 * loads, the action menu should open with a Selected entry counting the two shared items, plus the
 * Computer and Dropbox targets. The shared URIs are looked up in the media provider by display
 * name, so they point at the same rows the app scans.
 */
package com.elsavo.photosync.mainscreen

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.mainscreen.MainScreenSteps.started
import com.elsavo.photosync.mainscreen.MainScreenSteps.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps.tileNames
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A10: another app shares photos into this one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShareIntoAppTest {

    /**
     * Finds the provider row with this display name and appends its _id to the images URI, taking
     * the first match. An unknown name fails at getLong, because the cursor has no row to read.
     */
    private fun mediaUri(name: String): Uri = RuntimeEnvironment.getApplication().contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "_display_name=?", arrayOf(name), null)!!
        .use { it.moveToFirst(); ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) }

    @Test
    fun sharedItemsOpenTheActionMenuOnItsSendTab() {
        HostDevice.addPhotos(linkedMapOf("Camera" to 3))
        // another app's share sheet: two photos as content URIs of the media provider
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
            .setClassName(RuntimeEnvironment.getApplication(), PhotoSyncMainActivity::class.java.name)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(mediaUri("IMG_0001.jpg"), mediaUri("IMG_0003.jpg")))
        val controller = Robolectric.buildActivity(PhotoSyncMainActivity::class.java, share).setup()
        HostDevice.settle(3_000)
        // Permission prompts can come one after another, so each prompt is granted and followed by
        // a wait until no further prompt is pending.
        while (HostDevice.answerPermissionPrompt(controller, grant = true) != null) HostDevice.settle(2_000)
        val main = controller.get()
        HostDevice.settle(10_000) { tileNames(main).size == 3 }
        val menu = started(main, ActionMenu::class.java).get()
        val shown = texts(menu)
        println("A10 menu $shown")
        assertTrue(shown.toString(), "Selected photos and videos (2)" in shown)
        assertTrue(shown.toString(), shown.containsAll(listOf("Computer", "Dropbox")))
    }
}
