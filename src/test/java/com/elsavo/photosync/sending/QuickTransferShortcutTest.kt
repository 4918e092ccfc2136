package com.elsavo.photosync.sending

import android.content.pm.ShortcutManager
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** C4 from the home screen: the quick transfer's launcher shortcut (Settings > App shortcuts) sends the new photos to its preset target. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class QuickTransferShortcutTest {

    @Test
    fun theQuickTransferShortcutSendsTheNewPhotosToThePresetFtpTarget() {
        val server = FtpHosts.startFtp("c4-shortcut")
        try {
            val main = QuickTransferTest.presetQuickTransfer(server)
            // Settings > App shortcuts (shown to a Premium user) adds the quick transfer and receive shortcuts when first opened
            BillingHost.own(BillingHost.PREMIUM, BillingHost.NAS)
            val settings = FtpHosts.openSettings(main.get())
            tap(settings.get(), "App shortcuts")
            HostDevice.settle(2_000)
            settings.pause().stop().destroy()
            val app = RuntimeEnvironment.getApplication()
            val shortcut = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts
                .single { it.shortLabel.toString() == app.getString(R.string.quick_transfer) }
            // the launcher starts the shortcut's intent in a new task
            main.pause().stop().destroy()
            val again = Robolectric.buildActivity(PhotoSyncMainActivity::class.java, shortcut.intent).setup()
            val hud = FtpHosts.follow(again.get(), 10_000)
            println("sending: ${hud?.let { texts(it.get()) }}")
            QuickTransferTest.assertBothNewPhotosSent(server)
        } finally {
            server.stop()
        }
    }
}
