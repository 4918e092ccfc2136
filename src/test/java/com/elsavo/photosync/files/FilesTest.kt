package com.elsavo.photosync.files

import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** E20: the Files service sends to a folder on an SD card (a removable volume served through the host's documents provider). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FilesTest {

    @Test
    fun sendTwoPhotosToAFolderOnTheSdCard() {
        val card = CardSteps.insertSdCard()
        val backup = File(card, "Backup").apply { mkdirs() }
        // the Files service shows where release 4.0's list is not in force: with premium
        com.elsavo.photosync.BillingHost.own(com.elsavo.photosync.BillingHost.PREMIUM)
        val main = FtpHosts.start(linkedMapOf("Camera" to 2))
        com.elsavo.photosync.Screens.online()
        main.get().findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main.get())!!.get()
        MainScreenSteps.tap(menu, "New photos and videos (2)")
        println("send to: ${texts(menu)}")
        MainScreenSteps.tap(menu, "Files")
        // no target folder yet: the app opens the folder browser; the user opens the card and its Backup folder
        answerForResult(main.get()) { browser ->
            println("volumes: ${texts(browser)}")
            tap(browser, "SD card")
            println("on the card: ${texts(browser)}")
            // a tap while the list still loads is not taken: the user taps again
            for (attempt in 1..3) {
                tap(browser, "Backup")
                HostDevice.settle(3_000) { texts(browser).none { it == "Backup" } || texts(browser).contains("0 folders") }
                if (texts(browser).contains("0 folders")) break
            }
            println("in Backup: ${texts(browser)}")
            (browser as FolderBrowserActivity).commandButton!!.performClick()
        }
        println("then: ${FtpHosts.follow(main.get(), 5_000)?.let { texts(it.get()) }}")
        // into the Backup folder (or the subfolders that the configuration's subfolder setting names there)
        fun sent() = backup.walk().filter { it.isFile }.map { it.name }.sorted().toList()
        HostDevice.settle(30_000) { sent().size >= 2 }
        println("on the card: " + card.walk().map { it.relativeTo(card).path }.toList())
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), sent())
    }
}
