/*
 * Sets a new FTP configuration to active mode on the connection screen, logs in to an in-process
 * server that records every command it receives, and waits for the connection screen to close. The
 * recorded commands must then show an active data connection and an upload, with no passive
 * command. The stored configuration must read "active", and the finally block stops the server
 * whatever fails.
 */
package com.elsavo.photosync.ftp

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts.PASSWORD
import com.elsavo.photosync.ftp.FtpHosts.login
import com.elsavo.photosync.ftp.FtpHosts.stored
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** E4: the FTP mode set to active, the server opening the data connections back to the app (Apache MINA FtpServer). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpActiveModeTest {

    @Test
    fun activeModeConnectsWithPortCommands() {
        val server = FtpHosts.startFtp("active")
        try {
            val connection = FtpHosts.newFtpConfiguration(FtpHosts.start().get())
            tap(connection, "FTP mode")
            tap(connection, "Active")
            tap(connection, "Navigate up")
            println("connection screen: ${texts(connection)}")
            login(connection, server.port, PASSWORD)
            HostDevice.settle(15_000) { connection.isFinishing }
            println("server was sent: ${server.commands}")
            // Either PORT or its extended form EPRT counts as active mode.
            assertTrue(server.commands.toString(), server.commands.any { it == "PORT" || it == "EPRT" })
            assertTrue(server.commands.toString(), server.commands.none { it == "PASV" || it == "EPSV" })
            assertTrue(server.commands.toString(), server.commands.contains("STOR"))
            assertEquals("active", stored().mode)
        } finally {
            server.stop()
        }
    }
}
