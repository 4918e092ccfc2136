package com.elsavo.photosync.camera

import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.otaliastudios.cameraview.HostCameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** F2: the camera's upload queue: a photo from the shutter goes to the local album and to the FTP target (Apache MINA FtpServer). */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostCameraView::class, com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class CameraUploadTest {

    @Test
    fun photoFromTheShutterIsUploadedToTheFtpTarget() {
        val server = FtpHosts.startFtp("f2")
        try {
            CameraSteps.deviceStorage()
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start()
            FtpHosts.newAccount(main.get(), server.port).pause().stop().destroy()
            BillingHost.own(BillingHost.PREMIUM)

            val camera = CameraSteps.openCamera(main.get())
            val settings = CameraSteps.openSettings(camera.get())
            CameraSteps.chooseLocalAlbum(settings.get())
            tap(settings.get(), "Remote target")
            // the list of targets (a page laid over the settings): its FTP row, scrolled into view
            val targets = com.elsavo.photosync.Screens.page(settings.get())
            println("remote targets: ${com.elsavo.photosync.Screens.entries(settings.get())}")
            val ftpRow = (0 until targets.preferenceScreen.preferenceCount).map { targets.preferenceScreen.getPreference(it) }
                .first { it.title == "FTP" }
            com.elsavo.photosync.Screens.tapEntry(settings.get(), ftpRow.key)
            // no target folder yet: the app opens the FTP folder browser; the server's top folder is taken
            answerForResult(settings.get()) { browser -> (browser as FolderBrowserActivity).commandButton!!.performClick() }
            settings.pause().resume()
            HostDevice.settle(1_000)
            println("camera settings after: ${texts(settings.get())} target=${PhotoSyncPrefs.cameraRemoteTarget}")
            assertTrue(PhotoSyncPrefs.cameraHasRemoteTarget)
            settings.get().finish()
            HostDevice.settle(500)

            val taken = CameraSteps.shoot(camera.get())
            assertEquals(1, taken.size)
            HostDevice.settle(30_000) { server.root.walk().any { it.isFile && it.name.startsWith("PhotoSync_") } }
            val sent = server.root.walk().filter { it.isFile }.map { it.relativeTo(server.root).path }.toList()
            println("on the server: $sent")
            assertEquals(listOf(taken[0].name), sent.map { it.substringAfterLast('/') }.filter { it.startsWith("PhotoSync_") })

            // the transfer screen, from the camera's preview thumbnail: the remote target lists the photo as done
            camera.get().findViewById<android.view.View>(com.elsavo.photosync.R.id.preview).performClick()
            val transfers = FtpHosts.follow(camera.get())!!.get()
            println("transfer screen: ${texts(transfers)}")
            val shown = texts(transfers)
            val remote = shown.indexOfFirst { it.startsWith("Remote: FTP") }
            assertEquals(shown.toString(), listOf(taken[0].name, "Done"), shown.drop(remote + 1).take(2))
            transfers.finish()
            HostDevice.settle(500)

            // the server gone: the next photo still lands in the album; the remote queue marks it failed with the app's message
            server.stop()
            val second = CameraSteps.shoot(camera.get()).single { it.name != taken[0].name }
            HostDevice.settle(30_000) { com.elsavo.photosync.camera.queues.CameraQueueManager.remoteQueue.allItems().first().transferStatus == 99L }
            camera.get().findViewById<android.view.View>(com.elsavo.photosync.R.id.preview).performClick()
            val failed = FtpHosts.follow(camera.get())!!.get()
            val rows = texts(failed)
            println("transfer screen, server gone: $rows")
            val error = com.elsavo.photosync.camera.queues.CameraQueueManager.remoteQueue.allItems().first().errorMessage
            assertTrue(rows.toString(), !error.isNullOrEmpty())
            assertEquals(rows.toString(), listOf(second.name, error), rows.drop(rows.indexOf(second.name)).take(2))
            failed.finish()
            HostDevice.settle(500)

            // a third photo after the failed one is still tried (the failed item left in the queue does not block it)
            CameraSteps.shoot(camera.get())
            HostDevice.settle(30_000) { com.elsavo.photosync.camera.queues.CameraQueueManager.remoteQueue.allItems().size == 3 &&
                com.elsavo.photosync.camera.queues.CameraQueueManager.remoteQueue.allItems().first().transferStatus == 99L }
            assertEquals(99L, com.elsavo.photosync.camera.queues.CameraQueueManager.remoteQueue.allItems().first().transferStatus)
        } finally {
            server.stop()
        }
    }
}
