package com.elsavo.photosync.webserver

import android.provider.MediaStore
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.webserver.WebServerTest.Companion.freePort
import com.elsavo.photosync.webserver.WebServerTest.Companion.request
import com.elsavo.photosync.webserver.WebServerTest.Companion.serverPort
import com.elsavo.photosync.webserver.WebServerTest.Companion.startApp
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** H4: the web server's stream end points, as a player or a cast device asks them for parts of a local photo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class StreamProxyTest {

    @After
    fun stopServer() = PhotoSyncApp.stopWebServer()

    @Test
    fun rangeRequestsGetTheFilesSlices() {
        startApp(freePort())
        val rows = RuntimeEnvironment.getApplication().contentResolver.query(MediaStore.Files.getContentUri("external"),
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA), "bucket_display_name = ?", arrayOf("Camera"), null)!!
        val (id, path) = rows.use { it.moveToFirst(); it.getLong(0) to it.getString(1) }
        val bytes = File(path).readBytes()
        val base = "http://127.0.0.1:${serverPort()}/api/1.0/stream"
        for ((url, range, from, to) in listOf(
            listOf("$base/local/$id.jpg", "bytes=100-299", 100, 299),
            listOf("$base/local/$id.jpg", "bytes=-100", bytes.size - 100, bytes.size - 1),
            listOf("$base/service/0/id/$id", "bytes=200-", 200, bytes.size - 1))) {
            val reply = request(url as String, headers = mapOf("Range" to range as String))
            assertEquals("$url $range", 206, reply.code)
            assertEquals("bytes $from-$to/${bytes.size}", reply.headers["Content-Range"]!!.single())
            assertArrayEquals("$url $range", bytes.copyOfRange(from as Int, (to as Int) + 1), reply.body)
        }
        val whole = request("$base/local/$id.jpg")
        assertEquals(200, whole.code)
        assertArrayEquals(bytes, whole.body)
        assertEquals("an unknown id: the app's error answer", 304, request("$base/service/0/id/999999").code)
    }
}
