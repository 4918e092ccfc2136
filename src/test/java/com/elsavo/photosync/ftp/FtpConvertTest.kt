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
 * C2 HEIC to JPEG (ServiceSettingsWiFiHeifJpegFragment): HEIC photos (made with libheif's heif-enc) sent to Apache
 * MINA FtpServer with the rule at HEIC + JPEG: the original HEIC bytes and a JPEG of the photo; then, the rule at On, a
 * second send of the next HEIC photo: its JPEG alone. One app start a JVM: one test.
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
        HostDevice.settle(30_000) { EncryptionSteps.sent(server).count { !it.name.startsWith(".") } >= count }
        return EncryptionSteps.sent(server)
    }

    @Test
    fun heicPlusJpegSendsTheOriginalHeicAndAJpegAndOnTheJpegAlone() {
        val heic = heic("IMG_0050")
        heic("IMG_0051")
        com.elsavo.photosync.Screens.online()
        val main = FtpHosts.start(linkedMapOf("Camera" to 1)).get()
        val settings = FtpHosts.newAccount(main, server.port)
        settings.pause().resume()
        FtpHosts.settingsBuilt(settings.get())
        // FTP > Wi-Fi > HEIC/JPEG: HEIC + JPEG
        WebDavUser.tap(settings.get(), "Wi-Fi")
        WebDavUser.tap(settings.get(), "HEIC/JPEG")
        WebDavUser.tap(settings.get(), "HEIC + JPEG")
        settings.pause().stop().destroy()
        // IMG_0001.jpg and IMG_0050.heic selected and sent
        HostDevice.settle(10_000) { MainScreenSteps.tileNames(main).size == 3 }
        println("tiles: ${MainScreenSteps.tileNames(main)}")
        MainScreenSteps.tapTile(main, "IMG_0001.jpg")
        MainScreenSteps.tapTile(main, "IMG_0050.heic")
        main.findViewById<android.view.View>(com.elsavo.photosync.R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "Selected photos and videos (2)")
        MainScreenSteps.tap(menu, "FTP")
        FtpHosts.selectTopFolder(main, menu)
        var sent = waitForFiles(3)
        assertEquals(listOf("IMG_0001.jpg", "IMG_0050.heic", "IMG_0050.jpg"), sent.map { it.name })
        assertArrayEquals(heic.readBytes(), sent[1].readBytes())
        val jpeg = sent[2].readBytes()
        assertEquals(listOf(0xFF, 0xD8), listOf(jpeg[0].toInt() and 0xff, jpeg[1].toInt() and 0xff))
        assertEquals(80 to 60, size(sent[2]))

        // the rule at On; the new photo IMG_0051.heic sent: its JPEG alone
        val account = FtpHosts.accountSettings(main)
        WebDavUser.tap(account.get(), "Wi-Fi")
        WebDavUser.tap(account.get(), "HEIC/JPEG")
        WebDavUser.tap(account.get(), "On")
        account.pause().stop().destroy()
        FtpHosts.sendAgain(main, "New photos and videos (1)")
        waitForFiles(4)
        // a late original would come after its JPEG
        HostDevice.settle(2_000)
        sent = EncryptionSteps.sent(server)
        assertEquals(listOf("IMG_0001.jpg", "IMG_0050.heic", "IMG_0050.jpg", "IMG_0051.jpg"), sent.map { it.name })
        val second = sent[3].readBytes()
        assertEquals(listOf(0xFF, 0xD8), listOf(second[0].toInt() and 0xff, second[1].toInt() and 0xff))
        assertEquals(80 to 60, size(sent[3]))
    }
}
