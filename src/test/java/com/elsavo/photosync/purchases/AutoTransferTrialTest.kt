/*
 * Starts the licence server on the host, taps auto-transfer in Settings as an unpaid user, and
 * checks that the offer mentions a trial. It answers Start trial, then waits for the refusal
 * screen. Finally it checks that autotransfer stays locked and that the single activate request
 * carried the autotransfer SKU and the device UUID.
 */
package com.elsavo.photosync.purchases

import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.Screens
import com.elsavo.photosync.activities.AddOnPurchaseActivity
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * D1 unpaid and K3: auto-transfer for an unpaid user offers the add-on's trial; the licence server (the refusing
 * stand-in at the vendor's host) is asked to activate it, refuses, and the app shows its own refusal.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferTrialTest {
    @Test
    fun unpaidAutoTransferOffersATrialThatTheLicenceServerRefuses() {
        // Started before the app so the activation request has a server to reach.
        host.license.LicenseServer.start()
        val settings = Screens.startAndOpenSettings()
        Screens.tapEntry(settings, "pref_key_auto_transfer")
        val offer = Screens.next(settings)
        println("offer: " + Screens.texts(offer))
        assertTrue(Screens.texts(offer).toString(), Screens.texts(offer).any { it.contains("trial", ignoreCase = true) })
        Screens.answer(settings, offer, "Start trial")
        // peekNextStartedActivity leaves the intent queued, so the Screens.next call after it
        // still receives it; the wait lasts up to 10 seconds.
        HostDevice.settle(10_000) { org.robolectric.Shadows.shadowOf(settings).peekNextStartedActivity() != null }
        val refusal = Screens.next(settings)
        println("refusal: " + Screens.texts(refusal))
        assertTrue(Screens.texts(refusal).toString(), Screens.texts(refusal).contains("The trial could not be activated."))
        assertFalse(PhotoSyncPrefs.isAutotransferAvailable())
        // requests holds pairs whose second part is the JSON body; single fails on zero activate
        // requests or on more than one.
        val activation = host.license.LicenseServer.requests.map { it.second }.single { it.optString("function") == "activate" }
        assertEquals(PhotoSyncPrefs.SKU_AUTOTRANSFER, activation.getString("sku"))
        // The UUID must be the one stored in the preferences.
        assertEquals(PhotoSyncPrefs.getUUID().toString(), activation.getString("uuid"))
        host.license.LicenseServer.stop()
    }
}
