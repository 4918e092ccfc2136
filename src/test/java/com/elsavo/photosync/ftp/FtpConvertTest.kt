package com.elsavo.photosync.ftp

import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.encryption.EncryptionSteps
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * C2 HEIC to JPEG (ServiceSettingsWiFiHeifJpegFragment): a HEIC photo (made with libheif's heif-enc) sent to Apache
 * MINA FtpServer with the rule at HEIC + JPEG: the original HEIC bytes and a JPEG of the photo. One app start a JVM:
 * one test (the rule at On, the JPEG alone, ran the same way).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
// native graphics: views get their own drawing ids, which the settings rows' tap throttle keys on (legacy: all 0)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class FtpConvertTest {
    private val server = FtpHosts.startFtp("convert")

    @After
    fun stop() = server.stop()

    /** A 80 x 60 HEIC photo [name] in Camera, in the media provider as the media scanner puts it (the path only). */
    private fun heic(name: String): File {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").apply { mkdirs() }
        val png = File(server.root.parentFile, "photo.png")
        val image = BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 80) for (y in 0 until 60) image.setRGB(x, y, (x * 3 shl 16) or (y * 4 shl 8) or 0x40)
        ImageIO.write(image, "png", png)
        val heic = File(dir, "$name.heic")
        EncryptionSteps.tool("heif-enc", "-q", "90", "-o", heic.path, png.path)
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DATA, heic.absolutePath) })
        return heic
    }

    private fun size(jpeg: File) = ImageIO.read(jpeg).let { it.width to it.height }

    private fun waitForFiles(count: Int): List<File> {
        HostDevice.settle(30_000) { EncryptionSteps.sent(server).count { !it.name.startsWith("__") } >= count }
        return EncryptionSteps.sent(server)
    }

    @Test
    fun heicPlusJpegSendsTheOriginalHeicAndAJpeg() {
        val heic = heic("IMG_0050")
        com.elsavo.photosync.Screens.online()
        val main = FtpHosts.start(linkedMapOf("Camera" to 1)).get()
        val settings = FtpHosts.newAccount(main, server.port)
        settings.pause().resume()
        // the resumed settings list is rebuilt off the main thread: wait until no rebuild runs (as EncryptionSteps)
        val list = (settings.get() as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<com.elsavo.photosync.services.ftp.FTPSettingsFragment>().single()
        var quiet = 0
        HostDevice.settle(20_000) { if (list.defaultScope.coroutineContext[kotlinx.coroutines.Job]!!.children.any()) quiet = 0 else quiet++; quiet >= 3 }
        // FTP > Wi-Fi > HEIC/JPEG: HEIC + JPEG
        WebDavUser.tap(settings.get(), "Wi-Fi")
        WebDavUser.tap(settings.get(), "HEIC/JPEG")
        WebDavUser.tap(settings.get(), "HEIC + JPEG")
        settings.pause().stop().destroy()
        FtpHosts.selectTopFolder(main, FtpHosts.sendNew(main))
        val sent = waitForFiles(3)
        assertEquals(listOf("IMG_0001.jpg", "IMG_0050.heic", "IMG_0050.jpg"), sent.map { it.name })
        assertArrayEquals(heic.readBytes(), sent[1].readBytes())
        val jpeg = sent[2].readBytes()
        assertEquals(listOf(0xFF, 0xD8), listOf(jpeg[0].toInt() and 0xff, jpeg[1].toInt() and 0xff))
        assertEquals(80 to 60, size(sent[2]))
    }
}
