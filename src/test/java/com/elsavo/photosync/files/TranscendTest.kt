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

/**
 * E23 on a card that answers the file info slowly: the card's rows show while their file info is still on its way,
 * and take the size and date of the card's answer once it has come. The card (stubs/transcend) is behind a relay on
 * its port 80 that holds the card's file info answers until the test lets them go (at most 30 seconds).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TranscendSlowCardTest {

    @Test
    fun theRowsShowBeforeTheCardAnswersTheirFileInfo() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007F; netmask = 0x000000FF })
        val folder = File("target/transcend-slow-card").absoluteFile.apply { deleteRecursively() }
        FtpHosts.remotePhotos(File(folder, "DCIM/100TRANS"), "TS_0001.JPG")
        File(folder, "DCIM").setLastModified(1_714_557_600_000L)
        val port = FtpHosts.freePort()
        val card = TranscendCard(folder, httpPort = port).start()
        val release = java.util.concurrent.CountDownLatch(1)
        val answered = java.util.concurrent.atomic.AtomicInteger()
        val relay = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 80), 0).apply {
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            createContext("/") { exchange -> exchange.use {
                val info = exchange.requestURI.rawQuery?.contains("GET_FILE_INFO") == true
                if (info) release.await(30, java.util.concurrent.TimeUnit.SECONDS)
                val forward = java.net.URL("http://127.0.0.1:$port${exchange.requestURI}").openConnection() as java.net.HttpURLConnection
                forward.requestMethod = exchange.requestMethod
                if (exchange.requestMethod == "POST") {
                    forward.doOutput = true
                    forward.outputStream.use { it.write(exchange.requestBody.readBytes()) }
                }
                val body = (if (forward.responseCode < 400) forward.inputStream else forward.errorStream).readBytes()
                if (info) answered.incrementAndGet()
                exchange.sendResponseHeaders(forward.responseCode, body.size.toLong())
                exchange.responseBody.write(body)
            } }
            start()
        }
        try {
            val browser = CardSteps.openCard("Transcend Wi-Fi SD")
            assertTrue(FtpHosts.texts(browser).toString(), FtpHosts.waitForText(browser, "DCIM", 20_000))
            assertEquals("file info answers the card gave before the row showed", 0, answered.get())
            release.countDown()
            val adapter = (browser as com.elsavo.photosync.activities.RemoteFileBrowserActivity).remoteFileAdapter!!
            val position = (1 until adapter.itemCount).first { adapter.getItem(it).filename == "DCIM" }
            val list = browser.findViewById<androidx.recyclerview.widget.RecyclerView>(com.elsavo.photosync.R.id.recycler_view)
            fun line1() = (list.findViewHolderForAdapterPosition(position) as? com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter.ViewHolder)?.line1?.text?.toString()
            HostDevice.settle(10_000) { adapter.getItem(position).creationDate.time == File(folder, "DCIM").lastModified() && line1() == adapter.getItem(position).getLine1Content() }
            println("DCIM row: ${line1()}; the card was sent: ${card.requests}")
            assertEquals(File(folder, "DCIM").lastModified(), adapter.getItem(position).creationDate.time)
            assertEquals(adapter.getItem(position).getLine1Content(), line1())
        } finally {
            release.countDown()
            relay.stop(0)
            card.stop()
        }
    }
}
