package com.elsavo.photosync.encryption

import android.app.Activity
import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.PASSWORD
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.Assert.assertEquals
import org.robolectric.android.controller.ActivityController
import java.io.File

/** The steps of the client-side encryption tests: an FTP configuration, a send, the host's tools. */
object EncryptionSteps {

    /** Runs a tool of the host; its output, after checking that it ended well. */
    /** Debian's rclone, through [remote] of [conf], lists the two Camera photos IMG_0001/0002.jpg with their bytes. */
    fun assertRcloneHasCameraPhotos(conf: File, remote: String) {
        val names = String(tool("rclone", "--config", conf.path, "lsf", "-R", "--files-only", "$remote:")).lines().filter { it.isNotBlank() }
        println("rclone lsf -R: $names")
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), names.map { it.substringAfterLast('/') }.sorted())
        val camera = File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera")
        for (name in names) {
            org.junit.Assert.assertArrayEquals(name, File(camera, name.substringAfterLast('/')).readBytes(),
                tool("rclone", "--config", conf.path, "cat", "$remote:$name"))
        }
    }

    /** Waits until the app's start has emptied its temp folders (on threads of its own), where a file's decryption writes. */
    fun awaitStartClearedTemp() = HostDevice.settle(10_000) {
        com.elsavo.photosync.PhotoSyncApp.cacheManager != null && Thread.getAllStackTraces().values.none { stack ->
            stack.any { it.methodName.startsWith("initDirectoriesAndCache") || it.methodName.startsWith("clearTemporaryDirectories") } }
    }

    fun tool(vararg command: String): ByteArray {
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val out = process.inputStream.readBytes()
        assertEquals(command.joinToString(" "), 0, process.waitFor())
        return out
    }

    /** A new FTP configuration for [server], its settings screen open again (premium owned, for encryption). */
    fun ftpSettings(main: Activity, server: FtpHosts.Ftp): ActivityController<out Activity> {
        lateinit var settings: ActivityController<out Activity>
        val connection = FtpHosts.newFtpConfiguration(main) { settings = it }
        BillingHost.own(BillingHost.PREMIUM, BillingHost.NAS)
        FtpHosts.login(connection, server.port, PASSWORD)
        HostDevice.settle(10_000) { connection.isFinishing }
        settings.pause().resume()
        // the resumed settings list is rebuilt off the main thread (the fragment's defaultScope): wait until no rebuild
        // runs, over a few turns of the main loop, so that a tap finds the rows that stay
        val list = (settings.get() as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<com.elsavo.photosync.services.ftp.FTPSettingsFragment>().single()
        var quiet = 0
        HostDevice.settle(20_000) { if (list.defaultScope.coroutineContext[kotlinx.coroutines.Job]!!.children.any()) quiet = 0 else quiet++; quiet >= 3 }
        return settings
    }

    /**
     * The app started with [photos] photos in Camera, a new FTP account for [server] (premium owned), its settings open
     * at Client-side encryption > Configure > [kind]. Returns the main activity and the settings screen.
     * [albums]: the device's albums, where other than Camera alone.
     */
    fun encryptionSettings(server: FtpHosts.Ftp, photos: Int, kind: String,
                           albums: Map<String, Int> = linkedMapOf("Camera" to photos)): Pair<Activity, ActivityController<out Activity>> {
        com.elsavo.photosync.Screens.online()
        val main = FtpHosts.start(albums).get()
        val settings = ftpSettings(main, server)
        tap(settings.get(), "Client-side encryption")
        // a touch on a row that a late rebuild of the list replaced does nothing, as on a device: the user taps again
        for (attempt in 1..3) if (!FtpHosts.waitForText(settings.get(), "Configure", 3_000)) tap(settings.get(), "Client-side encryption")
        tap(settings.get(), "Configure")
        tap(settings.get(), kind)
        return main to settings
    }

    /** The files on [server], in the folders the app made (the target folder, the album's subfolder). */
    fun sent(server: FtpHosts.Ftp) = server.root.walk().filter { it.isFile }.sortedBy { it.name }.toList()

    /** Send button, New photos and videos, FTP; the server's top folder is selected; waits for [count] files. */
    fun sendNew(main: Activity, server: FtpHosts.Ftp, count: Int) {
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "New photos and videos ($count)")
        // the FTP row carries the encryption badge (a lock glyph) now
        MainScreenSteps.tap(menu, "\uF023 FTP")
        FtpHosts.follow(main, 10_000) ?: FtpHosts.follow(menu, 5_000)
        // no target folder yet: the folder browser's Select takes the server's top folder, then the sending screen opens
        answerForResult(main) { browser -> (browser as FolderBrowserActivity).commandButton!!.performClick() }
        FtpHosts.follow(main, 5_000)
        // a file is written under a temporary "." name first (the default prefix) and renamed when complete: wait for the complete ones
        HostDevice.settle(30_000) { sent(server).count { !it.name.startsWith(".") } >= count }
        if (sent(server).size < count) {
            println("FTP commands: ${server.commands}")
            println(File(main.filesDir, "logs/photosync.log").takeIf { it.exists() }?.readLines()?.takeLast(40)?.joinToString("\n"))
        }
    }

}
