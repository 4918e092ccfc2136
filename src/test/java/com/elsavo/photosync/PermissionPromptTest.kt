/*
 * Checks that refusing media access leaves the app on its no-permissions view and keeps the
 * device's "Camera" album out of the album drawer. The prompt's answer returns the permissions it
 * asked for, which must include READ_MEDIA_IMAGES.
 */
package com.elsavo.photosync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's start from its launcher when the user refuses media access. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PermissionPromptTest {

    @Test
    fun withoutMediaAccessTheAppShowsItsPermissionPromptInsteadOfAlbums() {
        HostDevice.addPhotos(linkedMapOf("Camera" to 1))
        val controller = HostDevice.launch()
        HostDevice.settle(3_000)
        val asked = HostDevice.answerPermissionPrompt(controller, grant = false)
        // asked is null when no prompt was shown, so the !! fails the test there.
        assertTrue(asked.toString(), asked!!.contains(android.Manifest.permission.READ_MEDIA_IMAGES))
        HostDevice.settle(3_000)

        val activity = controller.get()
        val prompt = activity.findViewById<android.view.View>(R.id.no_permissions_description) as android.widget.TextView?
        assertNotNull("the no-permissions view is shown", prompt)
        // The visibility checked is that of the description's parent, the view that holds it.
        assertEquals(android.view.View.VISIBLE, (prompt!!.parent as android.view.View).visibility)
        HostDevice.openAlbumDrawer(activity)
        val texts = HostDevice.albumDrawerTexts(activity)
        assertFalse(texts.toString(), texts.any { it.startsWith("Camera") })
    }
}
