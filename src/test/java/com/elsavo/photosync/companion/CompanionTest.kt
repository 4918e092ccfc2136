/*
 * Drives the app's device search against companion servers run on this machine, checking both
 * discovery and the manual add-device form. CompanionSteps keeps every companion it starts in one
 * shared list, so each test's @After must call stop, which shuts those servers, the app's Bonjour
 * listener and its web server. A test starts its companions first, then the app, then broadcasts
 * the search intent. It then builds the scanner activity from Robolectric's queue of started
 * intents and reads the rows of its list. Adding by hand opens the add-device activity the same
 * way, fills its form and presses Done.
 */
package com.elsavo.photosync.companion

import android.app.Activity
import android.content.Intent
import android.net.nsd.NsdServiceInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.HUDDeviceScanner
import com.elsavo.photosync.activities.ManuallyAddDeviceSettingsActivity
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.fragments.AddDeviceManuallyFragment
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import com.elsavo.photosync.webserver.WebServerTest
import companion.CompanionServer
import host.nsd.NsdHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File


/** The steps of these tests: companion stand-ins on this machine, the device search and its add-device form. */
object CompanionSteps {
    /**
     * Shared by all tests in the process and emptied only by stop, so a test that skips stop
     * leaves its servers running into the next one.
     */
    val companions = ArrayList<CompanionServer>()

    fun stop() {
        companions.forEach { it.stop() }
        companions.clear()
        PhotoSyncApp.stopBonjourListener()
        PhotoSyncApp.stopWebServer()
    }

    /** A companion stand-in running on this machine; [announce] registers it through DNS-SD as the program does. */
    fun companion(name: String, system: String, announce: Boolean): CompanionServer {
        // The folder is keyed by process id and companion name, which keeps the files of
        // differently named companions, and of parallel test processes, apart.
        val c = CompanionServer(File("target/companion-test/${ProcessHandle.current().pid()}/$name"), name, system)
        companions.add(c)
        // Unannounced companions are still started and tracked; only announced ones are registered
        // with NsdHost, under the "_photosync._tcp" type and with a "system" attribute.
        if (announce) NsdHost.register(NsdServiceInfo().apply {
            serviceName = name; serviceType = "_photosync._tcp"; port = c.port; setAttribute("system", system)
        }, c)
        return c
    }

    /** Starts the activity that the app started last, as the system does, and returns it. */
    fun <T : Activity> started(type: Class<T>): Pair<T, Intent> {
        // Reads started intents until the queue returns null and keeps the last one for [type];
        // every earlier intent is consumed with it, and last throws if none matches.
        val intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .last { it.component?.className == type.name }
        return Robolectric.buildActivity(type, intent).setup().get() to intent
    }

    /** The device search for [service], as the send menu's search button broadcasts it. */
    fun openDeviceSearch(service: String): HUDDeviceScanner {
        PhotoSyncApp.getAppContext().sendBroadcast(Intent("com.elsavo.photosync.startdevicesearch-broadcast")
            .putExtra("service", AppPreferences.serviceWithName(service)!!.id).putExtra("iscross", false))
        HostDevice.settle(1_000)
        return started(HUDDeviceScanner::class.java).first
    }

    fun listed(scanner: HUDDeviceScanner): List<String> {
        val list = scanner.findViewById<RecyclerView>(R.id.devicelist)
        // Measures the list and lays it out at a fixed 1000 by 2000 size, so that the RecyclerView
        // creates its rows before their visible texts are read.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return HostDevice.visibleTexts(list).map { it.second }
    }

    fun button(root: View, text: String): View? {
        if (root is Button && root.text.toString() == text) return root
        // Depth-first search; it returns the first Button whose text matches exactly, or null if
        // the tree has none.
        if (root is ViewGroup) for (i in 0 until root.childCount) button(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Types [address] and [port] into the add-device screen and presses Done. */
    fun addByHand(scanner: HUDDeviceScanner, address: String, port: String): Triple<ManuallyAddDeviceSettingsActivity, AddDeviceManuallyFragment, Intent> {
        scanner.findViewById<View>(R.id.add_device).performClick()
        HostDevice.settle(500)
        val (screen, intent) = started(ManuallyAddDeviceSettingsActivity::class.java)
        HostDevice.settle(1_000)
        val form = screen.supportFragmentManager.findFragmentById(R.id.settings) as AddDeviceManuallyFragment
        // Sets the form's preference fields directly instead of typing keystrokes; pressing Done
        // is what validates them.
        form.addressPref!!.editText = address
        form.portPref!!.editText = port
        HostDevice.settle(500)
        button(screen.window.decorView, screen.getString(R.string.done))!!.performClick()
        // On invalid input the screen stays open, so this wait runs its full 5 seconds; the test
        // relies on that to read the form's error messages afterwards.
        HostDevice.settle(5_000) { screen.isFinishing }
        return Triple(screen, form, intent)
    }
}

/** Computers and phones: discovery and manual devices (H5). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class CompanionTest {
    private val steps = CompanionSteps
    @After
    fun stop() = CompanionSteps.stop()

    @Test
    fun deviceSearchListsTheAnnouncedComputerAndOneAddedByHand() {
        // One companion is announced and one is not: the list first shows only Office Mac, and
        // Home PC can appear only through the manual form.
        steps.companion("Office Mac", "mac", announce = true)
        val homePc = steps.companion("Home PC", "win", announce = false)
        WebServerTest.startApp(WebServerTest.freePort())

        val scanner = steps.openDeviceSearch("Computer")
        HostDevice.settle(5_000) { steps.listed(scanner).contains("Office Mac") }
        assertEquals(listOf("Office Mac"), steps.listed(scanner))

        // a malformed address, then a port out of range: the form's own messages, nothing stored
        val (bad, form, _) = steps.addByHand(scanner, "not an address", "9000")
        // The address is wrong and the port valid, so only the address error is checked on this
        // first attempt.
        assertEquals(bad.getString(R.string.error_no_address_or_hostname), form.addressPref!!.textInputEditText!!.error?.toString())
        form.addressPref!!.editText = "127.0.0.1"
        // 70000 lies above 65535, the top of the range that the port message names.
        form.portPref!!.editText = "70000"
        steps.button(bad.window.decorView, bad.getString(R.string.done))!!.performClick()
        HostDevice.settle(500)
        assertEquals(String.format(bad.getString(R.string.error_port_number), 1, 65535), form.portPref!!.textInputEditText!!.error?.toString())
        assertEquals(0, AppPreferences.manualDevices.size)
        bad.finish()

        val (screen, _, request) = steps.addByHand(scanner, "127.0.0.1", homePc.port.toString())
        // Delivers the add-device screen's result to the scanner by hand, as the system would once
        // the screen finishes; the list is read only after this.
        shadowOf(scanner).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        HostDevice.settle(1_000)
        assertEquals(listOf("Home PC", "Office Mac"), steps.listed(scanner).sorted())
        val stored = AppPreferences.manualDevices.single()
        // The stored name and system (Home PC, win) match the companion at that address, although
        // only its address and port were typed.
        assertEquals(listOf("Home PC", "win", "127.0.0.1", homePc.port.toString()), listOf(stored.devicename, stored.system, stored.address, stored.port.toString()))
    }
}
