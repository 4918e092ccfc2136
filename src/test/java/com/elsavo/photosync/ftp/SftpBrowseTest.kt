package com.elsavo.photosync.ftp

import android.app.Activity
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts.PASSWORD
import com.elsavo.photosync.ftp.FtpHosts.USER
import com.elsavo.photosync.ftp.FtpHosts.answerAlert
import com.elsavo.photosync.ftp.FtpHosts.remotePhotos
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/** C9 over SFTP: the server's folders and photos in the remote browser, against Apache MINA SSHD. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SftpBrowseTest {

    /** A new SFTP configuration (password login, the server's key accepted), then Receive > FTP: the remote browser. */
    private fun browse(main: Activity, server: FtpHosts.Sftp): Activity {
        lateinit var settings: ActivityController<out Activity>
        val connection = FtpHosts.newFtpConfiguration(main) { settings = it }
        tap(connection, "Protocol")
        tap(connection, "SFTP")
        tap(connection, "Navigate up")
        type(connection, "Server", "127.0.0.1")
        type(connection, "Port", server.port.toString())
        type(connection, "Login", USER)
        type(connection, "Password", PASSWORD)
        tap(connection, "Connect")
        answerAlert(connection, "Yes")
        HostDevice.settle(10_000) { connection.isFinishing }
        settings.pause().stop().destroy()
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "Receive")
        com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "FTP")
        return FtpHosts.follow(main, 10_000)!!.get()
    }

    @Test
    fun browseTheServersFoldersAndPhotos() {
        val base = FtpHosts.base("sftp-c9")
        val root = File(base, "root").apply { mkdirs() }
        remotePhotos(File(root, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg")
        File(root, "Empty").mkdirs()
        val server = FtpHosts.startSftp(root, File(base, "hostkey"), File(base, "authorized_keys"))
        try {
            com.elsavo.photosync.Screens.online()
            val browser = browse(FtpHosts.start().get(), server)
            FtpHosts.waitForText(browser, "Trip")
            println("remote root: ${texts(browser)}")
            assertTrue(texts(browser).toString(), texts(browser).containsAll(listOf("Trip", "Empty")))
            FtpHosts.openRemoteFolder(browser, "Trip", 2)
            println("remote Trip: ${texts(browser)} ${FtpHosts.remoteListed(browser)}")
            assertTrue(texts(browser).toString(), texts(browser).contains("2 items · 0 selected · 2 new"))
            assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg"), FtpHosts.remoteListed(browser))
        } finally {
            server.stop()
        }
    }
}
