/*
 * Checks that the Computer target in the action menu depends on the network the host reports. On
 * cellular, tapping Computer starts an alert carrying the no-Wi-Fi message, and the menu stays
 * open. Once Wi-Fi is reported, the same tap on the same menu closes it. The network is switched
 * between taps, so the second tap sees the new state without a restart.
 */
package com.elsavo.photosync.mainscreen

import android.net.NetworkCapabilities
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.mainscreen.MainScreenSteps.started
import com.elsavo.photosync.mainscreen.MainScreenSteps.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** L5: the network state that the system reports, and what depends on it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NetworkStateTest {

    @Test
    fun searchingForAComputerNeedsWifi() {
        val main = MainScreenSteps.start(linkedMapOf("Camera" to 2)).get()
        HostDevice.setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = started(main, ActionMenu::class.java).get()
        tap(menu, "All photos and videos")
        tap(menu, "Computer")
        // The alert is the next activity the menu started, and its message travels in the extra
        // named tmessage.
        val alert = shadowOf(menu).nextStartedActivity
        assertEquals(main.getString(R.string.no_wifi_connection), alert.getStringExtra("tmessage"))
        assertFalse(menu.isFinishing)
        HostDevice.setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        tap(menu, "Computer")
        assertTrue(menu.isFinishing)
    }
}
