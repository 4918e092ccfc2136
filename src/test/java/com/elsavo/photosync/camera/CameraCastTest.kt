package com.elsavo.photosync.camera

import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.webserver.HostNetwork
import com.elsavo.photosync.webserver.WebServerTest
import com.otaliastudios.cameraview.HostCameraView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** G4: the camera screen's photo at its cast address on the app's web server; the device's camera is the stand-in HostCameraView. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostCameraView::class, com.elsavo.photosync.webserver.HostMediaScannerShadow::class,
    com.elsavo.photosync.webserver.HostNsdManagerShadow::class])
class CameraCastTest {

    /** The app's objects outlive a test in this JVM: the web server is unbound as when the app goes away. */
    @After
    fun stopServer() = PhotoSyncApp.stopWebServer()

    /**
     * G4: a photo taken on the camera screen, asked for at the address that castRecording hands a cast device
     * (`/api/1.0/cast/file/<recording id>`); the app's web server answers it through CastInputStreamManager.
     * The Cast session itself is Play services' part (none on this host), so the test asks as the cast device would.
     */
    @Test
    fun photoTakenOnTheCameraScreenIsServedAtItsCastAddress() {
        CameraSteps.deviceStorage()
        PhotoSyncPrefs.setWebServerPort(WebServerTest.freePort())
        val main = FtpHosts.start()
        BillingHost.own(BillingHost.PREMIUM)
        val camera = CameraSteps.openCamera(main.get())
        val settings = CameraSteps.openSettings(camera.get()).get()
        CameraSteps.chooseLocalAlbum(settings)
        settings.finish()
        HostDevice.settle(500)
        val earlier = AppPreferences.getCameraRecordings().map { it.id }
        assertEquals(1, CameraSteps.shoot(camera.get()).size)
        HostNetwork.onWifi()
        HostDevice.settle(20_000) { host.nsd.NsdHost.services("_photosync._tcp").isNotEmpty() }

        // the recording that PictureFileCallback stored for the photo: the camera's own file
        val recording = AppPreferences.getCameraRecordings().single { it.id !in earlier }
        val bytes = File(recording.fullpath).readBytes()
        assertTrue(bytes.size > 300)
        val base = "http://127.0.0.1:${WebServerTest.serverPort()}/api/1.0/cast"
        for ((range, from, to) in listOf(listOf("bytes=100-299", 100, 299), listOf("bytes=-100", bytes.size - 100, bytes.size - 1),
                listOf("bytes=200-", 200, minOf(bytes.size - 1, 200 + 65535)))) {
            val reply = WebServerTest.request("$base/file/${recording.id}", headers = mapOf("Range" to range as String))
            assertEquals(range, 206, reply.code)
            assertEquals("image/jpg", reply.type)
            assertEquals("bytes $from-$to/${bytes.size}", reply.headers["Content-Range"]!!.single())
            assertArrayEquals(range, bytes.copyOfRange(from as Int, (to as Int) + 1), reply.body)
        }
        val whole = WebServerTest.request("$base/file/${recording.id}")
        assertEquals(200, whole.code)
        assertEquals(bytes.size.toString(), whole.headers["Content-Length"]!!.single())
        assertArrayEquals(bytes, whole.body)
        // the video placeholder is the app's icon; an unknown recording gets the app's error answer
        assertEquals("image/png", WebServerTest.request("$base/placeholder.png").type)
        assertEquals(304, WebServerTest.request("$base/file/${recording.id + 1000}").code)
    }
}
