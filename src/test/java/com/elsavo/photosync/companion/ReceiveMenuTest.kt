/*
 * Opens the receive menu from the main screen and checks both receive info screens against the
 * app's running web server. receiveInfo taps the sync button, then Receive, then the source, and
 * builds each started activity in turn. The test takes the address shown on the computer screen
 * and fetches it, so startApp must have started the web server first. @After calls
 * CompanionSteps.stop to shut the web server and the Bonjour listener.
 */
package com.elsavo.photosync.companion

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.activities.HUDReceiveInfo
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import com.elsavo.photosync.webserver.WebServerTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The receive menu (C8): a computer or a phone as the source opens the receive info with this phone's address, where its web server answers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class ReceiveMenuTest {

    @After
    fun stop() = CompanionSteps.stop()

    /**
     * Each call uses MainScreenSteps.started to build first the action menu and then the receive
     * info from the main activity's started intents.
     */
    private fun receiveInfo(main: android.app.Activity, source: String): HUDReceiveInfo {
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = MainScreenSteps.started(main, ActionMenu::class.java).get()
        MainScreenSteps.tap(menu, "Receive")
        MainScreenSteps.tap(menu, source)
        return MainScreenSteps.started(main, HUDReceiveInfo::class.java).get()
    }

    @Test
    fun receivingFromAComputerOrAPhoneShowsThisPhonesAddress() {
        val main = WebServerTest.startApp(WebServerTest.freePort()).get()
        val port = WebServerTest.serverPort()
        val address = PhotoSyncApp.getCurrentIpAddress()

        val computer = receiveInfo(main, "Computer")
        assertEquals(main.getString(R.string.receive_from_computer), computer.findViewById<TextView>(R.id.message_hud_title).text.toString())
        val computerText = computer.findViewById<TextView>(R.id.messagetext).text.toString()
        assertTrue(computerText, computerText.contains("http://$address:$port"))
        // Requests the URL exactly as it is displayed, not one rebuilt from address and port, so
        // the fetch follows what a user would read off the screen.
        val shown = Regex("http://\\S+:\\d+").find(computerText)!!.value
        val page = WebServerTest.request("$shown/").text
        assertTrue("a browser at the shown address gets the app's albums while the receive info is open", page.contains("Camera (3)"))
        computer.finish()

        // The phone source is found by its R.string.ios label, so the tap follows the string
        // resource rather than fixed text.
        val phone = receiveInfo(main, main.getString(R.string.ios))
        assertEquals(main.getString(R.string.receive_from_ios), phone.findViewById<TextView>(R.id.message_hud_title).text.toString())
        val phoneText = phone.findViewById<TextView>(R.id.messagetext).text.toString()
        assertTrue(phoneText, phoneText.contains("$address:$port"))
        // Checks the computer and phone texts together, once both screens have been read.
        assertFalse("the theme's stylesheet is not shown as text: $computerText $phoneText", (computerText + phoneText).contains("{"))
    }
}
