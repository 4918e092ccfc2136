package com.elsavo.photosync.metadata

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.HUDAlertListDialog
import com.elsavo.photosync.companion.CompanionSteps
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** C2 Wi-Fi rules (ServiceSettingsWiFiFragment): videos and screenshots switched off stay on the device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class WifiSkipRulesTest {
    @After
    fun stop() = CompanionSteps.stop()

    /** The test's name is part of the storage path under Robolectric, and the app tells screenshots by their path. */
    @Test
    fun onWifiVideosAndScreenCapturesSwitchedOffStayOnTheDevice() {
        RuleSteps.photo("Trip", "IMG_0001.jpg", 64, 48)
        RuleSteps.photo("Trip", "IMG_0002.jpg", 64, 48)
        MainScreenSteps.addFile("Trip", "VID_0003.mp4", "video/mp4")
        RuleSteps.photo("Trip", "Screenshot_0004.jpg", 64, 48)
        val (office, main) = RuleSteps.start("wifi-skip", 4)

        // Computer -> Transfer: "Transfer videos" and "Screenshots" off
        val settings = RuleSteps.computerSettings()
        WebDavUser.tap(settings, "Transfer")
        WebDavUser.toggle(settings, "Transfer videos")
        WebDavUser.toggle(settings, "Screenshots")

        val sending = RuleSteps.sendAll(main, office, 2)
        HostDevice.settle(5_000)
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), office.files())

        // the skipped-media list at the end names why each was left out
        val list = MainScreenSteps.started(sending, HUDAlertListDialog::class.java).get()
        assertEquals(listOf(list.getString(R.string.error_screenshot_transfer_disabled_wifi), list.getString(R.string.error_video_transfer_disabled_wifi)),
            HostDevice.visibleTexts(list.findViewById(R.id.alertlist)).map { it.second }.filter { it.endsWith("settings.") }.sorted())
    }
}
