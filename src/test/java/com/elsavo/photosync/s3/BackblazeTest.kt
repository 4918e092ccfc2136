/*
 * Tests Backblaze B2 sending in two ways. The first builds a small and a large photo and connects
 * through the settings form, first with a wrong key and then the right one. It then sends new
 * photos and reads back from the B2Server what was stored and in how many parts. The second runs
 * B2UploadFileTask directly on a MediaFile with no local file and records what its listener hears.
 */
package com.elsavo.photosync.s3

import android.app.Activity
import android.content.ContentValues
import android.provider.MediaStore
import backblaze.B2Server
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.backblaze.B2UploadFileTask
import com.elsavo.photosync.services.backblaze.BackblazeRESTClient
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webdav.WebDavUser.tap
import com.elsavo.photosync.webdav.WebDavUser.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.Date

/** E10 against the B2 native API stand-in (stubs/backblaze), api.backblazeb2.com pointed at this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BackblazeTest {
    private val server = B2Server("0051key", "K005secret")

    private fun configurations(): List<ServiceConfiguration> =
        AppPreferences.serviceWithName("backblaze")?.let { AppPreferences.configurationsForService(it) } ?: emptyList()

    @Test
    fun e10_aWrongKeyGetsTheAppsErrorThenTheKeyConnectsAndTwoPhotosAreSentOneAsALargeFileInParts() {
        server.start()
        server.buckets["b-photos"] = "photos"
        // one photo above the app's 5 MiB single-upload limit: a JPEG with 6 MB after its end marker
        val small = HostDevice.addPhotos(linkedMapOf("Camera" to 1)).single()
        val large = File(small.parentFile, "IMG_0002.jpg")
        // The small JPEG followed by 6,000,000 bytes cycling 0 to 250, so index 251 of the tail is
        // 0 again; the file's size is the small file's plus 6,000,000.
        large.writeBytes(small.readBytes() + ByteArray(6_000_000) { (it % 251).toByte() })
        // Registers the large file's path in the media store.
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DATA, large.absolutePath) })
        BillingHost.own(BillingHost.PREMIUM)
        val main = WebDavUser.startApp(emptyMap())

        val settings = WebDavUser.openSettings()
        SendSteps.addConfiguration(settings, "Backblaze B2")
        var connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        if (runCatching { WebDavUser.find(connection, "Application key ID", 3_000) }.isFailure)
            connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        type(connection, "Application key ID", server.keyId)
        type(connection, "Application key", "not-the-key")
        type(connection, "Directory", "photos")
        tap(connection, "Connect")
        assertEquals("unauthorized", WebDavUser.alertMessage())
        // The rejected key must not leave a configured entry.
        assertTrue(configurations().none { it.isConfigured })

        type(connection, "Application key", server.key)
        tap(connection, "Connect")
        HostDevice.settle(20_000) { configurations().any { it.isConfigured } }
        // single also fails if the retry left a second configured entry.
        assertEquals(server.keyId, configurations().single { it.isConfigured }.username)

        com.elsavo.photosync.Screens.online()
        SendSteps.sendNewTo(main, "Backblaze B2")
        HostDevice.settle(60_000) { server.filesIn("photos").size >= 2 }
        val sent = server.filesIn("photos")
        println("in the bucket: " + sent.map { it.name + " " + it.data.size } + ", large files " + server.largeFiles)
        // Relies on filesIn returning IMG_0001 first, which the byte checks below also assume for
        // sent[0] and sent[1].
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), sent.map { it.name.substringAfterLast('/') })
        assertTrue(sent[0].data.contentEquals(small.readBytes()) && sent[1].data.contentEquals(large.readBytes()))
        // largeFiles is keyed by the full stored name and holds the part count, so the large photo
        // must arrive in exactly 2 parts.
        assertEquals(2, server.largeFiles[sent[1].name])
    }
}

/** A direct B2 upload of a media file that has no local file tells its listener that the upload failed. */
@RunWith(RobolectricTestRunner::class)
class BackblazeUploadWithoutLocalFileTest {

    @Test
    fun theUploadListenerHearsTheFailure() {
        AppPreferences.updateServices()
        // Collects "success" or the status text of each call, in order, so the assertion below
        // proves one failure and no success.
        val heard = ArrayList<String>()
        val listener = object : AbstractPhotoSyncTransferClient.UploadFileListener {
            override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) { heard.add("success") }
            override fun onFileUploadFailure(transferFile: MediaFile, statusCode: Int, statusText: String) { heard.add(statusText) }
        }
        // Built with only a MIME type, the media file has no local file. The trailing () runs the
        // task here, and the assertion right after relies on the listener having been called
        // before it returns.
        B2UploadFileTask("https://api.backblazeb2.com/b2api/v2/b2_upload_file", "token", "", "IMG_0001.jpg",
            MediaFile(mimetype = "image/jpeg"), BackblazeRESTClient(), 0, null, listener, "b-photos", "photos", Date())()
        assertEquals(listOf("Local file not available"), heard)
    }
}
