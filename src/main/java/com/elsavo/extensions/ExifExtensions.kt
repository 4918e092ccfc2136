/*
 * Reads EXIF metadata from files, streams and media items: whether GPS data is present, the
 * rotation in degrees, and the original capture date. Each date variant reads
 * TAG_DATETIME_ORIGINAL and parses it with the same colon-separated pattern. Parse failures and
 * out-of-memory errors give null for dates; for rotation, failures give 0.
 */
package com.elsavo.extensions

import androidx.exifinterface.media.ExifInterface
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.MetadataExtractor
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

fun MediaFile.hasGPSData(): Boolean {
    // A null stream gives false, and use closes the stream once the GPS check returns.
    asInputStream?.use {
        val metadata: MetadataExtractor = MetadataExtractor(it)
        return metadata.getHasGPSDirectory()
    }

    return false
}

fun File.exifOrientation(): Int {
    try {
        val exif = ExifInterface(this)
        // rotationDegrees turns the orientation tag into 0, 90, 180 or 270.
        return exif.rotationDegrees
    } catch (e: OutOfMemoryError) {
        return 0
    } catch (e: IOException) {
        return 0
    }
}

fun File.exifDateTimeOriginal(): Date? {
    try {
        val exif = ExifInterface(this)
        exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)?.let {
            // The pattern matches the colon-separated EXIF date layout, and parsing uses the
            // device's default time zone.
            val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
            return sdf.parse(it)
        }
    } catch (e: OutOfMemoryError) {
    } catch (e: ParseException) {
    }

    // Reached when the tag is absent or unparseable, or reading ran out of memory.
    return null
}

fun InputStream.exifDateTimeOriginal(): Date? {
    try {
        val exif = ExifInterface(this)
        exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)?.let {
            val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
            return sdf.parse(it)
        }
    } catch (e: OutOfMemoryError) {
    } catch (e: ParseException) {
    }

    return null
}

fun MediaFile.exifDateTimeOriginal(): Date? {
    try {
        // A null stream skips straight to the null result, and use closes the stream before any
        // return.
        asInputStream?.use {
            val exif = ExifInterface(it)
            exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)?.let {
                val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
                return sdf.parse(it)
            }
        }
    } catch (e: OutOfMemoryError) {
    } catch (e: ParseException) {
    }

    return null
}
