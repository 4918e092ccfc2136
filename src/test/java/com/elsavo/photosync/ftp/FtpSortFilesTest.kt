package com.elsavo.photosync.ftp

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts.remotePhotos
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * I3 on the FTP target (Apache MINA FtpServer, [FtpHosts]): the sort order chosen on the account's page (Sort files)
 * orders the remote browser's list. Its own class: a second app start in FtpBrowseTest's JVM finds no FTP row in
 * Configure.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpSortFilesTest {

    /** Sort files set to Size (largest first); Receive > FTP lists Trip's photos by size, not by name. */
    @Test
    fun theRemoteBrowserListsFilesInTheSortOrderChosenOnTheAccountsPage() {
        val server = FtpHosts.startFtp("i3-sort")
        // the same photo with 0, 20000 and 8000 bytes appended: name order a, b, c; size order b, c, a
        remotePhotos(File(server.root, "Trip"), "a_small.jpg", "b_large.jpg", "c_medium.jpg")
            .zip(listOf(0, 20_000, 8_000)).forEach { (file, extra) -> file.appendBytes(ByteArray(extra)) }
        try {
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start().get()
            val settings = FtpHosts.newAccount(main, server.port)
            settings.pause().resume()
            FtpHosts.settingsBuilt(settings.get())
            // the row is the page's last: the user scrolls down to it
            val page = (settings.get() as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
                .filterIsInstance<com.elsavo.photosync.services.ftp.FTPSettingsFragment>().single()
            page.listView.scrollToPosition(page.listView.adapter!!.itemCount - 1)
            HostDevice.settle(1_000)
            FtpHosts.tap(settings.get(), "Sort files")
            FtpHosts.tap(settings.get(), "Size (largest first)")
            com.elsavo.photosync.metadata.RuleSteps.back(settings.get())
            settings.pause().stop().destroy()

            main.findViewById<android.view.View>(com.elsavo.photosync.R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main)!!.get()
            com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "Receive")
            com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "FTP")
            val browser = FtpHosts.follow(main, 10_000)!!.get()
            FtpHosts.openRemoteFolder(browser, "Trip", 3)
            assertEquals(listOf("b_large.jpg", "c_medium.jpg", "a_small.jpg"), FtpHosts.remoteListed(browser))
        } finally {
            server.stop()
        }
    }
}
