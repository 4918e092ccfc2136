package com.elsavo.photosync.ftp

import android.app.Activity
import android.os.Environment
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.encryption.EncryptionSteps
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.metadata.RuleSteps
import com.elsavo.photosync.webdav.WebDavUser
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * C2 "Transfer to a temporary file first" (ServiceSettingsTransferToTemporaryFileFragment) on the FTP target, Apache
 * MINA FtpServer: on (the default), each photo is stored under a "__" name and renamed; switched off on the account's
 * settings, the next photos are stored under their own names. One app start, two sends.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
// native graphics: views get their own drawing ids, which the settings rows' tap throttle keys on (legacy: all 0)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class FtpTempFileTest {
    private val server = FtpHosts.startFtp("tempfile")

    @After
    fun stop() = server.stop()

    /**
     * The photos' uploads and renames that the server was sent from its request [from] on, by photo, in order, as "STOR
     * name" (the name without its folder); the app's own rename probe of the login check is left out.
     */
    private fun uploads(from: Int = 0) = server.lines.toList().drop(from)
        .filter { it.substringBefore(' ') in setOf("STOR", "RNFR", "RNTO") && it.contains("IMG_") }
        .map { it.substringBefore(' ') + " " + it.substringAfter(' ').substringAfterLast('/') }
        .groupBy { it.substringAfter(' ').removePrefix("__") }

    /** Waits until [names] are on the server under their own names; the files on the server. */
    private fun waitForSent(vararg names: String): Map<String, File> {
        HostDevice.settle(30_000) { EncryptionSteps.sent(server).map { it.name }.containsAll(names.toList()) }
        HostDevice.settle(2_000)
        println("FTP requests: ${server.lines}")
        return EncryptionSteps.sent(server).associateBy { it.name }
    }

    @Test
    fun photosGoToATemporaryNameFirstAndStraightToTheirNamesWithTheSettingOff() {
        val camera = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        com.elsavo.photosync.Screens.online()
        val main = FtpHosts.start(linkedMapOf("Camera" to 4)).get()
        val settings = FtpHosts.newAccount(main, server.port)
        settings.pause().resume()
        FtpHosts.settingsBuilt(settings.get())
        println("account settings: ${texts(settings.get())}")
        settings.pause().stop().destroy()

        // on (the default): IMG_0001 and IMG_0002 selected and sent; the server's top folder taken
        HostDevice.settle(10_000) { MainScreenSteps.tileNames(main).size == 4 }
        MainScreenSteps.tapTile(main, "IMG_0001.jpg")
        MainScreenSteps.tapTile(main, "IMG_0002.jpg")
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "Selected photos and videos (2)")
        MainScreenSteps.tap(menu, "FTP")
        FtpHosts.selectTopFolder(main, menu)
        var sent = waitForSent("IMG_0001.jpg", "IMG_0002.jpg")
        assertEquals(mapOf("IMG_0001.jpg" to listOf("STOR __IMG_0001.jpg", "RNFR __IMG_0001.jpg", "RNTO IMG_0001.jpg"),
            "IMG_0002.jpg" to listOf("STOR __IMG_0002.jpg", "RNFR __IMG_0002.jpg", "RNTO IMG_0002.jpg")), uploads())
        assertEquals(setOf("IMG_0001.jpg", "IMG_0002.jpg"), sent.keys)
        for (name in sent.keys) assertArrayEquals(name, File(camera, name).readBytes(), sent.getValue(name).readBytes())

        // Settings > Configure > FTP > the account > Transfer to a temporary file first: switched off
        val screen = FtpHosts.accountSettings(main)
        WebDavUser.tap(screen.get(), "Transfer to a temporary file first")
        // the page comes with its next frames: its switch and, while on, the prefix
        assertTrue(texts(screen.get()).toString(), FtpHosts.waitForText(screen.get(), "Prefix"))
        println("temporary file page: ${texts(screen.get())}")
        WebDavUser.toggle(screen.get(), "Transfer to a temporary file first")
        FtpHosts.waitFor(screen.get(), 5_000) { FtpHosts.viewWithText(screen.get(), "Prefix") == null }
        println("switched off: ${texts(screen.get())}")
        RuleSteps.back(screen.get())
        println("account settings: ${texts(screen.get())}")
        screen.pause().stop().destroy()

        // off: the two new photos are stored under their own names, nothing renamed
        val before = server.lines.size
        FtpHosts.sendAgain(main, "New photos and videos (2)")
        sent = waitForSent("IMG_0003.jpg", "IMG_0004.jpg")
        if (sent.size < 4) println(File(main.filesDir, "logs/photosync.log").takeIf { it.exists() }?.readLines()?.takeLast(60)?.joinToString("\n"))
        assertEquals(mapOf("IMG_0003.jpg" to listOf("STOR IMG_0003.jpg"), "IMG_0004.jpg" to listOf("STOR IMG_0004.jpg")),
            uploads(before))
        assertEquals(setOf("IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg", "IMG_0004.jpg"), sent.keys)
        for (name in sent.keys) assertArrayEquals(name, File(camera, name).readBytes(), sent.getValue(name).readBytes())
    }
}
