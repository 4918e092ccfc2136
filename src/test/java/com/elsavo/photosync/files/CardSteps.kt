package com.elsavo.photosync.files

import android.app.Activity
import android.os.Environment
import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.waitForText
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What a user does to receive from a Wi-Fi SD card: the receive tab, the card's folders, the download into an album. */
object CardSteps {

    /** The app's start with premium (the cards show where release 4.0's list is not in force), then Receive > [service]. */
    fun openCard(service: String, beforeBrowser: (Activity) -> Unit = {}): Activity {
        com.elsavo.photosync.Screens.online()
        BillingHost.own(BillingHost.PREMIUM)
        val main = FtpHosts.start(linkedMapOf("Camera" to 1, "Holidays" to 1)).get()
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "Receive")
        println("receive from: ${texts(menu)}")
        tapService(menu, service)
        beforeBrowser(main)
        return FtpHosts.follow(main, 15_000)!!.get()
    }

    /** Taps [service] in the receive tab, swiping its pages to the one that shows it. */
    fun tapService(menu: Activity, service: String) {
        val pager = menu.findViewById<androidx.viewpager.widget.ViewPager>(R.id.receive_pager)
        HostDevice.settle(5_000) { (pager.adapter?.count ?: 0) > 0 && texts(menu).size > 2 }
        for (page in 0 until (pager.adapter?.count ?: 1)) {
            pager.setCurrentItem(page, false)
            HostDevice.settle(500)
            if (texts(menu).any { it.startsWith(service) }) break
        }
        MainScreenSteps.tap(menu, service)
    }

    /** In the card's browser: opens [folders], then downloads all photos there into the album [album]; its files. */
    fun downloadAll(browser: Activity, folders: List<String>, last: String, album: String, prefix: String): List<String> {
        for (name in folders) {
            assertTrue("'$name' is listed: ${texts(browser)}", waitForText(browser, name))
            tap(browser, name)
        }
        assertTrue("'$last' is listed: ${texts(browser)}", waitForText(browser, last))
        // the import button opens the download menu: all photos of the folder, into the album
        browser.findViewById<View>(R.id.import_button).performClick()
        answerForResult(browser) { downloads ->
            println("download menu: ${texts(downloads)}")
            MainScreenSteps.tap(downloads, "All photos and videos")
        }
        answerForResult(browser) { albums ->
            println("albums: ${texts(albums)}")
            tap(albums, album)
            if (!albums.isFinishing) tap(albums, "Save")
        }
        shadowOf(browser).nextStartedActivityForResult?.let { hud ->
            org.robolectric.Robolectric.buildActivity(Class.forName(hud.intent.component!!.className)
                .asSubclass(Activity::class.java), hud.intent).setup()
        }
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album)
        HostDevice.settle(30_000) { (dir.list()?.count { it.startsWith(prefix) } ?: 0) >= 2 }
        return dir.list()!!.filter { it.startsWith(prefix) }.sorted()
    }
}
