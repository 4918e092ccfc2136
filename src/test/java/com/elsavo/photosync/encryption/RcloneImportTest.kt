package com.elsavo.photosync.encryption

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.encryption.EncryptionSteps.sendNew
import com.elsavo.photosync.encryption.EncryptionSteps.sent
import com.elsavo.photosync.encryption.EncryptionSteps.tool
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerAlert
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * J3 an rclone.conf made with Debian's rclone (`rclone obscure` passwords) imported into an FTP configuration's
 * client-side encryption (Apache MINA FtpServer, [FtpHosts]); two photos sent, and rclone with that same conf
 * decrypts them. A conf without a crypt remote first: the app's message.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RcloneImportTest {

    /** The system file picker of the app's chooser answered with [file]. */
    private fun pick(screen: Activity, file: File) {
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        HostDevice.settle(1_000)
    }

    @Test
    fun importedRcloneConfEncryptsSentPhotosForRclone() {
        val server = FtpHosts.startFtp("rclone-import")
        try {
            val noCrypt = File(server.root.parentFile, "plain.conf").apply { writeText("[nas]\ntype = ftp\nhost = 127.0.0.1\n") }
            val conf = File(server.root.parentFile, "rclone.conf")
            conf.writeText("[nas]\ntype = ftp\nhost = 127.0.0.1\n\n[photos]\ntype = crypt\nremote = ${server.root.absolutePath}\n" +
                "filename_encryption = standard\ndirectory_name_encryption = false\n" +
                "password = ${String(tool("rclone", "obscure", "trip-key")).trim()}\n" +
                "password2 = ${String(tool("rclone", "obscure", "trip-salt")).trim()}\n")

            val (main, settings) = EncryptionSteps.encryptionSettings(server, 2, "rclone compatible")
            val screen = settings.get()

            // a conf without a crypt remote: the app's message
            tap(screen, "Import existing encryption configuration")
            pick(screen, noCrypt)
            assertEquals(screen.getString(R.string.error_empty_settings), answerAlert(screen, "Cancel").getStringExtra("tmessage"))

            // the conf with the crypt remote: its remotes are listed, "photos" is picked
            tap(screen, "Import existing encryption configuration")
            pick(screen, conf)
            answerForResult(screen) { list ->
                println("remotes: ${texts(list)}")
                tap(list, "photos")
            }
            // the settings screen was covered by the remote list: paused, then resumed as on a device
            settings.pause().resume()
            FtpHosts.waitForText(screen, screen.getString(R.string.imported_from_config_file))
            println("imported: ${texts(screen)}")
            tap(screen, "Save")
            tap(screen, "Done")
            settings.pause().stop().destroy()

            sendNew(main, server, 2)
            println("on the server: ${sent(server)}")
            assertEquals(2, sent(server).size)
            EncryptionSteps.assertRcloneHasCameraPhotos(conf, "photos")
        } finally {
            server.stop()
        }
    }
}
