/*
 * Tests what a new user meets. The first test launches with photos and answers each permission
 * prompt with a grant until none is left. Along the way it records the permissions asked and the
 * actions of the activities started, then checks the set, the order, that no manage-media settings
 * screen opened, and that the album drawer lists Camera. The second opens Quick start from
 * Settings, moves one page with Continue, and closes it.
 */
package com.elsavo.photosync.onboarding

import android.Manifest
import android.provider.Settings
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.UserSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What the app asks a new user for on its first start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingTest {

    @Test
    fun firstStartAsksForEachPermissionInTurnAndThenListsTheAlbums() {
        HostDevice.addPhotos(linkedMapOf("Camera" to 2))
        val controller = HostDevice.launch()
        HostDevice.settle(3_000)
        val asked = mutableListOf<String>()
        val opened = mutableListOf<String?>()
        while (true) {
            // generateSequence stops at the first null, and nextStartedActivity takes each intent
            // off the queue, so every started activity is recorded once even across loop rounds.
            generateSequence { shadowOf(controller.get()).nextStartedActivity }.forEach { opened.add(it.action) }
            // A null result means no prompt is pending and ends the loop; otherwise it is the list
            // of permissions that prompt asked for.
            val answered = HostDevice.answerPermissionPrompt(controller, grant = true) ?: break
            asked.addAll(answered)
            // Gives the app time to handle the grant and show its next prompt before the next
            // round.
            HostDevice.settle(2_000)
        }
        // Drains activities started after the last answered prompt, which the loop's break
        // skipped.
        generateSequence { shadowOf(controller.get()).nextStartedActivity }.forEach { opened.add(it.action) }
        println("asked: $asked, opened: $opened")
        assertTrue(asked.toString(), asked.containsAll(listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_MEDIA_LOCATION)))
        // media access comes first, media location after it; media management (MANAGE_MEDIA) is granted with the install here
        assertTrue(asked.toString(), asked.indexOf(Manifest.permission.READ_MEDIA_IMAGES) < asked.indexOf(Manifest.permission.ACCESS_MEDIA_LOCATION))
        // Entries in opened may be null for intents without an action; the check only needs the
        // settings action to be absent.
        assertTrue("no system settings screen was needed: $opened", Settings.ACTION_REQUEST_MANAGE_MEDIA !in opened)
        HostDevice.openAlbumDrawer(controller.get())
        val albums = HostDevice.albumDrawerTexts(controller.get())
        assertTrue(albums.toString(), albums.any { it.startsWith("Camera") })
    }

    @Test
    fun quickStartFromSettingsShowsItsPagesAndCloses() {
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 1))
        UserSteps.tap(main.get().window.decorView, "Settings")
        val settings = UserSteps.followStartedActivity(main.get())!!.get()
        UserSteps.tapSettingsRow(settings, "Quick start")
        val quickStart = UserSteps.followStartedActivity(settings)!!.get()
        val pager = quickStart.findViewById<ViewPager>(R.id.pager)
        // Looks up the child whose tag equals the page, because a ViewPager's child order need not
        // follow page order. first throws if no kept child carries that tag, and a non-Int tag
        // throws ClassCastException.
        fun title(page: Int) = pager.getChildAt((0 until pager.childCount).first { (pager.getChildAt(it).tag as Int?) == page })
            .findViewById<TextView>(R.id.quickstartTitle).text.toString()
        assertTrue(pager.adapter!!.count >= 5)
        assertEquals(0, pager.currentItem)
        assertEquals("Welcome", title(0))
        UserSteps.tap(quickStart.window.decorView, "Continue")
        // Lets the pager's scroll settle before currentItem is read.
        UserSteps.pass(1_500)
        assertEquals(1, pager.currentItem)
        assertEquals("Select", title(1))
        UserSteps.tap(quickStart.window.decorView, "Close")
        assertTrue(quickStart.isFinishing)
    }
}
