package com.elsavo.photosync.files

import com.elsavo.photosync.ftp.FtpHosts
import flashair.FlashairCard
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * E22: two photos received from a FlashAir card into an album. The card is the stand-in stubs/flashair over a folder
 * under target/, on this machine's port 80 (the port of the app's FlashAir configuration); the test JVM's hosts
 * file points the card's name flashair.local at this machine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class FlashairTest {

    @Test
    fun receiveTwoPhotosFromTheCardIntoAnAlbum() {
        val folder = File("target/flashair-card").absoluteFile.apply { deleteRecursively() }
        FtpHosts.remotePhotos(File(folder, "DCIM/100__TSB"), "FA_0001.JPG", "FA_0002.JPG")
        val card = FlashairCard(folder, 80).start()
        try {
            val browser = CardSteps.openCard("FlashAir")
            val received = CardSteps.downloadAll(browser, listOf("DCIM", "100__TSB"), "2 items", "Holidays", "FA_")
            assertEquals(listOf("FA_0001.JPG", "FA_0002.JPG"), received)
            // in the album that was picked
            val album = File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Holidays")
            assertEquals(setOf("FA_0001.JPG", "FA_0002.JPG"), album.list()!!.filter { it.startsWith("FA_") }.toSet())
        } finally {
            println("the card was sent: ${card.requests}")
            card.stop()
        }
    }
}
