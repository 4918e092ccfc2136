/*
 * Sets a new configuration's FTP mode to Automatic against a server that answers EPSV with 502,
 * logs in, then sends two new Camera photos into the server's top folder. It checks the stored
 * mode and that the files on the server match the local originals byte for byte. It also checks
 * that the recorded commands tried EPSV before PASV and never used PORT or EPRT.
 */
package com.elsavo.photosync.ftp

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts.PASSWORD
import com.elsavo.photosync.ftp.FtpHosts.login
import com.elsavo.photosync.ftp.FtpHosts.stored
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * E4: the FTP mode set to automatic, which the client maps to passive with EPSV first (CURLOPT_FTP_USE_EPSV), libcurl
 * falling back to PASV; the server (Apache MINA FtpServer) refuses EPSV, so the fallback shows in its commands.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpAutoModeTest {

    @Test
    fun automaticModeSendsWithEpsvThenPasv() {
        // With EPSV refused, the client can only reach the data connection through PASV.
        val server = FtpHosts.startFtp("auto", refuse = setOf("EPSV"))
        try {
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start(linkedMapOf("Camera" to 2)).get()
            lateinit var settings: org.robolectric.android.controller.ActivityController<out android.app.Activity>
            val connection = FtpHosts.newFtpConfiguration(main) { settings = it }
            tap(connection, "FTP mode")
            tap(connection, "Automatic")
            tap(connection, "Navigate up")
            println("connection screen: ${texts(connection)}")
            assertEquals("Automatic", texts(connection).let { it.getOrNull(it.indexOf("FTP mode") + 1) })
            login(connection, server.port, PASSWORD)
            HostDevice.settle(15_000) { connection.isFinishing }
            // The settings screen captured by the callback is closed, so the main screen is in
            // front for the send.
            settings.pause().stop().destroy()
            assertEquals("automatic", stored().mode)
            // no target folder yet: the app asks for one first; the server's top folder is taken
            FtpHosts.selectTopFolder(main, FtpHosts.sendNew(main))
            // Empty files are not counted, so an upload that has created its file but not yet
            // written to it does not end the wait.
            HostDevice.settle(30_000) { server.root.walk().count { it.name.startsWith("IMG_") && it.length() > 0 } >= 2 }
            HostDevice.settle(2_000)
            val photos = java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera")
            val sent = server.root.walk().filter { it.isFile && it.name.startsWith("IMG_") }.associateBy { it.name }
            println("on the server: ${sent.keys}; server was sent: ${server.commands}")
            assertEquals(setOf("IMG_0001.jpg", "IMG_0002.jpg"), sent.keys)
            for (name in sent.keys) assertArrayEquals(name, java.io.File(photos, name).readBytes(), sent.getValue(name).readBytes())
            val commands = server.commands.toList()
            // If PASV never came, indexOf gives -1 and EPSV's index (0 or more) is never below it,
            // so the check fails.
            assertTrue(commands.toString(), commands.contains("EPSV") && commands.indexOf("EPSV") < commands.indexOf("PASV"))
            assertTrue(commands.toString(), commands.none { it == "PORT" || it == "EPRT" })
        } finally {
            server.stop()
        }
    }
}
