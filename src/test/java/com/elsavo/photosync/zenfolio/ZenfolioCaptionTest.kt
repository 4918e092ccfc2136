package com.elsavo.photosync.zenfolio

import android.app.Activity
import android.view.View
import androidx.preference.PreferenceGroupAdapter
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.metadata.RuleSteps
import com.elsavo.photosync.s3.SendSteps
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.SettingsRows
import com.elsavo.photosync.webdav.WebDavUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zenfolio.ZenfolioServer

/** I3 "Save caption as" on Zenfolio, against the stand-in of its JSON API (stubs/zenfolio). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ZenfolioCaptionTest {
    private val server = ZenfolioServer("alice", "secret1")

    @Before fun start() = server.start()
    @After fun stop() { server.stop(); HostDevice.failOnUncaught() }

    /** The titles and summaries of the rows of the topmost settings page, as its list's adapter holds them. */
    private fun rows(settings: Activity): List<String> {
        val adapter = Screens.page(settings).listView?.adapter as? PreferenceGroupAdapter ?: return emptyList()
        return (0 until adapter.itemCount).mapNotNull { adapter.getItem(it) }.flatMap { listOfNotNull(it.title?.toString(), it.summary?.toString()) }
    }

    /** Waits until the page's rows have stopped changing (its rebuilds are over) and [done] holds for them. */
    private fun settledRows(settings: Activity, done: (List<String>) -> Boolean): List<String> {
        var seen: List<String> = emptyList()
        var since = System.currentTimeMillis()
        val settled = FtpHosts.waitFor(settings, 30_000) {
            val now = rows(settings)
            if (now != seen) { seen = now; since = System.currentTimeMillis() }
            done(now) && System.currentTimeMillis() - since > 2_000
        }
        assertTrue("the settled page: $seen", settled)
        return seen
    }

    /** Save caption as > Caption on the account's page, after the album was chosen: the caption typed before the upload is the photo's Caption. */
    @Test
    fun theTypedCaptionIsSavedAsThePhotosCaption() {
        val trip = server.addPhotoSet("Trip")
        BillingHost.own(BillingHost.PHOTO_SERVICES)
        val main = FtpHosts.start(linkedMapOf("Camera" to 1)).get().also { AppPreferences.updateServices() }
        val settings = FtpHosts.openSettings(main)
        WebDavUser.tap(settings.get(), "Configure")
        WebDavUser.tap(settings.get(), "Zenfolio")
        ZenfolioTest.signIn(settings.get(), server)
        val configuration = { AppPreferences.serviceWithName("zenfolio")?.let { AppPreferences.configurationsForService(it) }?.lastOrNull() }
        HostDevice.settle(20_000) { configuration()?.isConfigured == true }

        // Destination folder: the folder browser lists the photo set Trip; chosen, Select
        while (shadowOf(settings.get()).nextStartedActivityForResult != null) Unit
        println("page: ${settledRows(settings.get()) { "Destination folder" in it }}")
        WebDavUser.tap(settings.get(), "Destination folder")
        // the folder browser covers the page: paused, then resumed with the answer, as on a device (the resume rebuilds the page)
        val instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(settings.get())
        FtpHosts.answerForResult(settings.get()) { browser ->
            assertTrue("Trip is listed: ${FtpHosts.texts(browser)}", FtpHosts.waitFor(browser, 30_000) { FtpHosts.texts(browser).any { it == "Trip" || it.startsWith("Trip (") } })
            FtpHosts.tap(browser, FtpHosts.texts(browser).first { it == "Trip" || it.startsWith("Trip (") })
            val select = (browser as FolderBrowserActivity).commandButton!!
            FtpHosts.waitFor(browser) { select.isEnabled }
            select.performClick()
        }
        instrumentation.callActivityOnResume(settings.get())
        assertEquals("G:${trip.id}", configuration()!!.targetFolder)

        // back on the account's page, once its rebuilds are over: Save caption as > Caption, then up; the page's row tells Caption
        println("page: ${settledRows(settings.get()) { "Save caption as" in it }}")
        SettingsRows.tap(settings.get(), "Save caption as")
        assertTrue("the caption page: ${rows(settings.get())}", FtpHosts.waitFor(settings.get()) { FtpHosts.viewWithText(settings.get(), "Caption") != null })
        WebDavUser.tap(settings.get(), "Caption")
        RuleSteps.up(settings.get())
        println("page: ${settledRows(settings.get()) { it.indexOf("Save caption as").let { at -> at >= 0 && it.getOrNull(at + 1) == "Caption" } }}")
        settings.pause().stop().destroy()

        // send button, New photos, Zenfolio; the caption screen: a caption typed, Done; the upload carries it
        Screens.online()
        while (shadowOf(main).nextStartedActivity != null) Unit
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "New photos")
        SendSteps.tapService(menu, "Zenfolio")
        val captions = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.activities.CaptionChangeActivity"))
        val field = WebDavUser.views(captions.window.decorView).filterIsInstance<android.widget.EditText>().single()
        field.requestFocus()
        field.setText("Beach at dawn")
        HostDevice.settle(200)
        FtpHosts.tap(captions, "Done")
        WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.activities.HUDSending"))
        HostDevice.settle(60_000) { trip.photos.any { it.caption != null || it.title != null } }
        println("calls: ${server.calls}")
        val photo = trip.photos.single()
        assertEquals("IMG_0001.jpg", photo.fileName)
        assertEquals("Beach at dawn", photo.caption)
        assertNull(photo.title)
    }
}
