/*
 * Checks the web server's stream end points with HTTP Range requests. The first case uses a photo
 * of the device's Camera album, reached by its media store id under both the local and the service
 * 0 paths. The second uses a photo of an open WebDAV folder, reached by the stored account's id
 * and the listed file's identifier. Each range's 206 status, Content-Range header and body are
 * compared with the matching slice of the file's bytes, and a request without Range must return
 * the whole file with 200.
 */
package com.elsavo.photosync.webserver

import android.provider.MediaStore
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.webdav.ApacheDav
import com.elsavo.photosync.webdav.WebDavBrowseTest
import com.elsavo.photosync.webserver.WebServerTest.Companion.freePort
import com.elsavo.photosync.webserver.WebServerTest.Companion.request
import com.elsavo.photosync.webserver.WebServerTest.Companion.serverPort
import com.elsavo.photosync.webserver.WebServerTest.Companion.startApp
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** H4: the web server's stream end points, as a player or a cast device asks them for parts of a local or a remote photo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class StreamProxyTest {

    /**
     * Unbinds the web server after each test, so the next one starts its own server on a fresh
     * port.
     */
    @After
    fun stopServer() = PhotoSyncApp.stopWebServer()

    @Test
    fun rangeRequestsGetTheFilesSlices() {
        startApp(freePort())
        // Takes the first Camera row of the media store: its _ID is the id the stream paths carry,
        // and its DATA is the file the expected bytes are read from.
        val rows = RuntimeEnvironment.getApplication().contentResolver.query(MediaStore.Files.getContentUri("external"),
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA), "bucket_display_name = ?", arrayOf("Camera"), null)!!
        val (id, path) = rows.use { it.moveToFirst(); it.getLong(0) to it.getString(1) }
        val bytes = File(path).readBytes()
        val base = "http://127.0.0.1:${serverPort()}/api/1.0/stream"
        // Each entry destructures into url, range, first and last byte. For example, bytes=-100 on
        // a 1,000-byte file expects bytes 900-999/1000, and bytes=200- on a local file runs to its
        // last byte.
        for ((url, range, from, to) in listOf(
            listOf("$base/local/$id.jpg", "bytes=100-299", 100, 299),
            listOf("$base/local/$id.jpg", "bytes=-100", bytes.size - 100, bytes.size - 1),
            listOf("$base/service/0/id/$id", "bytes=200-", 200, bytes.size - 1))) {
            val reply = request(url as String, headers = mapOf("Range" to range as String))
            assertEquals("$url $range", 206, reply.code)
            assertEquals("bytes $from-$to/${bytes.size}", reply.headers["Content-Range"]!!.single())
            // copyOfRange's end is exclusive, hence to + 1 to include the last byte that the
            // header names.
            assertArrayEquals("$url $range", bytes.copyOfRange(from as Int, (to as Int) + 1), reply.body)
        }
        val whole = request("$base/local/$id.jpg")
        assertEquals(200, whole.code)
        assertArrayEquals(bytes, whole.body)
        // The app answers an unknown id with 304, and the test pins that reply.
        assertEquals("an unknown id: the app's error answer", 304, request("$base/service/0/id/999999").code)
    }

    @Test
    fun aRemotePhotoOfTheOpenWebDavFolderStreamsInRanges() {
        val server = ApacheDav("stream").start()
        try {
            PhotoSyncPrefs.setWebServerPort(freePort())
            val (browser, files) = WebDavBrowseTest.browse(server, linkedMapOf("Camera" to 1), "Trip", "DSC_0001.jpg", "DSC_0002.jpg")
            // one photo larger than the web server's 16 KB buffer and a range's 64 KB part (100 KB after its JPEG data)
            files[1].appendBytes(java.util.Random(7).let { r -> ByteArray(100_000).also { r.nextBytes(it) } })
            FtpHosts.openRemoteFolder(browser, "Trip", 2)
            HostNetwork.onWifi()
            // Waits up to 20 seconds for the web server's _photosync._tcp announcement, which
            // serverPort() needs to read the port.
            HostDevice.settle(20_000) { host.nsd.NsdHost.services("_photosync._tcp").isNotEmpty() }
            // the address that the app's viewer hands a player: the account's id and the listed file's id
            val adapter = (browser as RemoteFileBrowserActivity).remoteFileAdapter!!
            // Searches from position 1 for the row of DSC_0002.jpg; single() fails if the file is
            // listed twice or not at all.
            val position = (1 until adapter.itemCount).single { adapter.getItem(it).filename == "DSC_0002.jpg" }
            val file = adapter.getItem(position)
            // as a user sees it before a player asks: its row shows the thumbnail, not the placeholder (the thumbnail
            // task, when done, closes the file's stream in RemoteInputStreamManager, which the web server's would be)
            val list = browser.findViewById<androidx.recyclerview.widget.RecyclerView>(com.elsavo.photosync.R.id.recycler_view)
            val placeholders = listOf(com.elsavo.photosync.R.drawable.photo_viewer_light, com.elsavo.photosync.R.drawable.photo_viewer_dark)
                .map { browser.resources.getDrawable(it, browser.theme).constantState }
            fun shown() = list.findViewHolderForAdapterPosition(position)?.itemView
                ?.findViewById<android.widget.ImageView>(com.elsavo.photosync.R.id.img)?.drawable
            assertTrue("thumbnail: ${shown()}", FtpHosts.waitFor(browser, 60_000) { shown().let { it != null && it.constantState !in placeholders } })
            // The stream address pairs the stored account's id with the adapter item's file
            // identifier.
            val url = "http://127.0.0.1:${serverPort()}/api/1.0/stream/service/${FtpHosts.stored().id}/id/${file.getFileIdentifier()}"
            val bytes = files[1].readBytes()
            // an open range gets the app's 64 KB part
            for ((range, from, to) in listOf(listOf("bytes=100-299", 100, 299), listOf("bytes=-100", bytes.size - 100, bytes.size - 1),
                    listOf("bytes=200-", 200, 200 + 65535))) {
                val reply = request(url, headers = mapOf("Range" to range as String))
                assertEquals("$range ${reply.text}", 206, reply.code)
                assertEquals("bytes $from-$to/${bytes.size}", reply.headers["Content-Range"]!!.single())
                assertArrayEquals(range, bytes.copyOfRange(from as Int, (to as Int) + 1), reply.body)
            }
            // Without a Range header, the whole remote file comes back with 200, including the
            // part past 64 KB.
            val whole = request(url)
            assertEquals(200, whole.code)
            assertArrayEquals(bytes, whole.body)
        } finally { server.stop() }
    }
}
