/*
 * Drives the app under Robolectric to send an album of two photos to its own web server, which is
 * added by hand in the device scanner by loopback address and port. It then checks that each photo
 * arrives as a second, byte-identical file, found through the media store. CompanionSteps adds the
 * device and cleans up after each test, and fixed settle waits separate the steps of the UI flow.
 */
package com.elsavo.photosync.companion

import android.provider.MediaStore
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.activities.HUDDeviceScanner
import com.elsavo.photosync.activities.HUDSending
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import com.elsavo.photosync.webserver.WebServerTest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Sending to another phone (E2): the receiving phone is the app itself, its own web server, added by hand by its
 * address and port as its receive screen shows them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class SendToPhoneTest {
    private val steps = CompanionSteps

    @After
    fun stop() = steps.stop()

    @Test
    fun twoPhotosGoToAnotherPhoneAddedByHand() {
        val main = WebServerTest.startApp(WebServerTest.freePort(), albums = linkedMapOf("Trip" to 2)).get()
        HostDevice.settle(15_000) { MainScreenSteps.gridCount(main) >= 2 }
        // The port is read once the grid shows both photos, and the hand-added device points at
        // it.
        val phonePort = WebServerTest.serverPort()

        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = MainScreenSteps.started(main, ActionMenu::class.java).get()
        MainScreenSteps.tap(menu, "All photos and videos")
        MainScreenSteps.tap(menu, main.getString(R.string.ios))
        val scanner = MainScreenSteps.started(main, HUDDeviceScanner::class.java).get()
        HostDevice.settle(3_500)
        val (screen, _, request) = steps.addByHand(scanner, "127.0.0.1", phonePort.toString())
        // The scanner is handed the add screen's result code and intent for its request, so it
        // learns of the new device.
        shadowOf(scanner).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        HostDevice.settle(2_000)
        val name = PhotoSyncPrefs.getDeviceName()
        // The hand-added device is listed under this app's own device name, which is tapped next
        // to start the send.
        assertTrue(steps.listed(scanner).toString(), steps.listed(scanner).contains(name))
        MainScreenSteps.tap(scanner, name)
        HostDevice.settle(3_000)

        MainScreenSteps.started(main, HUDSending::class.java)
        val trip = File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"), "Trip").listFiles()!!.sortedBy { it.name }
        // each photo is stored again by the receiving side, as a second file of the same name in its album
        fun copies(f: File): List<File> {
            val rows = RuntimeEnvironment.getApplication().contentResolver.query(MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.MediaColumns.DATA), "_display_name = ?", arrayOf(f.name), null)!!
            // Rows matching the name include the original, which is filtered out, so only the
            // receiving side's copies remain.
            return rows.use { c -> generateSequence { if (c.moveToNext()) File(c.getString(0)) else null }.toList() }.filter { it != f }
        }
        HostDevice.settle(30_000) { trip.all { copies(it).isNotEmpty() } }
        for (f in trip) {
            // single() fails when no copy or more than one copy exists.
            val copy = copies(f).single()
            assertTrue(copy.path, f.readBytes().contentEquals(copy.readBytes()))
        }
    }
}
