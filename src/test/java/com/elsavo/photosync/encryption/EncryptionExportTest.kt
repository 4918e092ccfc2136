package com.elsavo.photosync.encryption

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.encryption.EncryptionSteps.sendNew
import com.elsavo.photosync.encryption.EncryptionSteps.sent
import com.elsavo.photosync.encryption.EncryptionSteps.tool
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.PASSWORD
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * J1 export: the rclone crypt configuration of an FTP target (Apache MINA FtpServer, [FtpHosts]) downloaded from the
 * Success screen of its setup as rclone.conf and as text, through the share intent and the app's settings provider
 * (content://com.elsavo.photosync.settingsprovider/...). Debian's rclone with the exported conf decrypts the two photos
 * that the app then sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EncryptionExportTest {

    /** Download configuration > [item]: the file that the share intent the app starts offers, read through the app's ContentResolver. */
    private fun export(screen: Activity, item: String): String {
        screen.findViewById<View>(R.id.download_button).performClick()
        HostDevice.settle(500)
        MainScreenSteps.tapMenu(item)
        var chooser: Intent? = null
        HostDevice.settle(30_000) { chooser = shadowOf(screen).nextStartedActivity; chooser != null }
        assertNotNull("a share intent", chooser)
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.elsavo.photosync.settingsprovider", uri.authority)
        return screen.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }
    }

    @Test
    fun exportedRcloneConfDecryptsSentPhotos() {
        val server = FtpHosts.startFtp("rclone-export")
        try {
            val (main, settings) = EncryptionSteps.encryptionSettings(server, 2, "rclone compatible")
            val screen = settings.get()
            tap(screen, "Create new encryption configuration")
            type(screen, "Password", "export-key")
            type(screen, "Repeat", "export-key")
            // directory names off: the switch of its row
            val folders = generateSequence(FtpHosts.reveal(screen, "Encrypt directory names")) { it.parent as? View }
                .firstNotNullOf { it.findViewById<CompoundButton>(R.id.switchWidget) }
            if (folders.isChecked) folders.performClick()
            HostDevice.settle(500)
            tap(screen, "Save")
            println("after save: ${texts(screen)}")
            val conf = export(screen, "Download as rclone.conf")
            println("exported rclone.conf:\n$conf")
            val txt = export(screen, "Download as text file")
            println("exported text:\n$txt")
            assertTrue(txt, txt.contains("Password: export-key\n") && txt.contains("Encrypt Directory Names: No\n"))
            tap(screen, "Done")
            settings.pause().stop().destroy()

            sendNew(main, server, 2)
            println("on the server: ${sent(server)}")
            assertEquals(2, sent(server).size)

            // the FTP remote carries the account's password (rclone-obscured); the crypt remote over it is read here
            // over the server's folder through a local path in place of the FTP remote
            val pass = Regex("(?m)^pass = (\\S+)$").find(conf)!!.groupValues[1]
            assertEquals(PASSWORD, String(tool("rclone", "reveal", "--", pass)).trim())
            val crypt = Regex("\\[(\\S+_crypt)]").find(conf)!!.groupValues[1]
            val file = File(server.root.parentFile, "exported-rclone.conf")
            file.writeText(conf.replace(Regex("(?m)^remote = [^:\n]+:/*"), "remote = ${server.root.absolutePath}/"))
            EncryptionSteps.assertRcloneHasCameraPhotos(file, crypt)
        } finally {
            server.stop()
        }
    }
}
