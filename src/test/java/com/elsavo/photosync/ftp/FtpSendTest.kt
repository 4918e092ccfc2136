package com.elsavo.photosync.ftp

import com.elsavo.photosync.HostDevice
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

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
