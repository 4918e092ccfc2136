/*
 * Checks that a launch with media access granted ends with both of the device's albums in the
 * album drawer. Photos go in first, every permission prompt is answered with yes, then the
 * drawer's texts are read again after each one-second wait, at most ten times, until "Holidays"
 * shows.
 */
package com.elsavo.photosync

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's start from its launcher, as AppStart runs it, with and without the user granting media access. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainScreenTest {

    @Test
    fun startListsTheAlbumsOfTheMediaOnTheDevice() {
        HostDevice.addPhotos(linkedMapOf("Camera" to 3, "Holidays" to 2))
        val controller = HostDevice.launch()
        HostDevice.settle(3_000)
        // The first prompt must come; any further ones are answered in the loop below, each
        // followed by a wait.
        assertNotNull("the app asks for media access", HostDevice.answerPermissionPrompt(controller, grant = true))
        while (HostDevice.answerPermissionPrompt(controller, grant = true) != null) HostDevice.settle(2_000)
        HostDevice.settle(3_000)
        HostDevice.openAlbumDrawer(controller.get())

        var texts = HostDevice.albumDrawerTexts(controller.get())
        for (wait in 1..10) {
            if (texts.any { it.startsWith("Holidays") }) break
            HostDevice.settle(1_000)
            texts = HostDevice.albumDrawerTexts(controller.get())
        }
        assertTrue(texts.toString(), texts.any { it.startsWith("Camera") })
        assertTrue(texts.toString(), texts.any { it.startsWith("Holidays") })
    }
}
