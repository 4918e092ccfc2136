package com.elsavo.photosync.ftp

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts.remotePhotos
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * C9 and I3: the remote browser shows the FTP server's photos as thumbnails made from the server's bytes (Apache
 * MINA FtpServer); with the account's Wi-Fi "Load thumbnails" set to Off the rows keep their placeholders and the
 * server is asked for no file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FtpThumbnailsTest {

    @Test
    fun thumbnailsOfRemotePhotosAndTheLoadThumbnailsSetting() {
        val server = FtpHosts.startFtp("thumbnails")
        remotePhotos(File(server.root, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg")
        remotePhotos(File(server.root, "Later"), "DSC_0003.jpg", "DSC_0004.jpg")
        try {
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start().get()
            val settings = FtpHosts.newAccount(main, server.port)

            // Load thumbnails on (a new account's setting): each photo's row shows its blue thumbnail
            var browser = receive(main)
            FtpHosts.waitForText(browser, "Trip")
            FtpHosts.openRemoteFolder(browser, "Trip", 2)
            assertTrue("thumbnails: ${shown(browser)}", FtpHosts.waitFor(browser, 30_000) { shown(browser).all { isBlue(it) } })
            println("thumbnails: ${shown(browser)} ${server.commands.filter { it == "RETR" }}")
            assertEquals(2, shown(browser).size)
            browser.finish()

            // the account's settings: Wi-Fi > Load thumbnails > Off
            settings.pause().resume()
            HostDevice.settle(2_000)
            tap(settings.get(), "Wi-Fi")
            tap(settings.get(), "Load thumbnails")
            // the row of the page on top (the Wi-Fi page beneath also shows an "Off")
            com.elsavo.photosync.UserSteps.tapSettingsRow(settings.get(), "Off")
            settings.pause().stop().destroy()
            val asked = server.commands.size

            browser = receive(main)
            println("browser again: ${texts(browser)} (load thumbnails: ${FtpHosts.stored().loadThumbnails})")
            // it opens in the folder last seen: the system back button goes up to the top folder
            if (!FtpHosts.waitForText(browser, "Later", 5_000)) (browser as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
            FtpHosts.openRemoteFolder(browser, "Later", 2)
            HostDevice.settle(5_000)
            println("placeholders: ${shown(browser)} ${server.commands.drop(asked)}")
            assertEquals(2, shown(browser).size)
            assertTrue("placeholders: ${shown(browser)}", shown(browser).none { isBlue(it) })
            assertTrue(server.commands.drop(asked).toString(), "RETR" !in server.commands.drop(asked))
        } finally {
            server.stop()
        }
    }

    /** Receive > FTP on the main screen: the remote browser. */
    private fun receive(main: Activity): Activity {
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "Receive")
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "FTP")
        return FtpHosts.follow(main, 10_000)!!.get()
    }

    /** The centre pixel of the image that each photo's row shows (null: no bitmap), with the bitmap's size. */
    private fun shown(browser: Activity): List<Pair<Int?, String>> {
        val adapter = (browser as RemoteFileBrowserActivity).remoteFileAdapter!!
        val list = browser.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        return (1 until adapter.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it) }.map { holder ->
            val bitmap = (holder.itemView.findViewById<ImageView>(R.id.img).drawable as? BitmapDrawable)?.bitmap
            bitmap?.getPixel(bitmap.width / 2, bitmap.height / 2) to "${bitmap?.width}x${bitmap?.height}"
        }
    }

    private fun isBlue(shown: Pair<Int?, String>) =
        shown.first?.let { Color.blue(it) > 200 && Color.red(it) < 60 && Color.green(it) < 60 } == true
}
