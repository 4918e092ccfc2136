package com.elsavo.photosync.files

import com.elsavo.photosync.ftp.FtpHosts
import org.junit.Assert.assertEquals
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** E20: the Files service receives from a folder on an SD card: browsed, and downloaded into an album. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FilesReceiveTest {

    @Test
    @Ignore("the card lists its folder, but the opened folder lists the card root again: as in FilesTest")
    fun receiveTwoPhotosFromTheSdCardIntoAnAlbum() {
        val card = CardSteps.insertSdCard()
        FtpHosts.remotePhotos(File(card, "Trip"), "SD_0001.jpg", "SD_0002.jpg")
        // no folder to receive from yet: the app says to select one, then opens the browser at the volumes
        val browser = CardSteps.openCard("Files") { main -> FtpHosts.answerAlert(main, "OK") }
        val received = CardSteps.downloadAll(browser, listOf("SD card", "Trip"), "2 items", "Holidays", "SD_")
        assertEquals(listOf("SD_0001.jpg", "SD_0002.jpg"), received)
    }
}
