/*
 * Sets a vpp_id in the app's restrictions through Robolectric's RestrictionsManager shadow and
 * broadcasts the restrictions-changed intent. It then waits for the licence server to receive a
 * request on its vpp path. Last, it checks that the request carried the id and the stored UUID,
 * and that neither a VPP licence nor premium nor bundle support was granted.
 */
package com.elsavo.photosync.purchases

import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.Screens
import com.elsavo.photosync.settings.PhotoSyncPrefs
import host.license.LicenseServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * K4: the device's admin sets a VPP id in the managed configuration; the app asks the licence server (the refusing
 * stand-in at the vendor's host) with it; the server finds no licence and nothing is unlocked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VppLicenceTest {
    @Test
    fun managedVppIdIsCheckedAndRefused() {
        LicenseServer.start()
        HostDevice.addPhotos(linkedMapOf("Camera" to 1))
        val main = HostDevice.launch()
        HostDevice.settle(2_000)
        // Grants each prompt in turn; answerPermissionPrompt returns null once none is pending.
        while (HostDevice.answerPermissionPrompt(main, grant = true) != null) HostDevice.settle(1_000)
        // Online before the broadcast, so the check can reach the licence server.
        Screens.online()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(Bundle().apply {
            putString("vpp_id", "VPP-0042")
        })
        // Sends the intent the platform sends when restrictions change, so the app reads them
        // again while it runs.
        app.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
        // Waits up to 10 seconds for a request on the vpp path.
        HostDevice.settle(10_000) { LicenseServer.requests.any { it.first == "/vpp/vpp.php" } }
        // Extra time for the app to handle the server's answer before the preference checks.
        HostDevice.settle(1_000)

        // single also makes sure the app sent the check exactly once.
        val check = LicenseServer.requests.single { it.first == "/vpp/vpp.php" }.second
        assertEquals("VPP-0042", check.getString("vpp_id"))
        assertEquals(PhotoSyncPrefs.getUUID().toString(), check.getString("user_id"))
        assertFalse(PhotoSyncPrefs.isVPPLicense)
        assertFalse(PhotoSyncPrefs.billingHelper().hasPremium || PhotoSyncPrefs.billingHelper().hasBundleSupport)
        LicenseServer.stop()
    }
}
