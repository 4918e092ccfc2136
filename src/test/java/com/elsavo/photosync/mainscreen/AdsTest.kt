package com.elsavo.photosync.mainscreen

import android.view.View
import android.widget.Button
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.HostedPhotoSyncApplication
import com.revenuecat.purchases.Purchases
import host.revenuecat.RevenueCatServer
import com.elsavo.photosync.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The host with RevenueCat's backend as a local stand-in (the SDK reads its address when the app configures it). */
class RevenueCatHostedApplication : HostedPhotoSyncApplication() {
    private val revenueCat = RevenueCatServer()

    override fun onCreate() {
        Purchases.proxyURL = revenueCat.url
        super.onCreate()
    }

    override fun onTerminate() {
        revenueCat.stop()
        super.onTerminate()
    }
}

/** A13: ads for a user who has bought nothing (RevenueCat's backend: a local stand-in; ads: a stand-in that loads none). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", application = RevenueCatHostedApplication::class)
class AdsTest {

    @Test
    fun anUnpaidUserGetsTheAdPlaceWithItsUpgradeButton() {
        val main = MainScreenSteps.start(linkedMapOf("Camera" to 1)).get()
        val replacement = main.findViewById<View>(R.id.remove_ads_replacement_view)
        HostDevice.settle(10_000) { replacement.visibility == View.VISIBLE }
        // no ad loads: the app shows its own upgrade banner in the ad's place
        assertEquals(View.VISIBLE, replacement.visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.adcontainer).visibility)
        val upgrade = main.findViewById<Button>(R.id.upgrade_button)
        assertEquals(main.getString(R.string.upgrade), upgrade.text.toString())
        upgrade.performClick()
        HostDevice.settle(1_000)
        assertTrue(shadowOf(main).nextStartedActivity.component!!.className.endsWith("AddOnPurchaseActivity"))
    }
}
