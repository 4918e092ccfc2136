package com.elsavo.photosync.zenfolio

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.s3.ReceiveSteps
import com.elsavo.photosync.s3.SendSteps
import com.elsavo.photosync.services.zenfolio.ZenfolioLoginDialogFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import zenfolio.ZenfolioServer

/** E19 Zenfolio against the stand-in of its JSON API (stubs/zenfolio), api.zenfolio.com pointed at this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ZenfolioTest {
    private val server = ZenfolioServer("alice", "secret1")
    private lateinit var main: Activity

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.stop()

    private fun configuration(): ServiceConfiguration? =
        AppPreferences.serviceWithName("zenfolio")?.let { AppPreferences.configurationsForService(it) }?.lastOrNull()

    private fun listed(activity: Activity, title: String): Boolean =
        FtpHosts.texts(activity).any { it == title || it.startsWith("$title (") }

    /** Destination folder: the folder browser on the account's groups and photo sets; [title] (made first through Add when [create]) chosen. */
    private fun chooseAlbum(settings: Activity, title: String, create: Boolean) {
        HostDevice.settle(15_000) { FtpHosts.viewWithText(settings, "Destination folder") != null }
        while (shadowOf(settings).nextStartedActivityForResult != null) Unit
        WebDavUser.tap(settings, "Destination folder")
        FtpHosts.answerForResult(settings) { browser ->
            if (create) {
                FtpHosts.waitFor(browser) { FtpHosts.texts(browser).isNotEmpty() }
                browser.findViewById<View>(R.id.add_button).performClick()
                HostDevice.settle(1_000)
                FtpHosts.answerForResult(browser) { add ->
                    FtpHosts.type(add, "Title", title)
                    WebDavUser.toggle(add, "Gallery")
                    FtpHosts.tap(add, "Done")
                }
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(browser); callActivityOnResume(browser) }
            }
            assertTrue("'$title' is listed: ${FtpHosts.texts(browser)}", FtpHosts.waitFor(browser) { listed(browser, title) })
            println("folder browser: ${FtpHosts.texts(browser)}")
            val row = FtpHosts.texts(browser).first { it == title || it.startsWith("$title (") }
            FtpHosts.tap(browser, row)
            val select = (browser as FolderBrowserActivity).commandButton!!
            FtpHosts.waitFor(browser) { select.isEnabled }
            select.performClick()
        }
    }

    /** Send button, New photos, Zenfolio (swiping the action menu's service pages until it shows). */
    private fun sendNew() {
        com.elsavo.photosync.Screens.online()
        while (shadowOf(main).nextStartedActivity != null) Unit
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "New photos")
        SendSteps.tapService(menu, "Zenfolio")
    }

    /**
     * One user's session (the app keeps process-wide state that a second start in the same JVM does not reset, so the
     * jobs run in turn): E19 sign-in through the login dialog, a wrong password first; C13 an album created and
     * chosen; B6 and C2 two photos sent into it with the captions typed before the upload; C9 the albums and the sent
     * photos browsed.
     */
    @Test
    fun e19_signIn_c13_createAndChooseAlbum_b6_captions_c2_sendTwoPhotos_c9_browse() {
        server.addPhotoSet("Holidays")
        server.addGroup("Clients")
        BillingHost.own(BillingHost.PHOTO_SERVICES)
        main = FtpHosts.start().get()
        val settings = FtpHosts.openSettings(main)
        // with no Zenfolio account yet, Configure > Zenfolio opens the new account's settings
        WebDavUser.tap(settings.get(), "Configure")
        WebDavUser.tap(settings.get(), "Zenfolio")

        // a wrong password: the app's own message, nothing configured
        signIn(settings.get(), server, "not-the-password")
        assertEquals("Invalid credentials", WebDavUser.alertMessage())
        assertTrue(configuration()?.isConfigured != true)

        // E19 sign-in
        signIn(settings.get(), server)
        HostDevice.settle(20_000) { configuration()?.isConfigured == true && "LoadGroupHierarchy" in server.calls }
        println("calls: ${server.calls}")
        assertTrue(configuration()!!.isConfigured)
        assertTrue(FtpHosts.waitFor(settings.get()) { FtpHosts.viewWithText(settings.get(), "Sign out alice") != null })

        // C13: a new photo set made in the folder browser and chosen as the target album
        chooseAlbum(settings.get(), "Trip 2026", create = true)
        val trip = server.photoSet("Trip 2026")
        assertTrue("the photo set was created: ${server.elements.values.map { it.title }}", trip != null)
        assertEquals(server.root.id, trip!!.parent)
        assertEquals("G:${trip.id}", configuration()!!.targetFolder)

        // B6 and C2: send button, New photos, Zenfolio; "Select folder before transfer" is on (the default), so the
        // caption screen comes first: two captions typed, Done; the sending screen uploads both photos with them
        settings.pause().stop().destroy()
        sendNew()
        val captions = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.activities.CaptionChangeActivity"))
        println("caption screen: ${FtpHosts.texts(captions)}")
        val fields = WebDavUser.views(captions.window.decorView).filterIsInstance<android.widget.EditText>()
        assertEquals(2, fields.size)
        val typed = listOf("Beach at dawn", "Harbour lights")
        fields.zip(typed).forEach { (field, text) -> field.requestFocus(); field.setText(text); HostDevice.settle(200) }
        FtpHosts.tap(captions, "Done")
        WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.activities.HUDSending"))
        HostDevice.settle(60_000) { trip.photos.size >= 2 && trip.photos.all { it.title != null } }
        println("calls: ${server.calls}")
        val photos = trip.photos.sortedBy { it.fileName }
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), photos.map { it.fileName })
        val camera = java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera")
        assertTrue(photos.all { it.data.contentEquals(java.io.File(camera, it.fileName).readBytes()) })
        assertEquals(typed.toSet(), photos.map { it.title }.toSet())

        // C9: Receive > Zenfolio lists the account's albums; the new album lists the two photos
        val browser = ReceiveSteps.browse(main, "Zenfolio")
        assertTrue("the albums are listed: ${FtpHosts.texts(browser)}",
            FtpHosts.waitFor(browser) { listOf("Holidays", "Clients", "Trip 2026").all { listed(browser, it) } })
        println("remote root: ${FtpHosts.texts(browser)}")
        FtpHosts.touch(browser, FtpHosts.viewWithText(browser, FtpHosts.texts(browser).first { it.startsWith("Trip 2026") })!!)
        assertTrue("two photos in Trip 2026: ${FtpHosts.texts(browser)}", FtpHosts.waitFor(browser) { FtpHosts.texts(browser).any { it.startsWith("2 items") } })
        println("remote Trip 2026: ${FtpHosts.texts(browser)}")
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), FtpHosts.remoteListed(browser))
    }

    companion object {
        /** Sign in on the account's settings: the login dialog answered with the user name and [password]. */
        fun signIn(settings: Activity, server: ZenfolioServer, password: String = server.password) {
            WebDavUser.tap(settings, "Sign in")
            var dialog: AlertDialog? = null
            HostDevice.settle(5_000) {
                dialog = ((settings as FragmentActivity).supportFragmentManager
                    .findFragmentByTag(ZenfolioLoginDialogFragment.TAG) as? DialogFragment)?.dialog as? AlertDialog
                dialog?.isShowing == true
            }
            dialog!!.findViewById<TextInputLayout>(R.id.username)!!.editText!!.setText(server.login)
            dialog!!.findViewById<TextInputLayout>(R.id.password)!!.editText!!.setText(password)
            dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            HostDevice.settle(2_000)
        }
    }
}

/**
 * E19's login dialog open while the settings are rebuilt (a configuration change, or the app's process restored): the
 * settings come back, and the rebuilt dialog, whose buttons belonged to the old screen, is closed. No server is asked
 * (the dialog opens before any call).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ZenfolioLoginRebuildTest {
    @Test
    fun theSettingsAreRebuiltWithTheLoginDialogOpen() {
        BillingHost.own(BillingHost.PHOTO_SERVICES)
        val main = FtpHosts.start().get()
        val settings = FtpHosts.openSettings(main)
        WebDavUser.tap(settings.get(), "Configure")
        WebDavUser.tap(settings.get(), "Zenfolio")
        WebDavUser.tap(settings.get(), "Sign in")
        HostDevice.settle(5_000) {
            ((settings.get() as FragmentActivity).supportFragmentManager.findFragmentByTag(ZenfolioLoginDialogFragment.TAG) as? DialogFragment)?.dialog?.isShowing == true
        }

        settings.recreate()
        HostDevice.settle(2_000)
        val rebuilt = settings.get() as FragmentActivity
        println("rebuilt: ${FtpHosts.texts(rebuilt)}")
        fun all(fragments: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
            fragments.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        assertTrue(all(rebuilt.supportFragmentManager).none { it is ZenfolioLoginDialogFragment })
        assertTrue(FtpHosts.texts(rebuilt).toString(), FtpHosts.viewWithText(rebuilt, "Configure") != null)
    }
}
