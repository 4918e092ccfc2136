package com.elsavo.photosync.webdav

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.Screens
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.webdav.WebDavUser.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** C2 on WebDAV: the new photos sent through the action menu to apache2 mod_dav (ApacheDav). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebDAVSendTest {
    private val server = ApacheDav("send")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun c2_twoNewPhotosSentIntoTheAlbumSubfolderWithTheirModificationDate() {
        Screens.online()
        val main = WebDavBrowseTest.startApp(linkedMapOf("Camera" to 2))
        val settings = WebDavUser.newAccount(main, server)
        // the account's subfolder template: Create subdirectories > Album name; the date as the settings ask (seconds)
        tap(settings.get(), "Create subdirectories")
        tap(settings.get(), "Album name")
        settings.get().onBackPressed()
        HostDevice.settle(1_500)
        tap(settings.get(), "Modification date")
        tap(settings.get(), "Set modification date (seconds)")
        settings.pause().stop().destroy()
        // no target folder yet: the app asks for one first; the account's folder is taken
        FtpHosts.selectTopFolder(main, FtpHosts.sendNew(main, "WebDAV"))
        HostDevice.settle(60_000) { server.files.walk().count { it.isFile && it.name.startsWith("IMG_") } >= 2 }
        HostDevice.settle(3_000)
        val sent = server.files.walk().filter { it.isFile }.map { it.relativeTo(server.files).path }.toSet()
        println("on the server: $sent; requests: ${server.requests()}")
        assertEquals(setOf("Camera/IMG_0001.jpg", "Camera/IMG_0002.jpg"), sent)
        assertTrue(server.requests().toString(), server.requests().any { it.startsWith("MKCOL /basic/Camera/ 201") })
        // the date is set on the first upload, as the setting asks; apache keeps getlastmodified to itself and refuses
        // it, so the app stops asking for the next files
        val dates = server.requests().filter { it.startsWith("PROPPATCH ") }
        assertEquals(dates.toString(), 1, dates.size)
        assertTrue(dates.toString(), dates[0].startsWith("PROPPATCH /basic/Camera/IMG_000"))
    }

    /**
     * I3 chunked upload on WebDAV: Chunked upload for large files switched on (its minimum size left at 30 MB); of the
     * two new photos, the one over 30 MB is sent with a chunked body (Transfer-Encoding: chunked), the small one with
     * its length, and both arrive whole.
     */
    @Test
    fun i3_chunkedUploadSendsTheLargePhotoInChunks() {
        // IMG_0002.jpg: a photo with 31 MB appended, in the provider before the app starts; IMG_0001.jpg stays small
        val camera = java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera").apply { mkdirs() }
        val large = java.io.File(camera, "IMG_0002.jpg")
        large.outputStream().use { out ->
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
            out.write(ByteArray(31 * 1024 * 1024))
        }
        org.robolectric.RuntimeEnvironment.getApplication().contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            android.content.ContentValues().apply { put(android.provider.MediaStore.MediaColumns.DATA, large.absolutePath) })
        Screens.online()
        val main = WebDavBrowseTest.startApp(linkedMapOf("Camera" to 1))
        val settings = WebDavUser.newAccount(main, server)
        tap(settings.get(), "Chunked upload for large files")
        WebDavUser.toggle(settings.get(), "Chunked upload for large files")
        com.elsavo.photosync.metadata.RuleSteps.up(settings.get())
        settings.pause().stop().destroy()
        FtpHosts.selectTopFolder(main, FtpHosts.sendNew(main, "WebDAV"))
        HostDevice.settle(120_000) { server.requests().count { it.startsWith("PUT ") } >= 2 }
        val puts = server.requests().filter { it.startsWith("PUT ") }
        println("uploads: $puts")
        assertTrue(puts.toString(), puts.any { it.contains("/IMG_0002.jpg 201 ") && it.endsWith(" te=chunked") })
        assertTrue(puts.toString(), puts.any { it.contains("/IMG_0001.jpg 201 ") && it.endsWith(" te=-") })
        assertTrue(server.files.walk().single { it.name == "IMG_0002.jpg" }.readBytes().contentEquals(large.readBytes()))
    }
}

/**
 * I3's settings on WebDAV: Chunked upload for large files switched on with a minimum size of 20 MB; closing shows the
 * error, and once the size is put right at 40 MB the next close stores the switch and the size with the account.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebDAVChunkedSizeTest {
    private val server = ApacheDav("chunksize")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun theSizePutRightAfterTheErrorIsStoredOnTheNextClose() {
        Screens.online()
        val main = WebDavBrowseTest.startApp(linkedMapOf("Camera" to 1))
        val settings = WebDavUser.newAccount(main, server)
        tap(settings.get(), "Chunked upload for large files")
        WebDavUser.toggle(settings.get(), "Chunked upload for large files")
        WebDavUser.type(settings.get(), "Minimum file size for chunked upload (MB)", "20")
        com.elsavo.photosync.metadata.RuleSteps.up(settings.get())
        WebDavUser.type(settings.get(), "Minimum file size for chunked upload (MB)", "40")
        com.elsavo.photosync.metadata.RuleSteps.up(settings.get())
        val account = WebDavUser.awaitConfigured()
        assertEquals("40", com.elsavo.photosync.settings.PhotoSyncPrefs.getStringPreference(account, "pref_key_service_chunked_upload_size", "30"))
        assertTrue(com.elsavo.photosync.settings.PhotoSyncPrefs.getBooleanPreference(account, "pref_key_service_chunked_upload", false))
    }
}
