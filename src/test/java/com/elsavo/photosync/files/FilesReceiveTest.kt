package com.elsavo.photosync.files

import android.os.Environment
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts
import androidx.viewpager.widget.ViewPager
import com.elsavo.extensions.serviceTitle
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** E20: the Files service receives from a folder on an SD card: browsed, and downloaded into an album. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class FilesReceiveTest {

    @Test
    fun receiveTwoPhotosFromTheSdCardIntoAnAlbum() {
        val card = CardSteps.insertSdCard()
        FtpHosts.remotePhotos(File(card, "Trip"), "SD_0001.jpg", "SD_0002.jpg")
        // no folder to receive from yet: the app says to select one, then opens the browser at the volumes
        val browser = CardSteps.openCard("Files") { main -> FtpHosts.answerAlert(main, "OK") }
        val received = CardSteps.downloadAll(browser, listOf("SD card", "Trip"), "2 items", "Holidays", "SD_") { downloads ->
            // every download target is offered: the last one on the last page
            val last = AppPreferences.getCrossTransferServices(PhotoSyncApp.activeService!!).last().serviceTitle()!!
            val pager = downloads.findViewById<ViewPager>(R.id.send_pager)
            pager.setCurrentItem(pager.adapter!!.count - 1, false)
            HostDevice.settle(500)
            assertTrue("'$last' on the last page: ${FtpHosts.texts(downloads)}", FtpHosts.texts(downloads).any { it.endsWith(last) })
            pager.setCurrentItem(1, false)
            HostDevice.settle(500)
        }
        assertEquals(listOf("SD_0001.jpg", "SD_0002.jpg"), received)
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
        assertEquals(setOf("SD_0001.jpg", "SD_0002.jpg"), album.list()!!.filter { it.startsWith("SD_") }.toSet())
        // the last photo is in the provider once its download has ended
        HostDevice.settle(10_000) { CardSteps.inProvider("Holidays", "SD_") == listOf("SD_0001.jpg", "SD_0002.jpg") }
        assertEquals(listOf("SD_0001.jpg", "SD_0002.jpg"), CardSteps.inProvider("Holidays", "SD_"))
    }
}
