/*
 * Sends a two-photo album to a companion found by the device search and compares what arrives with
 * the album on disk. The app starts with a "Trip" album of two photos, and the test waits for the
 * main grid before sending.
 */
package com.elsavo.photosync.companion

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import com.elsavo.photosync.webserver.WebServerTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Sending to a computer (E1, C3): the send menu, the device search, the transfer into the computer's folder. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class SendToComputerTest {
    private val steps = CompanionSteps

    @After
    fun stop() = steps.stop()

    @Test
    fun twoPhotosGoToTheComputerThatTheDeviceSearchFound() {
        val office = steps.companion("Office Mac", "mac", announce = true)
        val main = WebServerTest.startApp(WebServerTest.freePort(), albums = mapOf("Trip" to 2)).get()
        // Waits until the grid shows at least two items, so both photos are there when
        // RuleSteps.sendAll runs.
        HostDevice.settle(15_000) { MainScreenSteps.gridCount(main) >= 2 }

        com.elsavo.photosync.metadata.RuleSteps.sendAll(main, office, 2)
        // The list is sorted by name, and assertEquals also compares order, so the companion's
        // file names must come in the same name order.
        val sent = File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"), "Trip").listFiles()!!.sortedBy { it.name }
        assertEquals(sent.map { it.name }, office.files())
        // Checks each sent file byte for byte against its copy in the companion's root folder.
        for (f in sent) assertTrue(f.readBytes().contentEquals(File(office.root, f.name).readBytes()))
    }
}
