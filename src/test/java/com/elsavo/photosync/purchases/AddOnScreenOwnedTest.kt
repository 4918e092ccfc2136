/*
 * Checks that, with the autotransfer add-on installed, the add-on screen shows exactly one
 * PURCHASED row and the preferences report autotransfer as available.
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

/** K2 with the autotransfer add-on bought in the store (installed as its own app): it shows as purchased and unlocks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AddOnScreenOwnedTest {
    @Test
    fun addOnBoughtInTheStoreShowsAsPurchasedAndUnlocksAutoTransfer() {
        // Installed before AddOnScreen.open starts the app, so the app finds it from its first
        // start.
        BillingHost.installAddOn(PhotoSyncPrefs.SKU_AUTOTRANSFER)
        val texts = AddOnScreen.open()
        // Counted case-insensitively; no PURCHASED row, or more than one, fails.
        assertEquals(texts.toString(), 1, texts.count { it.equals("PURCHASED", ignoreCase = true) })
        assertTrue(PhotoSyncPrefs.isAutotransferAvailable())
    }
}
