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
 * MINA FtpServer: on (the default), each photo is stored under a temporary name and renamed, the name's prefix "."
 * when none is set and the one typed on the page after that; switched off on the account's settings, the next photos
 * are stored under their own names. One app start, three sends.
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
     * The photos' uploads and renames that the server was sent from its request [from] on, by photo (its name without
     * [prefix]), in order, as "STOR name" (the name without its folder); the app's own rename probe of the login check
     * is left out.
     */
    private fun uploads(from: Int, prefix: String) = server.lines.toList().drop(from)
        .filter { it.substringBefore(' ') in setOf("STOR", "RNFR", "RNTO") && it.contains("IMG_") }
        .map { it.substringBefore(' ') + " " + it.substringAfter(' ').substringAfterLast('/') }
        .groupBy { it.substringAfter(' ').removePrefix(prefix) }

    /** Waits until [names] are on the server under their own names; the files on the server. */
    private fun waitForSent(vararg names: String): Map<String, File> {
        HostDevice.settle(30_000) { EncryptionSteps.sent(server).map { it.name }.containsAll(names.toList()) }
        HostDevice.settle(2_000)
        println("FTP requests: ${server.lines}")
        return EncryptionSteps.sent(server).associateBy { it.name }
    }

    @Test
    fun photosGoToATemporaryNameWithThePagesPrefixFirstAndStraightToTheirNamesWithTheSettingOff() {
        val camera = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        val onServer = mutableSetOf<String>()
        /**
         * [names], sent from the server's request [from] on: each stored as [prefix] + name and renamed to its name (no
         * [prefix]: stored under its name); the server then holds just the photos sent so far, with their bytes.
         */
        fun assertSent(from: Int, prefix: String?, vararg names: String) {
            val sent = waitForSent(*names)
            assertEquals(names.associateWith { if (prefix == null) listOf("STOR $it") else listOf("STOR $prefix$it",
                "RNFR $prefix$it", "RNTO $it") }, uploads(from, prefix ?: ""))
            onServer += names
            assertEquals(onServer, sent.keys)
            for (name in names) assertArrayEquals(name, File(camera, name).readBytes(), sent.getValue(name).readBytes())
        }

        com.elsavo.photosync.Screens.online()
        val main = FtpHosts.start(linkedMapOf("Camera" to 6)).get()
        val settings = FtpHosts.newAccount(main, server.port)
        settings.pause().resume()
        FtpHosts.settingsBuilt(settings.get())
        println("account settings: ${texts(settings.get())}")
        settings.pause().stop().destroy()

        // on (the default), no prefix set: IMG_0001 and IMG_0002 selected and sent; the server's top folder taken
        HostDevice.settle(10_000) { MainScreenSteps.tileNames(main).size == 6 }
        MainScreenSteps.tapTile(main, "IMG_0001.jpg")
        MainScreenSteps.tapTile(main, "IMG_0002.jpg")
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "Selected photos and videos (2)")
        MainScreenSteps.tap(menu, "FTP")
        FtpHosts.selectTopFolder(main, menu)
        assertSent(0, ".", "IMG_0001.jpg", "IMG_0002.jpg")

        // Settings > Configure > FTP > the account > Transfer to a temporary file first: "tmp_" typed as the prefix,
        // the page left with its up arrow
        var screen = FtpHosts.accountSettings(main)
        WebDavUser.tap(screen.get(), "Transfer to a temporary file first")
        // the page comes with its next frames: its switch and, while on, the prefix
        assertTrue(texts(screen.get()).toString(), FtpHosts.waitForText(screen.get(), "Prefix"))
        println("temporary file page: ${texts(screen.get())}")
        FtpHosts.type(screen.get(), "Prefix", "tmp_")
        FtpHosts.tap(screen.get(), "Navigate up")
        println("account settings: ${texts(screen.get())}")
        screen.pause().stop().destroy()

        // IMG_0003 and IMG_0004 selected and sent: stored under the typed prefix, then renamed
        var before = server.lines.size
        println("main screen: ${MainScreenSteps.status(main)}")
        MainScreenSteps.tapTile(main, "IMG_0003.jpg")
        MainScreenSteps.tapTile(main, "IMG_0004.jpg")
        FtpHosts.sendAgain(main, "Selected photos and videos (2)")
        assertSent(before, "tmp_", "IMG_0003.jpg", "IMG_0004.jpg")

        // the page again: it shows the typed prefix; the switch turned off
        screen = FtpHosts.accountSettings(main)
        WebDavUser.tap(screen.get(), "Transfer to a temporary file first")
        assertTrue(texts(screen.get()).toString(), FtpHosts.waitForText(screen.get(), "tmp_"))
        WebDavUser.toggle(screen.get(), "Transfer to a temporary file first")
        FtpHosts.waitFor(screen.get(), 5_000) { FtpHosts.viewWithText(screen.get(), "Prefix") == null }
        println("switched off: ${texts(screen.get())}")
        RuleSteps.back(screen.get())
        screen.pause().stop().destroy()

        // off: the two new photos are stored under their own names, nothing renamed
        before = server.lines.size
        FtpHosts.sendAgain(main, "New photos and videos (2)")
        assertSent(before, null, "IMG_0005.jpg", "IMG_0006.jpg")
    }
}
