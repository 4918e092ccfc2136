/*
 * Checks that the connection screen can switch to FTPS with explicit TLS and log in to a local
 * server started with `tls = true`. Protocol and TLS mode are each picked on their own page, which
 * is left with Navigate up. Each choice is read back on the connection screen as the text that
 * follows the row's title. Then the login runs, and the commands the server received are inspected
 * before the stored protocol is read.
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

/** E4 over FTPS: explicit TLS against Apache MINA FtpServer that refuses logins on a connection without TLS. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpsTest {

    @Test
    fun ftpsWithExplicitTlsConnects() {
        val server = FtpHosts.startFtp("ftps", tls = true)
        try {
            val connection = FtpHosts.newFtpConfiguration(FtpHosts.start().get())
            tap(connection, "Protocol")
            tap(connection, "FTPS")
            tap(connection, "Navigate up")
            println("ftps connection screen: ${texts(connection)}")
            // If "Protocol" is the last text on the screen, `getOrNull` gives null, so the
            // assertion fails instead of throwing.
            assertEquals("FTPS", texts(connection).let { it.getOrNull(it.indexOf("Protocol") + 1) })
            tap(connection, "TLS mode")
            tap(connection, "Explicit TLS (port 21)")
            tap(connection, "Navigate up")
            assertEquals("Explicit", texts(connection).let { it.getOrNull(it.indexOf("TLS mode") + 1) })
            login(connection, server.port, PASSWORD)
            HostDevice.settle(15_000) { connection.isFinishing }
            println("server was sent: ${server.commands}")
            // AUTH must come before USER. The range `0 until indexOf("USER")` excludes -1, so a
            // missing AUTH fails; AUTH at 1 with USER at 3 passes.
            assertTrue(server.commands.toString(), server.commands.indexOf("AUTH") in 0 until server.commands.indexOf("USER"))
            // A STOR received before the screen finished shows the connect check went on to a file
            // transfer.
            assertTrue(server.commands.toString(), server.commands.contains("STOR"))
            assertEquals("ftps", stored().protocol)
            assertTrue(stored().isConfigured)
        } finally {
            server.stop()
        }
    }
}
