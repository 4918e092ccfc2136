/*
 * Checks the action menu that the send button opens when the main screen has 3 + 2 = 5 photos. The
 * Send tab shows both counts as 5 and the selected-media entry, and after All photos and videos is
 * picked it lists the services. The Receive tab lists Computer and FTP but not the send counts.
 */
package com.elsavo.photosync.mainscreen

import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.mainscreen.MainScreenSteps.started
import com.elsavo.photosync.mainscreen.MainScreenSteps.tap
import com.elsavo.photosync.mainscreen.MainScreenSteps.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** C1: the action menu that the main screen's send button opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ActionMenuTest {

    @Test
    fun sendButtonOpensTheActionMenuWithItsTabsAndServices() {
        val main = MainScreenSteps.start(linkedMapOf("Camera" to 3, "Holidays" to 2)).get()
        main.findViewById<View>(R.id.sync_button).performClick()
        // Robolectric only records the intents that activities start, so started takes the
        // recorded ActionMenu intent and builds that activity.
        val menu = started(main, ActionMenu::class.java).get()
        val send = texts(menu)
        assertTrue(send.toString(), send.containsAll(listOf("Send", "Receive", "New photos and videos (5)", "All photos and videos (5)")))
        assertTrue(send.toString(), "Selected photos and videos" in send)
        tap(menu, "All photos and videos")
        val services = texts(menu)
        assertTrue(services.toString(), services.containsAll(listOf("Computer", "WebDAV", "FTP", "SMB", "Dropbox")))
        tap(menu, "Receive")
        // Only texts inside the tab content view are read, so the tab labels themselves do not
        // count as Receive items.
        val receive = HostDevice.visibleTexts(menu.findViewById(R.id.tabcontent)).map { it.second }
        println("Receive tab: $receive")
        assertTrue(receive.toString(), receive.containsAll(listOf("Computer", "FTP")))
        assertTrue(receive.toString(), "All photos and videos (5)" !in receive)
    }
}
