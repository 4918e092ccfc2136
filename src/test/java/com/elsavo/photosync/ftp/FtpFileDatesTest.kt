package com.elsavo.photosync.ftp

import android.content.ContentValues
import android.provider.MediaStore
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts.answerAlert
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * "Preserve file dates" turned on in the account's settings: the photos sent to FTP (MFMT, against Apache MINA
 * FtpServer) and to SFTP (setstat, against Apache MINA SSHD) keep the dates they were taken as modification times.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpFileDatesTest {

    @Test
    fun ftpKeepsThePhotosDates() {
        val server = FtpHosts.startFtp("dates-ftp")
        try {
            sendWithDates(server.root, server.port, sftp = false)
        } finally {
            server.stop()
        }
    }

    /** Two photos taken on known days, the account set up with "Preserve file dates" on, both sent to [root]. */
    companion object {
    fun sendWithDates(root: File, port: Int, sftp: Boolean) {
        com.elsavo.photosync.listeners.ThrottleClickTime.data.clear()
        val photos = HostDevice.addPhotos(linkedMapOf("Camera" to 2))
        val taken = photos.mapIndexed { i, photo -> photo.name to 1_600_000_000_000L + i * 86_400_000L }.toMap()
        for (photo in photos) RuntimeEnvironment.getApplication().contentResolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DATE_TAKEN, taken[photo.name]) },
            "${MediaStore.MediaColumns.DATA} = ?", arrayOf(photo.absolutePath))
        com.elsavo.photosync.Screens.online()
        val main = HostDevice.launch()
        HostDevice.settle(3_000)
        while (HostDevice.answerPermissionPrompt(main, grant = true) != null) HostDevice.settle(2_000)
        val settings = FtpHosts.newAccount(main.get(), port, sftp)
        settings.pause().resume()
        HostDevice.settle(2_000)
        println("account settings: ${texts(settings.get())}")
        // the connection screen that "Add new configuration" opened for a result was answered already: only the
        // question that the switch brings is awaited
        while (org.robolectric.Shadows.shadowOf(settings.get()).nextStartedActivityForResult != null) Unit
        // a tap on the row's switch (the list is scrolled to it first; the row itself only handles a click listener
        // of its own, which a switch row has none of)
        var row = FtpHosts.reveal(settings.get(), "Preserve file dates")!!
        while (row.parent !is androidx.recyclerview.widget.RecyclerView) row = row.parent as View
        row.findViewById<View>(R.id.switchWidget).performClick()
        HostDevice.settle(1_500)
        val question = answerAlert(settings.get(), "OK")
        println("question: ${question.extras}")
        settings.pause().stop().destroy()
        FtpHosts.sendNew(main.get())
        answerForResult(main.get()) { browser -> (browser as FolderBrowserActivity).commandButton!!.performClick() }
        FtpHosts.follow(main.get(), 5_000)
        HostDevice.settle(30_000) { root.walk().count { it.isFile && it.name.startsWith("IMG_") } >= 2 }
        HostDevice.settle(2_000)
        val sent = root.walk().filter { it.isFile }.associate { it.name to it.lastModified() }
        println("on the server: $sent")
        assertEquals(taken.mapValues { it.value / 1000 }, sent.mapValues { it.value / 1000 })
    }
    }
}

/** The same over SFTP (its own class: one app start a JVM). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SftpFileDatesTest {

    @Test
    fun sftpKeepsThePhotosDates() {
        val base = FtpHosts.base("dates-sftp")
        val root = File(base, "root").apply { mkdirs() }
        val server = FtpHosts.startSftp(root, File(base, "hostkey"), File(base, "authorized_keys"))
        try {
            FtpFileDatesTest.sendWithDates(root, server.port, sftp = true)
        } finally {
            server.stop()
        }
    }
}
