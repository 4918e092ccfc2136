/*
 * Starts an FTP server holding two photos in Trip, opens that folder in the remote browser,
 * long-presses a photo and picks Viewer. Inside the menu callback it waits for the viewer page
 * tagged DSC_0001.jpg to show a strongly blue centre pixel. It then decodes the full-screen
 * preview file that RemoteFilePreviewCache gives for the same adapter item and checks that file as
 * well.
 */
package com.elsavo.photosync.ftp

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.remotePhotos
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.viewer.RemoteImageViewer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * C9: a photo of the FTP server (Apache MINA FtpServer) opened full-screen from the remote browser (long press >
 * Viewer) shows its preview, decoded from the server's bytes (the blue photo), not a placeholder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FtpPreviewTest {

    @Test
    fun aRemotePhotoOpensFullScreenWithItsPreview() {
        val server = FtpHosts.startFtp("preview")
        // The listing check below expects exactly these two names, in this order.
        remotePhotos(File(server.root, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg")
        try {
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start().get()
            val browser = FtpHosts.browse(main, server.port)
            FtpHosts.openRemoteFolder(browser, "Trip", 2)
            assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg"), FtpHosts.remoteListed(browser))

            // The test expects tile 1, getItem(1) and page "1 of 2" to all be DSC_0001.jpg.
            FtpHosts.longPressTile(browser, 1)
            answerForResult(browser) { menu ->
                println("photo menu: ${texts(menu)}")
                tap(menu, "Viewer")
                // The !! makes a null result from follow fail here, before any view lookup.
                val viewer = FtpHosts.follow(menu, 10_000)!!.get() as RemoteImageViewer
                assertEquals("1 of 2", viewer.findViewById<TextView>(R.id.paginator).text.toString())
                // These are lambdas, so each call searches the views again and picks up a drawable
                // set after this line runs.
                val photo = { viewer.findViewById<View>(R.id.imageviewer).findViewWithTag<ImageView>("DSC_0001.jpg") }
                // A drawable that is not a BitmapDrawable gives null; the centre of a 400x300
                // bitmap, for example, is pixel (200, 150).
                val pixel = { (photo()?.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) } }
                // For example, 0xFF1020F0 passes (red 16, green 32, blue 240); a null pixel is
                // false through == true.
                val blue = { pixel()?.let { Color.blue(it) > 200 && Color.red(it) < 60 && Color.green(it) < 60 } == true }
                HostDevice.settle(20_000) { blue() }
                println("viewer: ${texts(viewer)} photo ${photo()?.drawable} pixel ${pixel()?.let { Integer.toHexString(it) }} ${server.commands}")
                // Checking again after settle makes the test fail if the colour never appeared.
                assertTrue("the page of DSC_0001.jpg shows the server's blue photo", blue())
                // the full-screen preview that the viewer downloaded from the server (not only the list's thumbnail)
                val shown = (browser as com.elsavo.photosync.activities.RemoteFileBrowserActivity).remoteFileAdapter!!.getItem(1)
                val preview = com.elsavo.photosync.media.RemoteFilePreviewCache.getFullScreenPreviewPath(shown)
                // decodeFile returns null for a missing or undecodable file, and the assertion
                // below treats that as a failure.
                val decoded = android.graphics.BitmapFactory.decodeFile(preview.path)
                println("preview of ${shown.filename}: $preview ${preview.length()} ${decoded?.width}x${decoded?.height}")
                assertEquals("DSC_0001.jpg", shown.filename)
                assertTrue("the preview of DSC_0001.jpg is the server's blue photo",
                    decoded != null && Color.blue(decoded.getPixel(decoded.width / 2, decoded.height / 2)) > 200)
                // Back is pressed inside the callback, before answerForResult returns and the
                // finally block stops the server.
                viewer.findViewById<View>(R.id.btn_back).performClick()
                HostDevice.settle(500)
            }
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test.
            server.stop()
        }
    }
}
