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

    /** Import button > All photos and videos > Gallery, into the album Holidays (write access granted on DCIM); the album's folder. */
    fun downloadAllIntoHolidays(browser: Activity): File {
        browser.findViewById<View>(R.id.import_button).performClick()
        answerForResult(browser) { menu ->
            MainScreenSteps.tap(menu, texts(menu).first { it.startsWith("All photos and videos") })
            if (!menu.isFinishing) MainScreenSteps.tap(menu, "Gallery")
        }
        answerForResult(browser) { albums ->
            FtpHosts.tap(albums, "Holidays (1)")
            FtpHosts.grantDcimTree(albums)
            if (!albums.isFinishing) FtpHosts.tap(albums, "Select")
        }
        FtpHosts.startDownloadScreen(browser)
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
    }
}

