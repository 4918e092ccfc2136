/*
 * Holds two tests with premium owned. The first opens feature level from Settings and checks that
 * its RecyclerView has one item, bound to ThankYouPremiumUserViewHolder, with the thank-you texts.
 * The second cuts the network after Settings is open, builds FeatureLevelActivity directly, and
 * expects an error dialog whose Close finishes the screen.
 */
package com.elsavo.photosync.purchases

import android.content.Intent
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** K1 with premium owned (the store's customer info): Settings, feature level opens the thank-you page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FeatureLevelPremiumTest {
    @Test
    fun premiumOwnedShowsTheFeatureLevelScreenWithItsThankYouPage() {
        // Set before the app starts, so the app reads premium as owned from its first start.
        BillingHost.own(BillingHost.PREMIUM)
        val settings = Screens.startAndOpenSettings()
        println("settings: " + Screens.entries(settings))
        Screens.tapEntry(settings, "pref_key_inapp_settings")
        val screen = Screens.next(settings)
        assertTrue(screen.javaClass.name, screen is FeatureLevelActivity)
        val list = (screen as FeatureLevelActivity).recyclerView
        // itemCount is null when the list has no adapter, and the equality check below then fails.
        println("feature level: " + Screens.texts(screen) + " items " + list.adapter?.itemCount)
        assertEquals(1, list.adapter?.itemCount)
        // findViewHolderForAdapterPosition returns null for a position not laid out, which also
        // fails this comparison.
        assertEquals("ThankYouPremiumUserViewHolder", list.findViewHolderForAdapterPosition(0)?.javaClass?.simpleName)
        assertTrue("the thank-you page shows its line and its buttons' words", Screens.texts(screen).containsAll(listOf("Thank you for Premium!", "Manage account", "Contact us")))
    }

    @Test
    fun offlineTheErrorDialogsCloseClosesTheFeatureLevelScreen() {
        BillingHost.own(BillingHost.PREMIUM)
        val settings = Screens.startAndOpenSettings()
        // Applied after Settings is open, so only the feature level screen meets the missing
        // network.
        HostDevice.setNetwork(null)
        // Built from an intent with Settings as its context instead of through a tap on the entry.
        val screen = Robolectric.buildActivity(FeatureLevelActivity::class.java, Intent(settings, FeatureLevelActivity::class.java)).setup().get()
        HostDevice.settle(1_000)
        // The error dialog is started by the feature level screen itself, so it is taken from that
        // screen.
        val dialog = Screens.next(screen)
        println("offline: " + Screens.texts(dialog))
        Screens.answer(screen, dialog, "Close")
        assertTrue("the screen has no content without internet; Close on its error dialog closes it", screen.isFinishing)
    }
}
