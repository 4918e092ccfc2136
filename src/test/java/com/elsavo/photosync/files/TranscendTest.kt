package com.elsavo.photosync.files

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Environment
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import transcend.TranscendCard
import java.io.File

/**
 * E23: two photos received from a Transcend Wi-Fi SD card into an album. The card is the stand-in stubs/transcend
 * over a folder under target/: its discovery answer and its web server on 127.0.0.1 (port 80, the card's port). The
 * host's Wi-Fi is this machine's loopback network (127.0.0.1/8), so the app's discovery broadcast stays on it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class TranscendTest {

    @Test
    fun discoverTheCardAndReceiveTwoPhotosIntoAnAlbum() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007F; netmask = 0x000000FF })
        val folder = File("target/transcend-card").absoluteFile.apply { deleteRecursively() }
        FtpHosts.remotePhotos(File(folder, "DCIM/100TRANS"), "TS_0001.JPG", "TS_0002.JPG")
        val card = TranscendCard(folder).start()
        try {
            val browser = CardSteps.openCard("Transcend Wi-Fi SD")
            assertTrue("the card answered the app's discovery", card.answered > 0)
            val received = CardSteps.downloadAll(browser, listOf("DCIM", "100TRANS"), "2 items", "Holidays", "TS_")
            assertEquals(listOf("TS_0001.JPG", "TS_0002.JPG"), received)
            val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
            assertEquals(setOf("TS_0001.JPG", "TS_0002.JPG"), album.list()!!.filter { it.startsWith("TS_") }.toSet())
            // the last photo is in the provider once its download has ended
            HostDevice.settle(10_000) { CardSteps.inProvider("Holidays", "TS_") == listOf("TS_0001.JPG", "TS_0002.JPG") }
            assertEquals(listOf("TS_0001.JPG", "TS_0002.JPG"), CardSteps.inProvider("Holidays", "TS_"))
        } finally {
            println("the card was sent: ${card.requests}")
            card.stop()
        }
    }
}
