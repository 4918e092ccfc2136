package com.elsavo.photosync.ftp

import com.elsavo.photosync.HostDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** C2: the new photos sent through the action menu to the FTP target, against Apache MINA FtpServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpSendTest {

    @Test
    fun sendTheNewPhotosThroughTheActionMenu() {
        val server = FtpHosts.startFtp("c2")
        try {
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start(linkedMapOf("Camera" to 2))
            FtpHosts.newAccount(main.get(), server.port).pause().stop().destroy()
            // no target folder yet: the app asks for one first; the server's top folder is taken
            FtpHosts.selectTopFolder(main.get(), FtpHosts.sendNew(main.get()))
            HostDevice.settle(30_000) { server.root.walk().count { it.name.startsWith("IMG_") } >= 2 }
            val sent = server.root.walk().filter { it.isFile }.map { it.relativeTo(server.root).path }.toList()
            println("on the server: $sent")
            assertTrue(sent.toString(), sent.any { it.endsWith("IMG_0001.jpg") } && sent.any { it.endsWith("IMG_0002.jpg") })
        } finally {
            server.stop()
        }
    }
}

/**
 * C2 into a destination folder whose name has a space: after each upload and its rename the app asks the server for the
 * file's size, and the photos stay there (its own class: one app start a JVM).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpSendIntoFolderWithSpaceTest {

    @Test
    fun sendTheNewPhotosIntoAFolderWithASpaceInItsName() {
        val server = FtpHosts.startFtp("c2-space")
        val folder = File(server.root, "My Photos").apply { mkdirs() }
        try {
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start(linkedMapOf("Camera" to 2))
            FtpHosts.newAccountInto(main.get(), server.port, "My Photos")
            FtpHosts.sendAgain(main.get(), "New photos and videos (2)")
            fun sent() = folder.walk().filter { it.isFile && it.name.startsWith("IMG_") }.map { it.name }.sorted().toList()
            HostDevice.settle(30_000) { sent().size >= 2 }
            // the size check of the last photo, and a delete that a failed one brings, come after its rename
            HostDevice.settle(5_000)
            println("FTP requests: ${server.lines}")
            assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), sent())
        } finally {
            server.stop()
        }
    }
}
