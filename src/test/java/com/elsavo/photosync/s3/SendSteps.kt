package com.elsavo.photosync.s3

import android.app.Activity
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webdav.WebDavUser.tap
import org.robolectric.Shadows.shadowOf

/** What a user does to send with a configured cloud service: the action menu, the target folder, the sending HUD. */
object SendSteps {
    /** Settings -> Configure -> [service] -> Add new configuration; a tap that the list did not take is tapped again. */
    fun addConfiguration(settings: Activity, service: String) {
        for (step in listOf("Configure" to service, service to "Add new configuration")) {
            tap(settings, step.first)
            if (runCatching { WebDavUser.find(settings, step.second, 3_000) }.isFailure) tap(settings, step.first)
        }
        tap(settings, "Add new configuration")
    }

    /** Send button, all photos, [service]; the target folder browser opens: tap [folder] and its OK button. */
    fun sendAllTo(main: Activity, service: String, folder: String): Activity {
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.activities.ActionMenu"))
        tap(menu, "All photos and videos")
        tap(menu, service)
        val browseIntent = WebDavUser.awaitStarted(FolderBrowserActivity::class.java.name)
        val browser = WebDavUser.show(browseIntent) as FolderBrowserActivity
        HostDevice.settle(3_000)
        println("folder browser: " + HostDevice.visibleTexts(browser.window.decorView).map { it.second })
        tap(browser, folder)
        HostDevice.settle(2_000)
        WebDavUser.touch(browser.commandButton!!)
        HostDevice.settle(1_000)
        // The system hands the browser's result back to the screen that asked for it.
        val result = shadowOf(browser)
        shadowOf(main).receiveResult(browseIntent, result.resultCode, result.resultIntent)
        val hud = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.activities.HUDSending"))
        return hud
    }
}
