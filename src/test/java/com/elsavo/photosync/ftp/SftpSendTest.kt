/*
 * Runs a full send of the device's new photos to an SFTP server started by the test, with password
 * login, then checks that each photo in the DCIM Camera album arrived byte for byte. The steps go
 * through FtpHosts: start the server over a fresh root folder, start the app with two Camera
 * photos, create the account, start the send, and accept the server's top folder in the folder
 * browser. The server stops in the finally block, so it stops even when an assertion fails.
 */
package com.elsavo.photosync.ftp

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * C2 over SFTP: the new photos sent through the action menu to an SFTP target (password login),
 * against Apache MINA SSHD.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SftpSendTest {

    @Test
    fun sendTheNewPhotosToSftp() {
        val base = FtpHosts.base("sftp-c2")
        val root = File(base, "root").apply { mkdirs() }
        val server = FtpHosts.startSftp(root, File(base, "hostkey"), File(base, "authorized_keys"))
        try {
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start(linkedMapOf("Camera" to 2))
            FtpHosts.newAccount(main.get(), server.port, sftp = true).pause().stop().destroy()
            FtpHosts.sendNew(main.get())
            // no target folder yet: the server's top folder is taken in the folder browser
            answerForResult(main.get()) { browser -> (browser as FolderBrowserActivity).commandButton!!.performClick() }
            val hud = FtpHosts.follow(main.get(), 5_000)
            println("sending: ${hud?.let { texts(it.get()) }}")
            // Waits up to 30 seconds until at least two IMG_ files exist anywhere under the server
            // root, which is the number of Camera photos the app was started with.
            HostDevice.settle(30_000) { root.walk().count { it.isFile && it.name.startsWith("IMG_") } >= 2 }
            val sent = root.walk().filter { it.isFile }.toList()
            println("on the server: ${sent.map { "${it.relativeTo(root)} ${it.length()} ${it.lastModified()}" }}")
            val photos = File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera").listFiles()!!.sorted()
            println("on the device: ${photos.map { "${it.name} ${it.length()} ${it.lastModified()}" }}")
            for (photo in photos) {
                // The match is by name across all subfolders, so a photo stored twice in different
                // folders gives null and fails the check, just as a missing photo does.
                val copy = sent.singleOrNull { it.name == photo.name }
                assertTrue("${photo.name} on the server: $sent", copy != null && copy.readBytes().contentEquals(photo.readBytes()))
            }
        } finally {
            server.stop()
        }
    }
}
