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

    /** Send button, New photos, [service]; the target folder browser that the main screen asks for: [folder], then Select. */
    fun sendNewTo(main: Activity, service: String, folder: String? = null) {
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = com.elsavo.photosync.ftp.FtpHosts.follow(main)!!.get()
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "New photos")
        tapService(menu, service)
        com.elsavo.photosync.ftp.FtpHosts.answerForResult(main) { browser ->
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
