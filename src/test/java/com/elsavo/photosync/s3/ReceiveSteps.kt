package com.elsavo.photosync.s3

import android.app.Activity
import android.os.Environment
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.webdav.WebDavUser
import host.externalstorage.ExternalStorageProvider
import java.io.File

/** What a user does to browse and download with a configured cloud service: Receive, the remote browser, the import. */
object ReceiveSteps {
    /** As on a device, the public folders (DCIM) lie in the external storage root, served by the system's documents provider. */
    fun publicStorage() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        ExternalStorageProvider.mount("primary", Environment.getExternalStorageDirectory())
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ExternalStorageProvider.AUTHORITY,
            org.robolectric.Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(ExternalStorageProvider.info()).get())
    }

    /** Send button, Receive, [service] (swiping its service pages until it is there): the remote browser. */
    fun browse(main: Activity, service: String): Activity {
        com.elsavo.photosync.Screens.online()
        while (org.robolectric.Shadows.shadowOf(main).nextStartedActivity != null) Unit
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "Receive")
        val pager = menu.findViewById<androidx.viewpager.widget.ViewPager>(R.id.receive_pager)
        for (page in 1 until (pager.adapter?.count ?: 1)) {
            if (MainScreenSteps.find(pager) { it is android.widget.TextView && it.text.toString() == service && it.isShown } != null) break
            pager.currentItem = page
            HostDevice.settle(1_000)
        }
        MainScreenSteps.tap(menu, service)
        val browser = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.activities.RemoteFileBrowserActivity"))
        // the screens started for a result so far (the action menu, this browser) are shown already
        while (org.robolectric.Shadows.shadowOf(browser).nextStartedActivityForResult != null) Unit
        return browser
    }

    /** Opens the folder [name] with a tap on its row and waits for its footer to count [items] items. */
    fun openFolder(browser: Activity, name: String, items: Int) {
        org.junit.Assert.assertTrue("'$name' is listed: ${texts(browser)}", FtpHosts.waitFor(browser, 20_000) { name in FtpHosts.remoteListed(browser) })
        FtpHosts.touchRemoteFile(browser, name)
        org.junit.Assert.assertTrue("$items items in '$name': ${texts(browser)}", FtpHosts.waitFor(browser) {
            texts(browser).first() == name && texts(browser).any { it.startsWith("$items items") } })
    }

    /**
     * The album list that a download from [browser] asks for: Holidays (write access granted on DCIM, where the album
     * asks for it); then the downloading screen, after any alert that the app shows first.
     */
    fun chooseHolidays(browser: Activity) {
        answerForResult(browser) { albums ->
            FtpHosts.tap(albums, "Holidays (1)")
            FtpHosts.grantDcimTree(albums)
            if (!albums.isFinishing) FtpHosts.tap(albums, "Select")
        }
        FtpHosts.startDownloadScreen(browser)
    }

    /**
     * A tap selects the photo [name] of the folder's [items], overflow menu > Delete selected, Yes; the app's question
     * is checked.
     */
    fun deleteSelected(browser: Activity, name: String, items: Int) {
        FtpHosts.touchRemoteFile(browser, name)
        // the tap counts once the double-tap time has passed
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        org.junit.Assert.assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "$items items · 1 selected · $items new"))
        browser.findViewById<View>(R.id.overflow_menu).performClick()
        HostDevice.settle(500)
        MainScreenSteps.tapMenu("Delete selected")
        val asked = answerForResult(browser) { alert -> FtpHosts.tap(alert, "Yes") }
        org.junit.Assert.assertEquals("Do you really want to delete 1 file from the remote location?", asked.getStringExtra("tmessage"))
    }

    /**
     * Import button > All photos and videos > Gallery, into the album Holidays (write access granted on DCIM); waits
     * for [files] there and checks that each came with the same bytes. Returns the album's folder.
     */
    fun downloadAllIntoHolidays(browser: Activity, files: List<File>): File {
        browser.findViewById<View>(R.id.import_button).performClick()
        answerForResult(browser) { menu ->
            MainScreenSteps.tap(menu, texts(menu).first { it.startsWith("All photos and videos") })
            if (!menu.isFinishing) MainScreenSteps.tap(menu, "Gallery")
        }
        chooseHolidays(browser)
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
        HostDevice.settle(30_000) { files.all { File(album, it.name).length() == it.length() } }
        println("album Holidays: ${album.list()?.toList()}")
        for (file in files) org.junit.Assert.assertArrayEquals(file.name, file.readBytes(), File(album, file.name).readBytes())
        return album
    }
}

