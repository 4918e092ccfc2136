/*
 * Runs the quick start pager from its first page to its last with the continue button, checks that
 * the last tap finishes the screen, then returns to Settings and opens New features. After each
 * tap the test waits and draws three frames. The quick start controller is then taken down and the
 * Settings controller is paused and resumed, so the later tap on Settings reaches a resumed
 * screen.
 */
package com.elsavo.photosync.onboarding

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.UserSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A9: the quick start and the new features screen, where the app offers them (Settings, Help). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class QuickStartTest {

    /** The host draws a frame, as the display does between two taps (a pager's settling scroll ends in a draw). */
    private fun frame(root: View) = root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))

    @Test
    fun quickStartRunsToItsLastPageAndFinishesThenNewFeaturesShowsAndCloses() {
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 1))
        UserSteps.tap(main.get().window.decorView, "Settings")
        val settingsScreen = UserSteps.followStartedActivity(main.get())!!
        val settings = settingsScreen.get()

        UserSteps.tapSettingsRow(settings, "Quick start")
        val quickStartScreen = UserSteps.followStartedActivity(settings)!!
        val quickStart = quickStartScreen.get()
        val pager = quickStart.findViewById<ViewPager>(R.id.pager)
        val next = quickStart.findViewById<Button>(R.id.continueButton)
        val pages = pager.adapter!!.count
        // The loop and the page checks below depend on this count.
        assertEquals(5, pages) // release 40 (unpaid)
        // With 5 pages, 4 taps move currentItem from 0 to 4; on every page before the last, the
        // button must still read Continue.
        repeat(pages - 1) {
            assertEquals("Continue", next.text.toString())
            next.performClick()
            UserSteps.pass(1_500)
            // Three frames 300 ms apart give the scroll the draws it ends on before the next tap.
            repeat(3) { frame(quickStart.window.decorView); UserSteps.pass(300) }
        }
        assertEquals(pages - 1, pager.currentItem)
        assertEquals("Finish", next.text.toString())
        // Checked before the Finish tap, so the later isFinishing shows that the tap itself
        // finished the screen.
        assertFalse(quickStart.isFinishing)
        next.performClick()
        UserSteps.pass(1_000)
        assertTrue(quickStart.isFinishing)
        // the system takes the finished screen down and brings Settings back to the front
        quickStartScreen.pause().stop().destroy()
        // Moves Settings back to resumed, as it would be once it is in front again.
        settingsScreen.pause().resume()
        UserSteps.pass(1_000)

        UserSteps.tapSettingsRow(settings, "New features")
        val newFeatures = UserSteps.followStartedActivity(settings)!!.get()
        // visibleTexts returns pairs, and only the text half is kept.
        val texts = HostDevice.visibleTexts(newFeatures.window.decorView).map { it.second }
        assertTrue(texts.toString(), "New features" in texts)
        // Trimmed because the shown line may carry surrounding whitespace.
        assertTrue(texts.toString(), "Transfer photos and videos to your own PhotoPrism server." in texts.map { it.trim() })
        UserSteps.tap(newFeatures.window.decorView, "Continue")
        assertTrue(newFeatures.isFinishing)
    }
}
