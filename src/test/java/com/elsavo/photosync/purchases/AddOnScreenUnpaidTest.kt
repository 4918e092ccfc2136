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

/** K2 for an unpaid user: Settings, feature level, the add-on screen offers the four add-ons and none is purchased. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AddOnScreenUnpaidTest {
    @Test
    fun unpaidUserIsOfferedTheAddOnsAndOwnsNone() {
        val texts = AddOnScreen.open()
        assertTrue(texts.toString(), texts.any { it.contains("Autotransfer", ignoreCase = true) })
        assertFalse(texts.toString(), texts.any { it.equals("PURCHASED", ignoreCase = true) })
        assertFalse(PhotoSyncPrefs.isAutotransferAvailable())
    }
}

/** Settings, then its feature level entry: the add-on screen, and the texts that it lists. */
object AddOnScreen {
    fun open(): List<String> {
        val settings = Screens.startAndOpenSettings()
        Screens.tapEntry(settings, "pref_key_inapp_settings")
        val screen = Screens.next(settings)
        assertTrue(screen.javaClass.name, screen is AddOnPurchaseActivity)
        HostDevice.settle(1_000)
        return Screens.rowTexts(Screens.lists(screen).single()).flatten().also { println("add-on screen: $it") }
    }
}
