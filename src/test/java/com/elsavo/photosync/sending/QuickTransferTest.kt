package com.elsavo.photosync.sending

import android.app.Activity
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.PASSWORD
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.settings.fragments.QuickTransferFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** C4: quick transfer, its target set on the quick transfer settings screens, sent with a long press on the send button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class QuickTransferTest {

    companion object {
        /** Waits for the two new photos on [server]; exactly those arrive. */
        fun assertBothNewPhotosSent(server: FtpHosts.Ftp) {
            HostDevice.settle(30_000) { server.root.walk().count { it.name.startsWith("IMG_") } >= 2 }
            val sent = server.root.walk().filter { it.isFile }.map { it.name }.sorted().toList()
            assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), sent)
        }

        /** The app's start, an FTP account, and Settings > Quick transfer with that account as its target, switched on. */
        fun presetQuickTransfer(server: FtpHosts.Ftp): ActivityController<out Activity> {
            lateinit var settings: ActivityController<out Activity>
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start(linkedMapOf("Camera" to 2))
            val connection = FtpHosts.newFtpConfiguration(main.get()) { settings = it }
            FtpHosts.login(connection, server.port, PASSWORD)
            HostDevice.settle(10_000) { connection.isFinishing }
            settings.pause().stop().destroy()
            // Settings again: Quick transfer, its introduction, the target service and its configuration
            settings = FtpHosts.openSettings(main.get())
            println("settings: ${texts(settings.get())}")
            tap(settings.get(), "Quick transfer")
            tap(settings.get(), "Continue")
            tap(settings.get(), "FTP")
            tap(settings.get(), FtpHosts.stored().configurationIdentifier)
            // the configuration has no target folder yet: the folder browser asks for one, Select takes the top folder
            FtpHosts.answerForResult(settings.get()) { browser ->
                settings.pause()
                (browser as FolderBrowserActivity).commandButton!!.performClick()
            }
            settings.resume(); HostDevice.settle(1_000)
            println("quick transfer: ${texts(settings.get())}")
            val page = (settings.get() as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<QuickTransferFragment>().last()
            page.findPreference<Preference>("pref_key_quick_transfer_enabled")!!.performClick()
            HostDevice.settle(1_000)
            println("quick transfer on: ${texts(settings.get())}")
            settings.pause().stop().destroy()
            return main
        }
    }

    @Test
    fun aLongPressSendsTheNewPhotosToThePresetFtpTarget() {
        val server = FtpHosts.startFtp("c4")
        try {
            val main = presetQuickTransfer(server)
            main.get().findViewById<View>(R.id.sync_button).performLongClick()
            val hud = FtpHosts.follow(main.get(), 10_000)
            println("sending: ${hud?.let { texts(it.get()) }}")
            assertBothNewPhotosSent(server)
        } finally {
            server.stop()
        }
    }
}
