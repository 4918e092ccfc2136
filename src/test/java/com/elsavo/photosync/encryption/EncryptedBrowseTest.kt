package com.elsavo.photosync.encryption

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.encryption.EncryptionSteps.tool
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.s3.ReceiveSteps
import com.elsavo.photosync.webdav.WebDavUser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File

/**
 * J2, the receiving half: photos that Debian's rclone wrote through a crypt remote over the FTP server's folder (Apache
 * MINA FtpServer, [FtpHosts]) are listed by the app's remote browser under their decrypted names and downloaded
 * decrypted into an album, with the app's rclone crypt configuration made in its settings; their rows show their
 * thumbnails and the viewer their previews, both made from the decrypted bytes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EncryptedBrowseTest {
    @Test
    fun rcloneEncryptedPhotosAreListedAndDownloadedDecrypted() {
        val server = FtpHosts.startFtp("rclone-browse")
        // two blue photos in Trip, copied to the server by rclone (file and folder names encrypted)
        val plain = File(server.root.parentFile, "plain")
        val photos = FtpHosts.remotePhotos(File(plain, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg")
        val conf = File(server.root.parentFile, "rclone.conf")
        conf.writeText("[photos]\ntype = crypt\nremote = ${server.root.absolutePath}\nfilename_encryption = standard\n" +
            "directory_name_encryption = true\npassword = ${String(tool("rclone", "obscure", "trip-key")).trim()}\n")
        tool("rclone", "--config", conf.path, "copy", plain.path, "photos:")
        println("on the server: ${server.root.walk().toList()}")
        ReceiveSteps.publicStorage()
        try {
            // on Wi-Fi: the rows load their thumbnails
            com.elsavo.photosync.Screens.online()
            val (main, settings) = EncryptionSteps.encryptionSettings(server, 1, "rclone compatible",
                linkedMapOf("Camera" to 1, "Holidays" to 1))
            val screen = settings.get()
            tap(screen, "Create new encryption configuration")
            type(screen, "Password", "trip-key")
            type(screen, "Repeat", "trip-key")
            tap(screen, "Save")
            tap(screen, "Done")
            settings.pause().stop().destroy()

            // Receive > FTP (its row carries the encryption badge, a lock glyph); the device's biometric prompt guards the
            // encrypted configuration: the user's finger is accepted
            main.findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main)!!.get()
            MainScreenSteps.tap(menu, "Receive")
            MainScreenSteps.tap(menu, "\uF023 FTP")
            HostDevice.settle(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            assertTrue("a biometric prompt", ShadowBiometricPrompt.getCurrentPrompt() != null)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            val browser = WebDavUser.show(WebDavUser.awaitStarted(RemoteFileBrowserActivity::class.java.name))
            // the top folder lists Trip, which opens with the photos' names decrypted
            FtpHosts.openRemoteFolder(browser, "Trip", 2)
            println("remote Trip: ${texts(browser)} ${listed(browser)}")
            assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg"), listed(browser).map { it.decryptedFilename })
            // each row shows its photo's thumbnail (blue), decoded from the decrypted bytes
            val list = browser.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
            val thumbs = { (1..2).map { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<ImageView>(R.id.img) } }
            assertTrue("thumbnails: ${thumbs().map { pixel(it) }}", FtpHosts.waitFor(browser, 30_000) { thumbs().all { isBlue(pixel(it)) } })
            // long press > Viewer: the page of DSC_0001.jpg shows the decrypted photo
            FtpHosts.longPressTile(browser, 1)
            answerForResult(browser) { menu ->
                tap(menu, "Viewer")
                val viewer = FtpHosts.follow(menu, 10_000)!!.get()
                val page = { viewer.findViewById<View>(R.id.imageviewer).findViewWithTag<ImageView>(listed(browser)[0].filename) }
                HostDevice.settle(20_000) { isBlue(pixel(page())) }
                println("viewer: ${texts(viewer)} pixel ${pixel(page())?.let { Integer.toHexString(it) }}")
                assertTrue("the viewer's page of DSC_0001.jpg shows the blue photo", isBlue(pixel(page())))
                val preview = android.graphics.BitmapFactory.decodeFile(
                    com.elsavo.photosync.media.RemoteFilePreviewCache.getFullScreenPreviewPath(listed(browser)[0]).path)
                assertTrue("the full-screen preview is the decrypted photo", isBlue(preview?.let { it.getPixel(it.width / 2, it.height / 2) }))
                viewer.findViewById<View>(R.id.btn_back).performClick()
                HostDevice.settle(500)
            }
            for (file in listed(browser)) {
                FtpHosts.touchRemoteFile(browser, file.filename)
                // the tap counts once the double-tap time has passed
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
            }
            assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "2 items · 2 selected · 2 new"))
            browser.findViewById<View>(R.id.import_button).performClick()
            answerForResult(browser) { options ->
                MainScreenSteps.tap(options, "Selected photos and videos")
                println("download to: ${texts(options)}")
                // Premium offers the other targets too: the device's album
                if (!options.isFinishing) MainScreenSteps.tap(options, "Gallery")
            }
            ReceiveSteps.chooseHolidays(browser)
            val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
            HostDevice.settle(30_000) { photos.all { File(album, it.name).length() == it.length() } }
            println("album Holidays: ${album.list()?.toList()}")
            for (photo in photos) assertArrayEquals(photo.name, photo.readBytes(), File(album, photo.name).readBytes())
            val rows = org.robolectric.RuntimeEnvironment.getApplication().contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.DISPLAY_NAME), "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} = ?",
                arrayOf("Holidays"), null)!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            assertTrue(rows.toString(), rows.containsAll(photos.map { it.name }))
        } finally {
            server.stop()
        }
    }

    /** The centre pixel of the bitmap that [view] shows (null: no bitmap). */
    private fun pixel(view: ImageView?) = (view?.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

    private fun isBlue(pixel: Int?) = pixel != null && Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60

    /** The photos that the remote browser's list holds. */
    private fun listed(browser: Activity) = (browser as RemoteFileBrowserActivity).remoteFileAdapter!!.let { adapter ->
        (1 until adapter.itemCount).map { adapter.getItem(it) }
    }
}
