/*
 * Walks Settings > About as a user would: it checks that the version string is shown, opens each
 * legal page and records the URL its WebView loaded, then taps Contact us. The back helper pops
 * the settings fragment stack to a given depth between steps, so each tap starts from the right
 * page.
 */
package com.elsavo.photosync.settings

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.UserSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * I8: Settings > About shows the app's version; Legal and privacy opens the privacy policy, the terms and the
 * licences, each as its web page; "Contact us" with no mail app on the device shows the app's own message.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AboutSettingsTest {
    @Test
    fun aboutShowsTheVersionAndTheLegalPagesAndContact() {
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 1))
        UserSteps.tap(main.get().window.decorView, "Settings")
        val settings = UserSteps.followStartedActivity(main.get())!!.get()
        // Opens the About page through its preference key rather than its title.
        Screens.tapEntry(settings, "pref_key_about_contact")
        val about = HostDevice.visibleTexts(Screens.page(settings).requireView()).map { it.second }
        println("about: $about")
        assertTrue(about.toString(), about.contains(PhotoSyncApp.getAppVersionString()))

        UserSteps.tapSettingsRow(settings, "Legal and privacy")
        val pages = linkedMapOf<String, String?>()
        for (title in listOf("Privacy policy", "Terms and conditions", "Licenses")) {
            UserSteps.tapSettingsRow(settings, title)
            val top = (settings as FragmentActivity).supportFragmentManager.findFragmentById(R.id.settings)!!
            // Null when the top page has no WebView, or when that WebView has loaded nothing.
            pages[title] = webViewIn(top.requireView())?.let { shadowOf(it).lastLoadedUrl }
            // Pops back until two entries remain, which is the Legal and privacy page, so the next
            // title can be tapped there.
            SettingsRows.back(settings, to = 2)
        }
        println("legal pages: $pages")
        assertTrue(pages.toString(), pages.values.all { it != null && it.startsWith("https://") })
        // Three different URLs, so each title opens its own page and not a shared one.
        assertEquals(pages.toString(), 3, pages.values.toSet().size)

        // One entry left is the About page, where Contact us is listed.
        SettingsRows.back(settings, to = 1)
        UserSteps.tapSettingsRow(settings, "Contact us")
        val message = UserSteps.followStartedActivity(settings)!!.get()
        val texts = HostDevice.visibleTexts(message.window.decorView).map { it.second }
        println("contact: $texts")
        // With no mail app installed, the app's own message screen is the activity that gets
        // started.
        assertTrue(texts.toString(), texts.contains("No email app is installed."))
    }

    /**
     * Searches depth-first and returns the first WebView in child order, or null if there is none.
     */
    private fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }
}
