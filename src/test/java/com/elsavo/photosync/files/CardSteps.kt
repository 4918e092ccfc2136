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
        val folder = File("target/sdcard/${ProcessHandle.current().pid()}/$uuid").absoluteFile.apply { deleteRecursively(); mkdirs() }
        ExternalStorageProvider.mount(uuid, folder)
        serveVolumes()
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

    /**
     * The host's documents provider for the mounted volumes: registered with the content resolver, and with the
     * package manager as a documents provider (DocumentsContract.isDocumentUri asks it, and DocumentFile.fromTreeUri
     * with it opens a folder inside a tree rather than the tree's root).
     */
    fun serveVolumes() {
        ShadowContentResolver.registerProviderInternal(ExternalStorageProvider.AUTHORITY, org.robolectric.Robolectric
            .buildContentProvider(ExternalStorageProvider::class.java).create(ExternalStorageProvider.info()).get())
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val component = android.content.ComponentName("com.android.externalstorage", ExternalStorageProvider::class.java.name)
        if (runCatching { packages.getIntentFiltersForProvider(component) }.getOrNull()?.isNotEmpty() == true) return
        packages.installPackage(android.content.pm.PackageInfo().apply {
            packageName = component.packageName
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = component.packageName }
        })
        packages.addOrUpdateProvider(ExternalStorageProvider.info().apply {
            packageName = component.packageName; name = component.className
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = component.packageName }
        })
        packages.addIntentFilterForProvider(component, android.content.IntentFilter(android.provider.DocumentsContract.PROVIDER_INTERFACE))
    }

    /** The app's start with premium (the cards show where release 4.0's list is not in force), then Receive > [service]. */
    fun openCard(service: String, beforeBrowser: (Activity) -> Unit = {}): Activity {
        // as on a device, the public folders (DCIM) lie in the external storage root (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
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
    fun downloadAll(browser: Activity, folders: List<String>, last: String, album: String, prefix: String, targets: (Activity) -> Unit = {}): List<String> {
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
            // the menu then offers where to download: this device's gallery first
            if (!downloads.isFinishing) {
                println("download to: ${texts(downloads)}")
                targets(downloads)
                MainScreenSteps.tap(downloads, "Gallery")
            }
        }
        // the album list: the album, write access granted to its folder through the system's folder picker
        answerForResult(browser) { albums ->
            println("albums: ${texts(albums)}")
            MainScreenSteps.tap(albums, album)
            val alert = shadowOf(albums).peekNextStartedActivityForResult()?.intent?.component?.className
            if (!albums.isFinishing && alert?.endsWith("AlertDialog") == true) {
                answerForResult(albums) { dialog -> tap(dialog, "Change") }
                val picker = shadowOf(albums).nextStartedActivityForResult
                println("picker: ${picker?.intent?.action}")
                // the device's primary storage, as its documents provider serves it
                ExternalStorageProvider.mount("primary", Environment.getExternalStorageDirectory())
                serveVolumes()
                val tree = android.provider.DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:DCIM")
                shadowOf(albums).receiveResult(picker!!.intent, Activity.RESULT_OK, android.content.Intent().setData(tree)
                    .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        or android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
                HostDevice.settle(1_000)
                println("albums after the grant: ${texts(albums)}")
            }
            val select = texts(albums).firstOrNull { it == "Select" || it == "Save" }
            if (!albums.isFinishing && select != null) tap(albums, select)
            println("album chosen: ${shadowOf(albums).resultCode} ${shadowOf(albums).resultIntent?.extras}")
        }
        // the downloading screen; an alert that the app shows first is answered with its positive button
        for (step in 1..5) {
            // the browser's own start (from the receive tab) stays last on the host's list of starts
            HostDevice.settle(10_000) { shadowOf(browser).peekNextStartedActivityForResult() != null }
            val next = shadowOf(browser).peekNextStartedActivityForResult() ?: break
            println("then: ${next.intent.component?.className} ${next.intent.extras} ${next.requestCode}")
            // a screen started without waiting for a result (the browser's own start) is not the app's answer here
            if (next.requestCode < 0) { shadowOf(browser).nextStartedActivityForResult; continue }
            if (next.intent.component?.className?.endsWith("HUDAlertDialog") != true) {
                shadowOf(browser).nextStartedActivityForResult
                org.robolectric.Robolectric.buildActivity(Class.forName(next.intent.component!!.className)
                    .asSubclass(Activity::class.java), next.intent).setup()
                break
            }
            answerForResult(browser) { alert -> tap(alert, next.intent.getStringExtra("tpositive")!!) }
        }
        // the received photos, in whichever album of the device's storage they went to
        val storage = Environment.getExternalStorageDirectory()
        fun received() = storage.walk().filter { it.isFile && it.name.startsWith(prefix) }.toList()
        HostDevice.settle(30_000) { received().size >= 2 }
        println("received: " + received().map { it.relativeTo(storage).path })
        return received().map { it.name }.sorted()
    }

    /** The names of the media provider's images in the album [album] that start with [prefix]. */
    fun inProvider(album: String, prefix: String): List<String> =
        RuntimeEnvironment.getApplication().contentResolver.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(android.provider.MediaStore.Images.Media.DISPLAY_NAME), "${android.provider.MediaStore.Images.Media.BUCKET_DISPLAY_NAME} = ?",
            arrayOf(album), null)!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            .filter { it.startsWith(prefix) }.sorted()
}
