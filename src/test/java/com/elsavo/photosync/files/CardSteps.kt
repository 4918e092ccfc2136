package com.elsavo.photosync.files

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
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
import host.externalstorage.ExternalStorageProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/** What a user does to receive from a Wi-Fi SD card: the receive tab, the card's folders, the download into an album. */
object CardSteps {

    /** The host's part of an inserted SD card: a mounted removable volume, its files in a folder under target/. */
    fun insertSdCard(uuid: String = "1A2B-3C4D"): File {
        val folder = File("target/sdcard/$uuid").absoluteFile.apply { deleteRecursively(); mkdirs() }
        ExternalStorageProvider.mount(uuid, folder)
        val provider = org.robolectric.Robolectric.buildContentProvider(ExternalStorageProvider::class.java)
            .create(ExternalStorageProvider.info()).get()
        ShadowContentResolver.registerProviderInternal(ExternalStorageProvider.AUTHORITY, provider)
        // the device's primary storage (Environment.isExternalStorageManager looks at it)
        ShadowEnvironment.addExternalDir("emulated")
        // the package manager knows the app's uid (Environment.isExternalStorageManager asks it)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        val storage = app.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        shadowOf(storage).addStorageVolume(StorageVolumeBuilder(uuid, File("/storage/$uuid"), "SD card",
            Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid(uuid).build())
        return folder
    }

    /** The app's start with premium (the cards show where release 4.0's list is not in force), then Receive > [service]. */
    fun openCard(service: String, beforeBrowser: (Activity) -> Unit = {}): Activity {
        com.elsavo.photosync.Screens.online()
        BillingHost.own(BillingHost.PREMIUM)
        val main = FtpHosts.start(linkedMapOf("Camera" to 1, "Holidays" to 1)).get()
        com.elsavo.photosync.Screens.online()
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

    /** In the card's browser: opens [folders] until the status line starts with [last], then downloads all photos there into the album [album]; its files. */
    fun downloadAll(browser: Activity, folders: List<String>, last: String, album: String, prefix: String): List<String> {
        for (name in folders) {
            assertTrue("'$name' is listed: ${texts(browser)}", waitForText(browser, name))
            // a tap while the list still loads is ignored by the browser: the user taps again
            for (attempt in 1..4) {
                tap(browser, name)
                val end = System.currentTimeMillis() + 3_000
                while (System.currentTimeMillis() < end && texts(browser).firstOrNull() != name) {
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
                    Thread.sleep(50)
                }
                // opened: the path shows the folder's name (or the folder is no longer a row to tap)
                if (texts(browser).firstOrNull() == name || texts(browser).count { it == name } == 0) break
            }
            println("opened $name: ${texts(browser)}")
        }
        // the photos show as tiles, counted in the status line
        HostDevice.settle(10_000) { texts(browser).any { it.startsWith(last) } }
        assertTrue("'$last' is listed: ${texts(browser)}", texts(browser).any { it.startsWith(last) })
        // the import button opens the download menu: all photos of the folder, into the album
        browser.findViewById<View>(R.id.import_button).performClick()
        answerForResult(browser) { downloads ->
            println("download menu: ${texts(downloads)}")
            MainScreenSteps.tap(downloads, "All photos and videos")
        }
        // then the app asks for the album (where it does) and shows the downloading screen
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        for (wait in 1..25) {
            request = shadowOf(browser).nextStartedActivityForResult ?: run { HostDevice.settle(200); null }
            if (request != null) break
        }
        println("then: ${request?.intent?.component?.className}")
        if (request != null && request.intent.component!!.className.endsWith("FolderSelectionActivity")) {
            val albums = org.robolectric.Robolectric.buildActivity(Class.forName(request.intent.component!!.className)
                .asSubclass(Activity::class.java), request.intent).setup().get()
            HostDevice.settle(1_000)
            println("albums: ${texts(albums)}")
            tap(albums, album)
            if (!albums.isFinishing) tap(albums, "Save")
            shadowOf(browser).receiveResult(request.intent, shadowOf(albums).resultCode, shadowOf(albums).resultIntent ?: android.content.Intent())
            HostDevice.settle(1_000)
            request = shadowOf(browser).nextStartedActivityForResult
            println("then: ${request?.intent?.component?.className}")
        }
        request?.let { hud ->
            org.robolectric.Robolectric.buildActivity(Class.forName(hud.intent.component!!.className)
                .asSubclass(Activity::class.java), hud.intent).setup()
        }
        // the received photos, in whichever album of the device's storage they went to
        val storage = Environment.getExternalStorageDirectory()
        fun received() = storage.walk().filter { it.isFile && it.name.startsWith(prefix) }.toList()
        HostDevice.settle(30_000) { received().size >= 2 }
        println("received: " + received().map { it.relativeTo(storage).path })
        return received().map { it.name }.sorted()
    }
}
