package com.elsavo.photosync.files

import android.content.Context
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import host.externalstorage.ExternalStorageProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/** E20: the Files service with an SD card (a removable volume served through the host's documents provider). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FilesTest {

    /** The host's part of an inserted SD card: a mounted removable volume, its files in a folder under target/. */
    private fun insertSdCard(uuid: String = "1A2B-3C4D"): File {
        val folder = File("target/sdcard/$uuid").absoluteFile.apply { deleteRecursively(); mkdirs() }
        ExternalStorageProvider.mount(uuid, folder)
        val provider = Robolectric.buildContentProvider(ExternalStorageProvider::class.java)
            .create(ExternalStorageProvider.info()).get()
        ShadowContentResolver.registerProviderInternal(ExternalStorageProvider.AUTHORITY, provider)
        // the device's primary storage (Environment.isExternalStorageManager looks at it)
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated")
        // the package manager knows the app's uid (Environment.isExternalStorageManager asks it)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        val storage = RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE) as StorageManager
        shadowOf(storage).addStorageVolume(StorageVolumeBuilder(uuid, File("/storage/$uuid"), "SD card",
            Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid(uuid).build())
        return folder
    }

    @Test
    fun sendTwoPhotosToAFolderOnTheSdCard() {
        val card = insertSdCard()
        val backup = File(card, "Backup").apply { mkdirs() }
        com.elsavo.photosync.Screens.online()
        // the Files service shows where release 4.0's list is not in force: with premium
        com.elsavo.photosync.BillingHost.own(com.elsavo.photosync.BillingHost.PREMIUM)
        val main = FtpHosts.start(linkedMapOf("Camera" to 2))
        main.get().findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main.get())!!.get()
        MainScreenSteps.tap(menu, "New photos and videos (2)")
        println("send to: ${texts(menu)}")
        MainScreenSteps.tap(menu, "Files")
        val hud = FtpHosts.follow(main.get(), 10_000) ?: FtpHosts.follow(menu, 5_000)
        println("sending: ${hud?.let { texts(it.get()) }}")
        // no target folder yet: the app opens the folder browser; the user opens the card and its Backup folder
        answerForResult(main.get()) { browser ->
            println("volumes: ${texts(browser)}")
            tap(browser, "SD card")
            println("on the card: ${texts(browser)}")
            tap(browser, "Backup")
            (browser as FolderBrowserActivity).commandButton!!.performClick()
        }
        println("then: ${FtpHosts.follow(main.get(), 5_000)?.let { texts(it.get()) }}")
        HostDevice.settle(30_000) { (backup.list()?.size ?: 0) >= 2 }
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), backup.list()!!.sorted())
    }

    @Test
    fun receiveTwoPhotosFromTheSdCardIntoAnAlbum() {
        val card = insertSdCard()
        FtpHosts.remotePhotos(File(card, "Trip"), "SD_0001.jpg", "SD_0002.jpg")
        // no folder to receive from yet: the app says to select one, then opens the browser at the volumes
        val browser = CardSteps.openCard("Files") { main -> FtpHosts.answerAlert(main, "OK") }
        val received = CardSteps.downloadAll(browser, listOf("SD card", "Trip"), "SD_0002.jpg", "Holidays", "SD_")
        assertEquals(listOf("SD_0001.jpg", "SD_0002.jpg"), received)
    }
}
