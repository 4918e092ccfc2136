package com.elsavo.photosync.metadata

import android.os.Environment
import androidx.exifinterface.media.ExifInterface
import com.elsavo.photosync.EXIV2
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.companion.CompanionSteps
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** C2's per-file rules, each seen in the files that reach the computer companion stand-in (stubs/companion). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class TransferRulesTest {
    @After
    fun stop() = CompanionSteps.stop()

    @Test
    fun locationDataOffRemovesGpsAndKeepsTheDates() {
        HostDevice.addPhotos(mapOf("Trip" to 2))
        val (office, main) = RuleSteps.start("gps", 2)
        // Sorted by name so each index, and the date written for it, stays tied to the same file.
        val photos = File(Environment.getExternalStoragePublicDirectory("DCIM"), "Trip").listFiles()!!.sortedBy { it.name }
        photos.forEachIndexed { i, f ->
            ExifInterface(f).apply {
                // A different day per photo, so a date moved between files fails the check below.
                setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:0${i + 1} 10:20:30")
                setLatLong(48.8584, 2.2945)
                saveAttributes()
            }
        }

        // Settings -> Configure -> Computer -> Transfer: the location data switch off
        val settings = RuleSteps.computerSettings()
        WebDavUser.tap(settings, "Transfer")
        WebDavUser.toggle(settings, "Location data (GPS)")

        RuleSteps.sendAll(main, office, 2)

        assertEquals(photos.map { it.name }, office.files())
        photos.forEachIndexed { i, f ->
            val tags = EXIV2().getEXIF(File(office.root, f.name).absolutePath)!!
            // No key of the received copy may be in the GPSInfo group, while the original on the
            // device keeps its latitude: only the sent copy loses it.
            assertTrue(tags.toString(), tags.keys.none { it.startsWith("Exif.GPSInfo.") })
            assertEquals("2024:05:0${i + 1} 10:20:30", tags["Exif.Photo.DateTimeOriginal"])
            assertTrue(EXIV2().getEXIF(f.absolutePath)!!.containsKey("Exif.GPSInfo.GPSLatitude"))
        }
    }
}
