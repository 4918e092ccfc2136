package com.elsavo.photosync.adobecloud

import adobecloud.AdobeCloudServer
import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.s3.ReceiveSteps
import com.elsavo.photosync.s3.SendSteps
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * E27 Adobe Creative Cloud against the stand-in of Lightroom's API and Adobe IMS (stubs/adobecloud), lr.adobe.io and
 * ims-na1.adobelogin.com pointed at this machine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class AdobeCloudTest {
    private val server = AdobeCloudServer("Alice Example")
    private lateinit var main: Activity

    @Before
    fun start() = server.start()

    @After
    fun stop() { server.stop(); HostDevice.failOnUncaught() }

    private fun configuration(): ServiceConfiguration? =
        AppPreferences.serviceWithName("adobecloud")?.let { AppPreferences.configurationsForService(it) }?.lastOrNull()

    /**
     * Sign in: the app's sign-in screen loads IMS's authorize page; as the browser part of the host, the page is
     * requested from the stand-in and its redirect (the app's redirect URI with the code) handed to the web view's
     * client, as the web view does when a page redirects.
     */
    private fun signIn(settings: Activity) {
        while (shadowOf(settings).nextStartedActivityForResult != null) Unit
        WebDavUser.tap(settings, "Sign in")
        FtpHosts.answerForResult(settings) { signIn ->
            val webView = signIn.findViewById<WebView>(R.id.webview)
            val authorize = shadowOf(webView).lastLoadedUrl
            println("authorize: $authorize")
            assertTrue(authorize.startsWith("https://ims-na1.adobelogin.com/ims/authorize/v2?"))
            val redirect = Uri.parse(AdobeCloudServer.redirectFor(authorize))
            println("redirect: $redirect")
            val request = object : WebResourceRequest {
                override fun getUrl(): Uri = redirect
                override fun isForMainFrame() = true
                override fun isRedirect() = true
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders(): Map<String, String> = emptyMap()
            }
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
        }
    }

    /** Destination folder: the folder browser on the catalog's albums; [title] made through Add, then chosen. */
    private fun createAndChooseAlbum(settings: Activity, title: String) {
        HostDevice.settle(15_000) { FtpHosts.viewWithText(settings, "Destination folder") != null }
        while (shadowOf(settings).nextStartedActivityForResult != null) Unit
        WebDavUser.tap(settings, "Destination folder")
        FtpHosts.answerForResult(settings) { browser ->
            assertTrue("the albums are listed: ${FtpHosts.texts(browser)}", FtpHosts.waitFor(browser) { "Portfolio" in FtpHosts.texts(browser) })
            browser.findViewById<View>(R.id.add_button).performClick()
            HostDevice.settle(1_000)
            FtpHosts.answerForResult(browser) { add ->
                FtpHosts.type(add, "Title", title)
                FtpHosts.tap(add, "Done")
            }
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(browser); callActivityOnResume(browser) }
            assertTrue("'$title' is listed: ${FtpHosts.texts(browser)}", FtpHosts.waitFor(browser) { title in FtpHosts.texts(browser) })
            println("folder browser: ${FtpHosts.texts(browser)}")
            FtpHosts.tap(browser, title)
            val select = (browser as FolderBrowserActivity).commandButton!!
            FtpHosts.waitFor(browser) { select.isEnabled }
            select.performClick()
        }
    }

    /**
     * One user's session: E27 sign-in through IMS, an album created and chosen as the target, two photos sent into it,
     * the album browsed (Receive), one photo deleted there and the other downloaded into an album of the device.
     */
    @Test
    fun e27_signIn_createAlbum_sendTwoPhotos_browse_delete_download() {
        server.addAlbum("Portfolio")
        ReceiveSteps.publicStorage()
        BillingHost.own(BillingHost.PREMIUM)
        // New photos are the new ones of all albums: Camera's IMG_0001.jpg and Holidays' IMG_0101.jpg
        main = FtpHosts.start(linkedMapOf("Camera" to 1, "Holidays" to 1)).get()
        val settings = FtpHosts.openSettings(main)
        // with no account yet, Configure > Adobe Creative Cloud opens the new account's settings
        WebDavUser.tap(settings.get(), "Configure")
        WebDavUser.tap(settings.get(), "Adobe Creative Cloud")

        signIn(settings.get())
        HostDevice.settle(20_000) { configuration()?.isConfigured == true }
        println("calls: ${server.calls}")
        assertTrue(configuration()!!.isConfigured)
        assertTrue(FtpHosts.waitFor(settings.get()) { FtpHosts.viewWithText(settings.get(), "Sign out Alice Example") != null })

        createAndChooseAlbum(settings.get(), "Trip 2026")
        val trip = server.album("Trip 2026")
        assertTrue("the album was created: ${server.albums.values.map { it.name }}", trip != null)
        assertEquals("/${trip!!.id}", configuration()!!.targetFolder)

        // send button, New photos, Adobe Creative Cloud; "Select folder before transfer" is on (the default), so the
        // caption screen comes first: Done; the sending screen uploads both photos into the album
        settings.pause().stop().destroy()
        com.elsavo.photosync.Screens.online()
        while (shadowOf(main).nextStartedActivity != null) Unit
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "New photos")
        SendSteps.tapService(menu, "Adobe Creative Cloud")
        val captions = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.activities.CaptionChangeActivity"))
        FtpHosts.tap(captions, "Done")
        WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.activities.HUDSending"))
        HostDevice.settle(60_000) { server.assetsOf(trip).size >= 2 && server.assetsOf(trip).all { it.data != null } }
        println("calls: ${server.calls}")
        val sent = server.assetsOf(trip).sortedBy { it.fileName }
        assertEquals(listOf("IMG_0001.jpg", "IMG_0101.jpg"), sent.map { it.fileName })
        val dcim = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM)
        val camera = File(dcim, "Camera/IMG_0001.jpg")
        val holidays = File(dcim, "Holidays/IMG_0101.jpg")
        assertTrue(sent[0].data!!.contentEquals(camera.readBytes()) && sent[1].data!!.contentEquals(holidays.readBytes()))

        // Receive > Adobe Creative Cloud lists the albums; the new album lists the two photos
        val browser = ReceiveSteps.browse(main, "Adobe Creative Cloud")
        assertTrue("the albums are listed: ${FtpHosts.texts(browser)}",
            FtpHosts.waitFor(browser, 20_000) { listOf("Portfolio", "Trip 2026").all { it in FtpHosts.texts(browser) } })
        FtpHosts.touch(browser, FtpHosts.viewWithText(browser, "Trip 2026")!!)
        assertTrue("two photos in Trip 2026: ${FtpHosts.texts(browser)}", FtpHosts.waitFor(browser) { FtpHosts.texts(browser).any { it.startsWith("2 items") } })
        println("remote Trip 2026: ${FtpHosts.texts(browser)}")
        assertEquals(listOf("IMG_0001.jpg", "IMG_0101.jpg"), FtpHosts.remoteListed(browser))

        // a tap selects IMG_0101.jpg, overflow menu > Delete selected, Yes: the asset is gone from the catalog
        ReceiveSteps.deleteSelected(browser, "IMG_0101.jpg", 2)
        HostDevice.settle(20_000) { server.assetsOf(trip).size == 1 }
        assertEquals(listOf("IMG_0001.jpg"), server.assetsOf(trip).map { it.fileName })
        assertTrue(FtpHosts.waitFor(browser) { FtpHosts.remoteListed(browser) == listOf("IMG_0001.jpg") })

        // Import > All photos and videos > Gallery into Holidays: the remaining photo arrives with its bytes
        ReceiveSteps.downloadAllIntoHolidays(browser, listOf(camera))
    }
}
