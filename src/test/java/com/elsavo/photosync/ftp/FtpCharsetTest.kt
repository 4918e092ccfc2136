/*
 * Runs the system's vsftpd as a separate process instead of the in-process server, with anonymous
 * upload allowed into root/upload. It chooses ISO-8859-1 on the connection screen and sends two
 * photos from the album "Ferien Zürich" into upload. The folder names are then read back from the
 * disk as raw bytes, so the check passes only when the client encoded the album name in the chosen
 * charset.
 */
package com.elsavo.photosync.ftp

import android.app.Activity
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/**
 * The FTP character encoding: ISO-8859-1 chosen on the connection screen, the album "Ferien Zürich" sent; the folder
 * arrives on Debian's vsftpd (which keeps names as the bytes it was sent, anonymous upload) named in ISO-8859-1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpCharsetTest {

    @Test
    fun theAlbumNameArrivesInTheChosenCharset() {
        val base = FtpHosts.base("charset")
        val root = File(base, "root").apply { mkdirs() }
        val upload = File(root, "upload").apply { mkdirs() }
        // The upload folder is handed to the ftp user so that anonymous writes are allowed there,
        // while the root above it is left as created.
        ProcessBuilder("chown", "ftp", upload.path).inheritIO().start().waitFor()
        val port = FtpHosts.freePort()
        // background=NO keeps vsftpd in the foreground, so the started Process is the server
        // itself and destroy() in the finally block stops it; log_ftp_protocol writes the session
        // to vsftpd.log.
        File(base, "vsftpd.conf").writeText("""
            listen=YES
            listen_address=127.0.0.1
            listen_port=$port
            background=NO
            anonymous_enable=YES
            local_enable=NO
            write_enable=YES
            anon_upload_enable=YES
            anon_mkdir_write_enable=YES
            anon_other_write_enable=YES
            anon_root=${root.path}
            no_anon_password=YES
            seccomp_sandbox=NO
            secure_chroot_dir=/var/run/vsftpd/empty
            pasv_enable=YES
            pasv_address=127.0.0.1
            vsftpd_log_file=${base.path}/vsftpd.log
            log_ftp_protocol=YES
            """.trimIndent() + "\n")
        val server = ProcessBuilder("/usr/sbin/vsftpd", File(base, "vsftpd.conf").path).redirectErrorStream(true)
            .redirectOutput(File(base, "out.txt")).start()
        try {
            lateinit var settings: ActivityController<out Activity>
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start(linkedMapOf("Ferien Zürich" to 2))
            val connection = FtpHosts.newFtpConfiguration(main.get()) { settings = it }
            tap(connection, "Character encoding")
            tap(connection, "ISO-8859-1")
            tap(connection, "Navigate up")
            assertEquals("ISO-8859-1", texts(connection).let { it.getOrNull(it.indexOf("Character encoding") + 1) })
            // Anonymous login; with no_anon_password=YES the server does not ask for the typed
            // password.
            FtpHosts.login(connection, port, "photo@example.com", user = "anonymous")
            HostDevice.settle(10_000) { connection.isFinishing }
            settings.pause().stop().destroy()
            main.get().findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main.get())!!.get()
            com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "New photos and videos (2)")
            com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "FTP")
            // The main screen asks for a target folder: the browser must list upload before it is
            // tapped and selected with its command button.
            answerForResult(main.get()) { browser ->
                FtpHosts.waitForText(browser, "upload")
                tap(browser, "upload")
                (browser as FolderBrowserActivity).commandButton!!.performClick()
            }
            println("sending: ${FtpHosts.follow(main.get(), 5_000)?.let { texts(it.get()) }}")
            // the names as raw bytes (find prints them as they are on the disk), read as ISO-8859-1: the bytes that
            // UTF-8 would have sent show as "ZÃ¼rich"
            val listing = { String(ProcessBuilder("find", upload.path, "-type", "f").start().inputStream.readBytes(), Charsets.ISO_8859_1).lines() }
            // Waits up to 30 seconds for two uploaded IMG_ files under any folder; the folder's
            // name is checked only afterwards.
            HostDevice.settle(30_000) { listing().count { it.contains("/IMG_") } >= 2 }
            println("on the server: ${listing()}")
            // Each path of an uploaded photo is matched as a whole, so both photos must sit
            // directly in the folder that decodes as Ferien Zürich.
            val count = listing().count { it.contains("/Ferien Zürich/IMG_") }
            assertTrue("two photos in a folder named 'Ferien Zürich' in ISO-8859-1", count == 2)
        } finally {
            server.destroy()
        }
    }
}
