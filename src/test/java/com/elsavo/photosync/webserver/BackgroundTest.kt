/*
 * Starts the app with its web server announced, sends the activity to the background, and waits in
 * two steps. The port must still be announced after 30 seconds. The announcement must then be
 * withdrawn within 45 more seconds. After that, the port refuses connections.
 */
package com.elsavo.photosync.webserver

import com.elsavo.photosync.HostDevice
import host.nsd.NsdHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.ConnectException
import java.net.Socket

/** C14: once the app is in the background and idle, the web server stops and its announcement is withdrawn. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class BackgroundTest {

    @Test
    fun theWebServerStopsAfterAMinuteInTheBackground() {
        val main = WebServerTest.startApp(WebServerTest.freePort())
        val port = WebServerTest.serverPort()
        main.pause().stop()
        // At 30 seconds after the stop the server is still within its idle time, so the same port
        // must still be announced.
        HostDevice.settle(30_000)
        assertEquals("still announced within the idle time", port, WebServerTest.serverPort())
        // Settles up to 45 seconds more, ending early once no _photosync._tcp service is listed.
        HostDevice.settle(45_000) { NsdHost.services("_photosync._tcp").isEmpty() }
        assertTrue(NsdHost.services().toString(), NsdHost.services("_photosync._tcp").isEmpty())
        // Gives the server a moment after the withdrawal before the connection is tried.
        HostDevice.settle(2_000)
        assertTrue("the server no longer accepts connections",
            runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException)
    }
}
