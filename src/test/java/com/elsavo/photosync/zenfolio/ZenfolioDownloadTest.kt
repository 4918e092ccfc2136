package com.elsavo.photosync.zenfolio

import android.app.Activity
import android.os.Environment
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.services.zenfolio.ZenfolioLoginDialogFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser
import com.google.android.material.textfield.TextInputLayout
import host.externalstorage.ExternalStorageProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zenfolio.ZenfolioServer
import java.io.File

/** C12 delete and C10 download on Zenfolio in the remote browser (Receive), against the stand-in of its API (stubs/zenfolio). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class ZenfolioDownloadTest {
    private val server = ZenfolioServer("alice", "secret1")

    @Before fun start() = server.start()
    @After fun stop() { server.stop(); HostDevice.failOnUncaught() }

    /** The app started, the account signed in through its login dialog, Receive > Zenfolio opened on the photo set [album]. */
    private fun browseAlbum(album: String, items: Int): Activity {
        BillingHost.own(BillingHost.PHOTO_SERVICES)
        com.elsavo.photosync.Screens.online()
        // each test is a new start of the app's process: the first use of AppPreferences seeds the services into the new store
        val main = FtpHosts.start(linkedMapOf("Camera" to 1, "Holidays" to 1)).get().also { AppPreferences.updateServices() }
        val settings = FtpHosts.openSettings(main)
        WebDavUser.tap(settings.get(), "Configure")
        WebDavUser.tap(settings.get(), "Zenfolio")
        WebDavUser.tap(settings.get(), "Sign in")
        var dialog: AlertDialog? = null
        HostDevice.settle(5_000) {
            dialog = ((settings.get() as FragmentActivity).supportFragmentManager
                .findFragmentByTag(ZenfolioLoginDialogFragment.TAG) as? DialogFragment)?.dialog as? AlertDialog
            dialog?.isShowing == true
        }
        dialog!!.findViewById<TextInputLayout>(R.id.username)!!.editText!!.setText(server.login)
        dialog!!.findViewById<TextInputLayout>(R.id.password)!!.editText!!.setText(server.password)
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        HostDevice.settle(20_000) {
            AppPreferences.serviceWithName("zenfolio")?.let { AppPreferences.configurationsForService(it) }?.lastOrNull()?.isConfigured == true
        }
        settings.pause().stop().destroy()
        while (shadowOf(main).nextStartedActivity != null) Unit
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "Receive")
        val pager = menu.findViewById<androidx.viewpager.widget.ViewPager>(R.id.receive_pager)
        for (page in 1 until (pager.adapter?.count ?: 1)) {
            if (MainScreenSteps.find(pager) { it is android.widget.TextView && it.text.toString() == "Zenfolio" && it.isShown } != null) break
            pager.currentItem = page
            HostDevice.settle(1_000)
        }
        MainScreenSteps.tap(menu, "Zenfolio")
        val browser = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.activities.RemoteFileBrowserActivity"))
        assertTrue("'$album' is listed: ${texts(browser)}", FtpHosts.waitFor(browser, 20_000) { texts(browser).any { it.startsWith(album) } })
        FtpHosts.touch(browser, FtpHosts.viewWithText(browser, texts(browser).first { it.startsWith(album) })!!)
        assertTrue("$items items in $album: ${texts(browser)}", FtpHosts.waitFor(browser) { texts(browser).any { it.startsWith("$items items") } })
        return browser
    }

    /** Three photos in the photo set Trip, and the same files on this machine. */
    private fun trip(): Pair<ZenfolioServer.Element, List<File>> {
        val trip = server.addPhotoSet("Trip")
        val sources = FtpHosts.remotePhotos(File("target/zenfolio-download").absoluteFile, "DSC_0001.jpg", "DSC_0002.jpg", "DSC_0003.jpg")
        for (file in sources) server.addPhoto(trip, file.name, file.readBytes())
        return trip to sources
    }

    @Test
    fun c12_deleteASelectedPhoto() {
        val (trip, _) = trip()
        val browser = browseAlbum("Trip", 3)
        assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg", "DSC_0003.jpg"), FtpHosts.remoteListed(browser))
        // a tap selects a photo, overflow menu > Delete selected, Yes: the photo is gone from the photo set
        FtpHosts.touchRemoteFile(browser, "DSC_0003.jpg")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "3 items · 1 selected · 3 new"))
        browser.findViewById<View>(R.id.overflow_menu).performClick()
        HostDevice.settle(500)
        MainScreenSteps.tapMenu("Delete selected")
        val asked = answerForResult(browser) { alert -> FtpHosts.tap(alert, "Yes") }
        assertEquals("Do you really want to delete 1 file from the remote location?", asked.getStringExtra("tmessage"))
        HostDevice.settle(20_000) { trip.photos.size == 2 }
        println("calls: ${server.calls}")
        assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg"), trip.photos.map { it.fileName })
        assertTrue(FtpHosts.waitFor(browser) { FtpHosts.remoteListed(browser) == listOf("DSC_0001.jpg", "DSC_0002.jpg") })
    }

    @Test
    fun c10_downloadTheAlbumsPhotosIntoAnAlbum() {
        val (_, sources) = trip()
        // as on a device, the public folders (DCIM) lie in the external storage root, served by the system's documents provider
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        ExternalStorageProvider.mount("primary", Environment.getExternalStorageDirectory())
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ExternalStorageProvider.AUTHORITY,
            org.robolectric.Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(ExternalStorageProvider.info()).get())
        val browser = browseAlbum("Trip", 3)
        // import button > All photos and videos, into the album Holidays (write access granted on DCIM)
        browser.findViewById<View>(R.id.import_button).performClick()
        answerForResult(browser) { menu ->
            MainScreenSteps.tap(menu, "All photos and videos")
            if (!menu.isFinishing) MainScreenSteps.tap(menu, texts(menu).first { it != "All photos and videos" })
        }
        answerForResult(browser) { albums ->
            FtpHosts.tap(albums, "Holidays (1)")
            FtpHosts.grantDcimTree(albums)
            if (!albums.isFinishing) FtpHosts.tap(albums, "Select")
        }
        FtpHosts.startDownloadScreen(browser)
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
        HostDevice.settle(30_000) { sources.all { File(album, it.name).length() == it.length() } }
        println("album Holidays: ${album.list()?.toList()}")
        assertEquals(sources.map { it.name }.toSet(), album.list()!!.filter { it.startsWith("DSC_") }.toSet())
        for (file in sources) assertArrayEquals(file.name, file.readBytes(), File(album, file.name).readBytes())
    }
}
