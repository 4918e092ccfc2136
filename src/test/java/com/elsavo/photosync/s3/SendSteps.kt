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

    /**
     * Send button, New photos, [service]; the target folder browser that the main screen asks for: [folder] (made first
     * through the browser's Add button when [create]), then Select.
     */
    fun sendNewTo(main: Activity, service: String, folder: String? = null, create: Boolean = false) {
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = com.elsavo.photosync.ftp.FtpHosts.follow(main)!!.get()
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "New photos")
        tapService(menu, service)
        com.elsavo.photosync.ftp.FtpHosts.answerForResult(main) { browser ->
            if (folder != null && create) {
                com.elsavo.photosync.ftp.FtpHosts.waitForText(browser, "/")
                browser.findViewById<View>(R.id.add_button).performClick()
                HostDevice.settle(1_000)
                com.elsavo.photosync.ftp.FtpHosts.answerForResult(browser) { add ->
                    com.elsavo.photosync.ftp.FtpHosts.type(add, "Title", folder)
                    com.elsavo.photosync.ftp.FtpHosts.tap(add, "Done")
                }
                // back from the covering Add screen the browser is paused and resumed, as on a device
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(browser); callActivityOnResume(browser) }
                HostDevice.settle(3_000)
                println("after Add: " + shadowOf(browser).peekNextStartedActivityForResult()?.intent?.extras)
            }
            if (folder != null) com.elsavo.photosync.ftp.FtpHosts.waitForText(browser, folder)
            println("folder browser: " + HostDevice.visibleTexts(browser.window.decorView).map { it.second })
            if (folder != null) com.elsavo.photosync.ftp.FtpHosts.tap(browser, folder)
            (browser as FolderBrowserActivity).commandButton!!.performClick()
        }
        println("then: " + com.elsavo.photosync.ftp.FtpHosts.follow(main, 5_000)?.let { HostDevice.visibleTexts(it.get().window.decorView).map { t -> t.second } })
    }

    /** Taps [service] in the action menu, swiping its service pages until it is there. */
    fun tapService(menu: Activity, service: String) {
        val pager = menu.findViewById<androidx.viewpager.widget.ViewPager>(R.id.send_pager)
        for (page in 1 until (pager.adapter?.count ?: 1)) {
            if (com.elsavo.photosync.mainscreen.MainScreenSteps.find(pager) { it is android.widget.TextView && it.text.toString() == service && it.isShown } != null) break
            pager.currentItem = page
            HostDevice.settle(1_000)
        }
        println("services: " + HostDevice.visibleTexts(menu.window.decorView).map { it.second })
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, service)
    }
}
