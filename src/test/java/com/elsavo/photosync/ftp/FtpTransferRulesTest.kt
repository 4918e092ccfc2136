package com.elsavo.photosync.ftp

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.encryption.EncryptionSteps
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.tapIconInRow
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.metadata.RuleSteps
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.text.SimpleDateFormat

/**
 * I3 on the FTP target (Apache MINA FtpServer, [FtpHosts]): a custom file name and a custom subfolder, each built in
 * the variable picker (Add custom format > the value's add button), seen in the paths of the photos sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpTransferRulesTest {

    /** A JPEG in DCIM/[album] taken at [taken] ("yyyy:MM:dd HH:mm:ss"), as a camera stores it and the provider lists it. */
    private fun photo(album: String, name: String, taken: String) {
        val file = File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album).apply { mkdirs() }, name)
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken); saveAttributes() }
        file.setLastModified(SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(taken)!!.time)
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.absolutePath) })
    }

    /** The value's add button, then [tab] (where given) and [variable] in the picker. */
    private fun pick(settings: Activity, variable: String, tab: String? = null) {
        tapIconInRow(settings, "Value")
        tab?.let { tap(settings, it) }
        tap(settings, variable)
    }

    @Test
    fun customFileNameAndSubfolderFromThePickedVariablesNameTheSentPhotos() {
        val server = FtpHosts.startFtp("i3-rules")
        try {
            photo("Trip", "IMG_0001.jpg", "2024:05:01 10:20:30")
            photo("Trip", "IMG_0002.jpg", "2023:11:17 12:05:09")
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start(emptyMap()).get()
            val controller = EncryptionSteps.ftpSettings(main, server)
            val settings = controller.get()

            // File names > Add custom format: year, month, day, "_", original name
            tap(settings, "File names")
            tap(settings, "Add custom format")
            type(settings, "Title", "Date and name")
            pick(settings, "Year (4 digits)")
            pick(settings, "Month (01-12)")
            pick(settings, "Day (01-31)")
            pick(settings, "Underscore (_)", "Separators")
            pick(settings, "Original file name", "Special")
            println("file name format: ${texts(settings)}")
            RuleSteps.up(settings)
            tap(settings, "Date and name")
            RuleSteps.back(settings)

            // Create subdirectories > Add custom format: year, "/", album
            tap(settings, "Create subdirectories")
            tap(settings, "Add custom format")
            type(settings, "Title", "Year and album")
            pick(settings, "Year (4 digits)")
            pick(settings, "Folder (/)", "Separators")
            pick(settings, "Current album", "Special")
            println("subfolder format: ${texts(settings)}")
            RuleSteps.up(settings)
            tap(settings, "Year and album")
            RuleSteps.back(settings)
            controller.pause().stop().destroy()

            FtpHosts.selectTopFolder(main, FtpHosts.sendNew(main))
            HostDevice.settle(30_000) { EncryptionSteps.sent(server).count { !it.name.startsWith(".") } >= 2 }
            val sent = EncryptionSteps.sent(server).map { it.relativeTo(server.root).path }.sorted()
            assertEquals(listOf("2023/Trip/20231117_IMG_0002.jpg", "2024/Trip/20240501_IMG_0001.jpg"), sent)
        } finally {
            server.stop()
        }
    }
}
