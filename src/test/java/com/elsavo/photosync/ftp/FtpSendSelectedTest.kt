/*
 * Seeds three camera photos, adds an FTP account for a local server, selects IMG_0001.jpg and
 * IMG_0003.jpg, and sends the selection through the sync button's menu. Once two non-empty IMG_
 * files are on the server, it asserts that exactly those two names arrived, each with the same
 * bytes as its source in DCIM/Camera.
 */
package com.elsavo.photosync.ftp

import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** C2: two of three photos selected on the main screen and sent through the action menu to the FTP target, against Apache MINA FtpServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpSendSelectedTest {

    @Test
    fun sendTheSelectedPhotosThroughTheActionMenu() {
        val server = FtpHosts.startFtp("c2sel")
        try {
            com.elsavo.photosync.Screens.online()
            // The map gives each seeded folder and its photo count; the three tiles are awaited
            // below before any tap.
            val main = FtpHosts.start(linkedMapOf("Camera" to 3)).get()
            val photos = java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera")
            // The object that newAccount returns is taken through pause, stop and destroy before
            // the main screen is used again.
            FtpHosts.newAccount(main, server.port).pause().stop().destroy()
            HostDevice.settle(10_000) { MainScreenSteps.tileNames(main).size == 3 }
            MainScreenSteps.tapTile(main, "IMG_0001.jpg")
            MainScreenSteps.tapTile(main, "IMG_0003.jpg")
            // The status text is also the failure message, so a wrong count shows what was
            // displayed.
            assertTrue(MainScreenSteps.status(main), MainScreenSteps.status(main).contains("2 selected"))
            main.findViewById<View>(com.elsavo.photosync.R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main)!!.get()
            // The (2) in the label must match the two taps above.
            MainScreenSteps.tap(menu, "Selected photos and videos (2)")
            MainScreenSteps.tap(menu, "FTP")
            // no target folder yet: the app asks for one first; the server's top folder is taken
            FtpHosts.selectTopFolder(main, menu)
            // Only non-empty files count, so a file that was created but not yet written does not
            // end the wait.
            HostDevice.settle(30_000) { server.root.walk().count { it.name.startsWith("IMG_") && it.length() > 0 } >= 2 }
            // The extra wait gives a third upload, if one started, time to show up before the
            // exact-set check.
            HostDevice.settle(2_000)
            // walk descends into subfolders, and associateBy keeps only the last file for a
            // repeated name.
            val sent = server.root.walk().filter { it.isFile }.associateBy { it.name }
            println("on the server: ${sent.keys}")
            assertEquals(setOf("IMG_0001.jpg", "IMG_0003.jpg"), sent.keys)
            // Each file is compared byte for byte with its local source, with its name as the
            // failure message.
            for (name in sent.keys) assertArrayEquals(name, java.io.File(photos, name).readBytes(), sent.getValue(name).readBytes())
        } finally {
            server.stop()
        }
    }
}
