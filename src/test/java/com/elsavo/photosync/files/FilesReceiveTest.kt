package com.elsavo.photosync.files

import android.os.Environment
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts
import org.junit.Assert.assertEquals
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
        val received = CardSteps.downloadAll(browser, listOf("SD card", "Trip"), "2 items", "Holidays", "SD_")
        assertEquals(listOf("SD_0001.jpg", "SD_0002.jpg"), received)
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
        assertEquals(setOf("SD_0001.jpg", "SD_0002.jpg"), album.list()!!.filter { it.startsWith("SD_") }.toSet())
        // the last photo is in the provider once its download has ended
        HostDevice.settle(10_000) { CardSteps.inProvider("Holidays", "SD_") == listOf("SD_0001.jpg", "SD_0002.jpg") }
        assertEquals(listOf("SD_0001.jpg", "SD_0002.jpg"), CardSteps.inProvider("Holidays", "SD_"))
    }
}
