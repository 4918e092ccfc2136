/*
 * Turns on the "Open web interface" setting of a "PhotoPrism" account, then picks receiving from
 * that service in the sync menu. Instead of any transfer it expects an ACTION_VIEW activity start
 * whose data is the server's HTTP address.
 */
package com.elsavo.photosync.webdav

import android.content.Intent
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** E7 PhotoPrism's "Open web interface" setting: receiving from PhotoPrism opens the server's web page instead. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PhotoPrismWebUiTest {
    private val server = ApacheDav("photoprism-web")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun e7_receivingFromPhotoPrismOpensItsWebInterface() {
        Screens.online()
        val main = FtpHosts.start(linkedMapOf("Camera" to 2))
        val settings = WebDavUser.newAccount(main.get(), server, service = "PhotoPrism")
        // Settings are closed before the sync button is used, so the toggled value is in effect.
        WebDavUser.toggle(settings.get(), "Open web interface")
        settings.pause().stop().destroy()
        main.get().findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main.get())!!.get()
        MainScreenSteps.tap(menu, "Receive")
        MainScreenSteps.tap(menu, "PhotoPrism")
        var opened: Intent? = null
        // Drains the started activities, skipping any that are not ACTION_VIEW, until one is found
        // or 10 seconds pass.
        HostDevice.settle(10_000) {
            var next = shadowOf(main.get()).nextStartedActivity
            while (next != null && next.action != Intent.ACTION_VIEW) next = shadowOf(main.get()).nextStartedActivity
            opened = next
            next != null
        }
        // The address is the host with the HTTP port and no path; opened stays null on timeout and
        // the comparison fails.
        assertEquals("http://127.0.0.1:${server.httpPort}", opened?.dataString)
    }
}
