/*
 * Tests an auto-transfer that starts on reaching a chosen Wi-Fi network. The test grants location,
 * fakes two networks in range and uses AutoTransferSetup to reach the Wi-Fi trigger, where it
 * picks HomeNet. It then starts the monitoring service the app asked for and fakes two
 * connections, CafeNet and then HomeNet, by setting the connection info and sending the
 * connectivity broadcast. After each connection it checks the app's notices and the auto-transfer
 * queue.
 */
package com.elsavo.photosync.autotransfer

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.BroadcastMonitoringService
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.Screens
import com.elsavo.photosync.data.AutotransferQueue
import com.elsavo.photosync.data.ObjectBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

/**
 * D4: auto-transfer on reaching the Wi-Fi network "HomeNet", picked from the networks in range. The system's
 * connectivity broadcast on another network ("CafeNet") stops it with the app's notice; on HomeNet the files are queued.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferWifiTest {
    @Test
    fun reachingTheChosenWifiNetworkStartsTheAutoTransferAndAnotherOneDoesNot() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        val app = RuntimeEnvironment.getApplication()
        // the user has allowed location (the system needs it to tell the app the network names)
        HostDevice.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        // Both networks must be in the scan results before the setup runs, so the trigger's
        // network list can offer them; only HomeNet is chosen later, which makes CafeNet the
        // rejected case.
        wifi.setScanResults(listOf(ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412),
            ShadowScanResult.newInstance("CafeNet", "02:00:00:00:00:02", "[ESS]", -70, 2437)))
        val (settings, _) = AutoTransferSetup.configure("autotransfer_type_wifi")
        println("networks: " + Screens.entries(settings))
        Screens.tapEntry(settings, "wifi_HomeNet")
        println("auto-transfer: ${Screens.page(settings).javaClass.simpleName} " + Screens.entries(settings))
        HostDevice.settle(2_000)
        // Takes started-service intents until it reaches the monitor's; first throws if the app
        // never asked for it. The test builds the service from that intent and sends it one start
        // command by hand.
        val monitor = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == BroadcastMonitoringService::class.java.name }
        Robolectric.buildService(BroadcastMonitoringService::class.java, monitor).create().startCommand(0, 1)
        HostDevice.settle(1_000)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Reads the notices again on every call, so waits and checks see notices posted later.
        fun autotransferNotes() = notifications.allNotifications.filter { it.channelId == "autotransfer-channel" }
            .map { it.extras.getCharSequence("android.text").toString() }
        val queue = ObjectBox.boxStore.boxFor(AutotransferQueue::class.java)
        // The SSID is set before the broadcast, so the new connection info is already in place
        // when the broadcast is handled.
        fun connectTo(ssid: String) {
            wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        }

        connectTo("CafeNet")
        // The predicate lets the wait end as soon as the first auto-transfer notice is posted.
        HostDevice.settle(15_000) { autotransferNotes().isNotEmpty() }
        println("on CafeNet: ${autotransferNotes()}")
        assertTrue(autotransferNotes().toString(),
            autotransferNotes().contains("Autotransfer stopped: the Wi-Fi network \"CafeNet\" is not one of HomeNet."))
        // CafeNet is not the chosen network, so nothing may be queued.
        assertEquals(0, queue.count())

        // the app handles one connection change in 5 s
        HostDevice.settle(5_500)
        connectTo("HomeNet")
        // Waits for the five expected files to be queued: three from Camera and two from Holidays.
        HostDevice.settle(20_000) { queue.count() >= 5 }
        HostDevice.settle(1_000)
        // Compares the path after DCIM/, so the storage root does not affect the result.
        val queued = queue.all.map { it.filename.substringAfter("DCIM/") }
        println("on HomeNet: ${autotransferNotes()} queue: $queued")
        // A set comparison, so the order of the queue is not checked.
        assertEquals(setOf("Camera/IMG_0001.jpg", "Camera/IMG_0002.jpg", "Camera/IMG_0003.jpg", "Holidays/IMG_0101.jpg",
            "Holidays/IMG_0102.jpg"), queued.toSet())
        // The number in the notice matches the five queued files.
        assertTrue(autotransferNotes().toString(), autotransferNotes().contains("Autotransfer started on Wi-Fi: 5 files"))
    }
}
