package com.elsavo.photosync.zenfolio

import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.s3.SendSteps
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenfolio.ZenfolioServer

/** I3 "Save caption as" on Zenfolio, against the stand-in of its JSON API (stubs/zenfolio). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ZenfolioCaptionTest {
    private val server = ZenfolioServer("alice", "secret1")

    @Before fun start() = server.start()
    @After fun stop() = server.stop()

    /** Save caption as > Caption on the account's page: the caption typed before the upload is the photo's caption. */
    @Test
    fun theTypedCaptionIsSavedAsThePhotosCaption() {
        BillingHost.own(BillingHost.PHOTO_SERVICES)
        val main = FtpHosts.start(linkedMapOf("Camera" to 1)).get()
        val settings = FtpHosts.openSettings(main)
        WebDavUser.tap(settings.get(), "Configure")
        WebDavUser.tap(settings.get(), "Zenfolio")
        ZenfolioTest.signIn(settings.get(), server)
        HostDevice.settle(20_000) {
            AppPreferences.serviceWithName("zenfolio")?.let { AppPreferences.configurationsForService(it) }?.lastOrNull()?.isConfigured == true
        }
        HostDevice.settle(15_000) { FtpHosts.viewWithText(settings.get(), "Save caption as") != null }
        WebDavUser.tap(settings.get(), "Save caption as")
        WebDavUser.tap(settings.get(), "Caption")
        com.elsavo.photosync.metadata.RuleSteps.up(settings.get())

        // the target album: Destination folder > Add: a new gallery "Trip", chosen, Select (as ZenfolioTest does)
        HostDevice.settle(15_000) { FtpHosts.viewWithText(settings.get(), "Destination folder") != null }
        // only the screen that Destination folder starts counts; earlier steps left others on record
        while (org.robolectric.Shadows.shadowOf(settings.get()).nextStartedActivityForResult != null) Unit
        WebDavUser.tap(settings.get(), "Destination folder")
        // a touch on a row that the rebuild after the caption page replaced does nothing, as on a device: tap again
        HostDevice.settle(3_000) { org.robolectric.Shadows.shadowOf(settings.get()).peekNextStartedActivityForResult() != null }
        if (org.robolectric.Shadows.shadowOf(settings.get()).peekNextStartedActivityForResult() == null) WebDavUser.tap(settings.get(), "Destination folder")
        FtpHosts.answerForResult(settings.get()) { browser ->
            FtpHosts.waitFor(browser) { FtpHosts.texts(browser).isNotEmpty() }
            browser.findViewById<View>(R.id.add_button).performClick()
            HostDevice.settle(1_000)
            FtpHosts.answerForResult(browser) { add ->
                FtpHosts.type(add, "Title", "Trip")
                WebDavUser.toggle(add, "Gallery")
                FtpHosts.tap(add, "Done")
            }
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(browser); callActivityOnResume(browser) }
            FtpHosts.waitFor(browser) { FtpHosts.texts(browser).any { it == "Trip" || it.startsWith("Trip (") } }
            println("folder browser: ${FtpHosts.texts(browser)}")
            FtpHosts.tap(browser, FtpHosts.texts(browser).first { it == "Trip" || it.startsWith("Trip (") })
            val select = (browser as FolderBrowserActivity).commandButton!!
            FtpHosts.waitFor(browser) { select.isEnabled }
            select.performClick()
        }
        val trip = server.photoSet("Trip")!!
        settings.pause().stop().destroy()

        // send button, New photos, Zenfolio; the caption screen: a caption typed, Done
        com.elsavo.photosync.Screens.online()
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
        assertEquals(null, photo.title)
    }
}
