/*
 * Drives the app's web server over real HTTP on 127.0.0.1. startApp seeds photos, free storage,
 * preferences and Wi-Fi, launches the app, and waits for its _photosync._tcp announcement, whose
 * port serverPort() then reads. request runs each call on its own thread while HostDevice.settle
 * keeps the main looper going. The tests cover the port choice and both announcements, browsing
 * and downloading albums and zips, Basic authentication, a multipart upload, and a push from
 * CompanionServer that lands in a new album and opens the receive HUD.
 */
package com.elsavo.photosync.webserver

import android.app.Activity
import android.provider.MediaStore
import android.util.Base64
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.HUDReceiving
import com.elsavo.photosync.settings.PhotoSyncPrefs
import companion.CompanionServer
import host.nsd.NsdHost
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

/** The app's own web server: its start and announcement (H1), web sharing from a browser (H2), receiving (H3, C7). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class WebServerTest {

    /**
     * Holds the status, content type, raw body and all header fields of one reply; text decodes
     * the body as UTF-8.
     */
    class Reply(val code: Int, val type: String?, val body: ByteArray, val headers: Map<String?, List<String>>) {
        val text get() = String(body, Charsets.UTF_8)
    }

    companion object {
        /**
         * Binding port 0 lets the system pick a free port; the socket is closed right away, so
         * nothing holds the port afterwards.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }

        /** An HTTP request as a browser or another device sends it; the main looper runs meanwhile. */
        fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap(), body: ByteArray? = null): Reply {
            // The connection runs on a new single-thread executor, so the test thread stays free
            // to run the main looper while the reply is awaited.
            val call = Executors.newSingleThreadExecutor().submit(Callable {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.readTimeout = 60_000
                for ((k, v) in headers) conn.setRequestProperty(k, v)
                if (body != null) { conn.doOutput = true; conn.outputStream.use { it.write(body) } }
                val code = conn.responseCode
                // Codes of 400 and above carry their body in errorStream; a null stream leaves an
                // empty body.
                val bytes = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                Reply(code, conn.contentType, bytes, conn.headerFields)
            })
            // Settles up to 60 seconds or until the call is done. get() then returns the Reply or
            // rethrows the call's exception.
            HostDevice.settle(60_000) { call.isDone }
            return call.get()
        }

        /** The app started from its launcher on a device on Wi-Fi, with the web server's port set to [port]. */
        fun startApp(port: Int, webSharing: Boolean = false, password: String? = null,
                     albums: Map<String, Int> = linkedMapOf("Camera" to 3, "Holidays" to 2)): ActivityController<out Activity> {
            HostDevice.addPhotos(albums)
            HostNetwork.freeStorage()
            PhotoSyncPrefs.setWebServerPort(port)
            // Authentication is on only when a password is given, and then with the user name
            // anna, which the tests' Basic headers must use.
            PhotoSyncPrefs.setBoolPreference("pref_key_web_sharing_enabled", webSharing)
            PhotoSyncPrefs.setBoolPreference("pref_key_web_sharing_authentication", password != null)
            PhotoSyncPrefs.setStringPreference("pref_key_web_sharing_username", if (password != null) "anna" else "")
            PhotoSyncPrefs.setStringPreference("pref_key_web_sharing_password", password ?: "")
            val controller = HostDevice.launch()
            // Lets the launch settle before any permission prompt is answered.
            HostDevice.settle(3_000)
            // Grants prompts one by one, settling two seconds after each, until no prompt is left.
            while (HostDevice.answerPermissionPrompt(controller, grant = true) != null) HostDevice.settle(2_000)
            HostNetwork.onWifi()
            // The announcement shows the server is up; startApp returns once it appears, or after
            // 20 seconds without it.
            HostDevice.settle(20_000) { NsdHost.services("_photosync._tcp").isNotEmpty() }
            return controller
        }

        /** The activities that the app started since the last call, by class name. */
        fun startedActivities(): List<String> {
            val app = shadowOf(RuntimeEnvironment.getApplication())
            // Drains the started intents until null, so a later call sees only activities started
            // after this one.
            return generateSequence { app.nextStartedActivity }.mapNotNull { it.component?.className }.toList()
        }

        /**
         * single() fails unless exactly one _photosync._tcp service is announced.
         */
        fun serverPort() = NsdHost.services("_photosync._tcp").single().port
    }

    /**
     * Sets up log4j's console output and keeps only errors.
     */
    @Before
    fun log() { org.apache.log4j.BasicConfigurator.configure(); org.apache.log4j.Logger.getRootLogger().level = org.apache.log4j.Level.ERROR }

    /** The app's objects outlive a test in this JVM: the web server is unbound as when the app goes away. */
    @After
    fun stopServer() = PhotoSyncApp.stopWebServer()

    @Test
    fun webServerStartsOnTheSetPortOrTheNextOneAndAnnouncesItself() {
        val port = freePort()
        // Holds the chosen port open for the whole test, so the app finds it taken. For example,
        // if 50000 is held, the app binds and stores 50001.
        ServerSocket(port).use {
            startApp(port, webSharing = true)
            val announced = NsdHost.services("_photosync._tcp").single()
            assertEquals("the set port is taken: the next one", port + 1, announced.port)
            assertEquals(port + 1, PhotoSyncPrefs.getWebServerPort())
            assertEquals("Android", String(announced.attributes["system"]!!))
            // With web sharing on, the same port is also announced as _http._tcp.
            assertEquals("web sharing on: the web server is announced too", port + 1, NsdHost.services("_http._tcp").single().port)
            val alive = JSONObject(request("http://127.0.0.1:${port + 1}/alive").text)
            assertEquals(PhotoSyncPrefs.getDeviceName(), alive.getString("servicename"))
        }
    }

    @Test
    fun aBrowserListsAlbumsViewsAndDownloadsThePhotos() {
        startApp(freePort(), webSharing = true)
        val base = "http://127.0.0.1:${serverPort()}"
        val albums = request("$base/").text
        assertTrue(albums, albums.contains("Camera (3)") && albums.contains("Holidays (2)"))
        assertFalse(albums, albums.contains("\$rootpath"))
        // Reads the Camera album's id from the listAlbum link that wraps its cover image on the
        // start page.
        val cameraId = Regex("href=\"/listAlbum/([^?\"]+)\\?[^\"]*\"><img[^>]*/><br/>Camera").find(albums)!!.groupValues[1]

        val album = request("$base/listAlbum/$cameraId?page=1&count=66").text
        // Collects the distinct embedded image ids. The Camera album's three photos fit on one
        // page of 66.
        val ids = Regex("/embedImage/(\\d+)").findAll(album).map { it.groupValues[1] }.toSet()
        assertEquals(album, 3, ids.size)
        val cameraFiles = File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"), "Camera").listFiles()!!
        for (id in ids) {
            val full = request("$base/fullImage/$id?download=1")
            assertEquals(200, full.code)
            // Ids are not mapped to files, so each download only has to equal one of the Camera
            // files.
            assertTrue("the full image is one of the album's files", cameraFiles.any { it.readBytes().contentEquals(full.body) })
            val thumb = request("$base/albumImage/$id")
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the thumbnail must be a JPEG.
            assertEquals(0xFF.toByte(), thumb.body[0]); assertEquals(0xD8.toByte(), thumb.body[1])
        }

        // downloadAll answers JSON naming the album and the zip file, and downloadZip then serves
        // that file.
        val zip = JSONObject(request("$base/downloadAll?album=$cameraId").text)
        val download = request("$base/downloadZip/${zip.getString("album")}/${zip.getString("file")}")
        assertEquals("application/zip", download.type)
        val names = ArrayList<String>()
        // Adds entry names until nextEntry returns null, which breaks the endless loop.
        ZipInputStream(download.body.inputStream()).use { z -> while (true) { names.add((z.nextEntry ?: break).name) } }
        assertEquals(cameraFiles.map { it.name }.sorted(), names.sorted())
    }

    @Test
    fun webSharingAsksForThePasswordAndRefusesAWrongOne() {
        startApp(freePort(), webSharing = true, password = "secret")
        val base = "http://127.0.0.1:${serverPort()}/"
        // Builds a Basic Authorization header from user:pw, Base64-encoded without line breaks.
        val basic = { user: String, pw: String -> mapOf("Authorization" to "Basic " + Base64.encodeToString("$user:$pw".toByteArray(), Base64.NO_WRAP)) }
        val none = request(base)
        assertEquals(401, none.code)
        assertTrue(none.headers["WWW-Authenticate"].toString(), none.headers["WWW-Authenticate"]!!.single().startsWith("Basic"))
        assertEquals(401, request(base, headers = basic("anna", "wrong")).code)
        val ok = request(base, headers = basic("anna", "secret"))
        assertEquals(200, ok.code)
        assertTrue(ok.text.contains("Camera (3)"))
    }

    @Test
    fun aBrowserUploadsAPhotoWithAPasswordThatHasAColon() {
        startApp(freePort(), webSharing = true, password = "se:cret")
        val photo = File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"), "Camera").listFiles()!!.sorted().first()
        val boundary = "photosync-upload"
        // A one-part multipart body: the files[] field, the photo's bytes, and the closing
        // boundary with its trailing dashes.
        val body = ("--$boundary\r\nContent-Disposition: form-data; name=\"files[]\"; filename=\"upload.jpg\"\r\n" +
            "Content-Type: image/jpeg\r\n\r\n").toByteArray() + photo.readBytes() + "\r\n--$boundary--\r\n".toByteArray()
        // The album name goes in the path as URL-safe Base64, without padding or line breaks.
        val album = Base64.encodeToString("Uploads".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val headers = mapOf("Content-Type" to "multipart/form-data; boundary=$boundary",
            "Authorization" to "Basic " + Base64.encodeToString("anna:se:cret".toByteArray(), Base64.NO_WRAP))
        // A plain GET with the same credentials must pass. Splitting anna:se:cret at its first
        // colon keeps the password se:cret whole.
        assertEquals("the password is taken whole", 200, request("http://127.0.0.1:${serverPort()}/", headers = headers - "Content-Type").code)
        val reply = request("http://127.0.0.1:${serverPort()}/fileupload/web/new/$album", "POST", headers, body)
        assertEquals(reply.text, 200, reply.code)
        val uploaded = JSONObject(reply.text).getJSONArray("files").getJSONObject(0)
        assertFalse(reply.text, uploaded.has("error"))
        assertEquals("the reply gives the uploaded photo's size", photo.length(), uploaded.getLong("size"))
    }

    @Test
    fun aComputerPushesTwoPhotosIntoANewAlbum() {
        startApp(freePort())
        val sent = listOf(File("target/webserver-test/send-a.jpg"), File("target/webserver-test/send-b.jpg"))
        // Copies the first two Holidays photos to send-a.jpg and send-b.jpg, so the received names
        // are known in advance.
        File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"), "Holidays").listFiles()!!.sorted().take(2)
            .forEachIndexed { i, f -> sent[i].parentFile!!.mkdirs(); f.copyTo(sent[i], overwrite = true) }
        val companion = CompanionServer(File("target/webserver-test/companion"), "Office Mac")
        try {
            val codes = companion.push("http://127.0.0.1:${serverPort()}", sent, "From Office")
            // push returns one status per call it made, and all four must be 200.
            assertEquals(listOf(200, 200, 200, 200), codes)
        } finally { companion.stop() }
        // Gives the app time to store the received files before the media store is queried.
        HostDevice.settle(2_000)

        val app = RuntimeEnvironment.getApplication()
        val rows = app.contentResolver.query(MediaStore.Files.getContentUri("external"),
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA), "bucket_display_name = ?", arrayOf("From Office"), null)!!
        val stored = HashMap<String, String>()
        // Maps display name to file path for each row of the From Office bucket.
        rows.use { while (it.moveToNext()) stored[it.getString(0)] = it.getString(1) }
        assertEquals(sent.map { it.name }.toSet(), stored.keys)
        for (f in sent) assertArrayEquals(f.readBytes(), File(stored[f.name]!!).readBytes())
        // No earlier call drained the started intents, so this list holds every activity started
        // during the test.
        assertTrue("the receive HUD opens", startedActivities().contains(HUDReceiving::class.java.name))
    }
}
