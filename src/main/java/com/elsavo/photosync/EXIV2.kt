/*
 * Binds Kotlin to native code for reading, copying and writing image metadata, with one external
 * function per tag value type. The three native libraries load when the companion object is first
 * used. A load failure is only logged, so any later external call fails with an
 * UnsatisfiedLinkError instead. setGPSInfo, setDateAndTime and setCopyright turn an Android
 * Location, a Date or a string into EXIF text and rational values and write them through the
 * modify calls.
 */
package com.elsavo.photosync

import android.location.Location
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToLong
import org.apache.log4j.Logger

class EXIV2 {

    companion object {
        /**
         * All three loads share one try, so a failure stops the libraries after it from loading.
         */
        init {
            try {
                System.loadLibrary("expat")
                System.loadLibrary("exiv2")
                System.loadLibrary("photosync_exiv2")
            } catch (err: UnsatisfiedLinkError) {
                Log.e("LibEXIV2", "Cannot load library" + PhotoSyncApp.getErrorMessage(err, ": "))
                Logger.getLogger("LibEXIV2").error(PhotoSyncApp.logInfo + "Cannot load library" + PhotoSyncApp.getErrorMessage(err, ": "))
            }
        }
    }

    external fun getEXIF(source: String?): HashMap<String, String>?
    external fun getMetadata(source: String?): HashMap<String, String>?
    external fun copyEXIF(source: String?, dest: String?, width: Int, height: Int, orientation: Int): Int
    external fun copyMetadata(source: String?, dest: String?, width: Int, height: Int, removeGPS: Boolean, orientation: Int, removeICCProfile: Boolean): Int
    external fun initFile(source: String?): Boolean
    external fun updateFile(source: String?): Boolean

    //modify unsigned integer tag
    external fun modifyUShortTag(tag: String, value: Int)
    external fun modifyUByteTag(tag: String, value: Byte)
    external fun modifyULongTag(tag: String, value: Int)
    external fun modifyULongLongTag(tag: String, value: Long)
    external fun modifyURationalTag(tag: String, value1: Int, value2: Int)
    external fun modifyURationalArrayTag(tag: String, values: IntArray)

    //modify signed integer tag
    external fun modifySignedShortTag(tag: String, value: Int)
    external fun modifySignedByteTag(tag: String, value: Byte)
    external fun modifySignedLongTag(tag: String, value: Int)
    external fun modifySignedLongLongTag(tag: String, value: Long)
    external fun modifySignedRationalTag(tag: String, value1: Int, value2: Int)

    //modify ASCII string/iptc tag
    external fun modifyBooleanTag(tag: String, value: Boolean)
    external fun modifyStringTag(tag: String, value: String)
    external fun modifyASCIITag(tag: String, value: String)  //tags with type string

    //modify tiff tag
    external fun modifytiffFloatTag(tag: String, value: Float)
    external fun modifytiffDoubleTag(tag: String, value: Double)
    external fun modifytiffIFD8Tag(tag: String, value: Long)
    external fun modifytiffIFDTag(tag: String, value: Int)

    /**
     * Splits a non-negative decimal degree into three rationals for a GPS tag: degrees/1, whole
     * minutes/1 and seconds/10000000. For 48.8584: deg is 48, min is 0.8584*60 = 51.504 and is
     * truncated to 51, and sec is (0.8584 - 0.85)*3600 = 30.24 s. The result is
     * [48,1,51,1,302400000,10000000].
     */
    private fun convertDecimalDegree(decimalDegree: Double): IntArray {
        val intDegree = IntArray(6)
        val deg = decimalDegree.toLong()
        val min = (decimalDegree - deg) * 60
        // Subtracting the whole minutes leaves only the seconds fraction. Seconds stay below 60,
        // so the value scaled by 10^7 stays under 6*10^8 and fits in an Int.
        val sec = ((decimalDegree - deg - min.toLong() / 60.0) * 3600 * 10000000).roundToLong()

        intDegree[0] = deg.toInt()
        intDegree[1] = 1
        intDegree[2] = min.toLong().toInt()
        intDegree[3] = 1
        intDegree[4] = sec.toInt()
        intDegree[5] = 10000000
        return intDegree
    }

    fun setGPSInfo(location: Location) {
        // Out-of-range or NaN coordinates write nothing at all, including altitude, speed and
        // time.
        if (location.latitude < -90.0 || location.latitude > 90.0 || location.latitude.isNaN() ||
            location.longitude < -180.0 || location.longitude > 180.0 || location.longitude.isNaN()) {
            return
        }

        location.provider?.let {
            modifyASCIITag("Exif.GPSInfo.GPSProcessingMethod", it)
        }
        // The sign goes into the Ref tag and the magnitude into the rational tag.
        modifyASCIITag("Exif.GPSInfo.GPSLatitudeRef", if (location.latitude >= 0) "N" else "S")
        modifyURationalArrayTag("Exif.GPSInfo.GPSLatitude", convertDecimalDegree(abs(location.latitude)))
        modifyASCIITag("Exif.GPSInfo.GPSLongitudeRef", if (location.longitude >= 0) "E" else "W")
        modifyURationalArrayTag("Exif.GPSInfo.GPSLongitude", convertDecimalDegree(abs(location.longitude)))

        // Altitude is stored as |alt|*10000 over 10000, with ref 0 above sea level and 1 below.
        // For example, -12.3 m is written as 123000/10000 with ref 1.
        modifyURationalTag("Exif.GPSInfo.GPSAltitude", (abs(location.altitude) * 10000).toInt(), 10000)
        modifyUByteTag("Exif.GPSInfo.GPSAltitudeRef", if (location.altitude >= 0) 0 else 1)
        modifyASCIITag("Exif.GPSInfo.GPSSpeedRef", "K")
        // speed is in metres per second, and *3600/1000 converts it to km/h to match the "K" ref.
        // For example, 10 m/s becomes 36 km/h, written as 360000/10000.
        modifyURationalTag("Exif.GPSInfo.GPSSpeed", (location.speed * TimeUnit.HOURS.toSeconds(1) / 1000 * 10_000).toInt(), 10_000)

        // The GPS stamp is formatted in UTC, and splitting on whitespace separates the date part
        // from the time part.
        val gpsTimeFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
        gpsTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
        val gpsTime = gpsTimeFormat.format(Date(location.time))
        val gpsTimeParts = gpsTime.split(Regex("\\s+"))
        modifyASCIITag("Exif.GPSInfo.GPSDateStamp", gpsTimeParts[0])
        modifyASCIITag("Exif.GPSInfo.GPSTimeStamp", gpsTimeParts[1])
    }

    fun setDateAndTime(date: Date) {
        // The formatter uses the device's default time zone, unlike the UTC GPS stamps. The same
        // string is written to all three date tags.
        val dateTimeString = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(date)
        modifyASCIITag("Exif.Photo.DateTimeOriginal", dateTimeString)
        modifyASCIITag("Exif.Photo.DateTimeDigitized", dateTimeString)
        modifyASCIITag("Exif.Image.DateTime", dateTimeString)

        // Writes the milliseconds zero-padded to three digits, e.g. a time ending in ...123 ms
        // gives "123" and one ending in ...7 gives "007". mod keeps the value non-negative for
        // negative times.
        modifyASCIITag("Exif.Photo.SubSecTimeOriginal", String.format(Locale.getDefault(), "%03d", date.time.mod(1000L)))
        modifyASCIITag("Exif.Photo.SubSecTimeDigitized", String.format(Locale.getDefault(), "%03d", date.time.mod(1000L)))
        modifyASCIITag("Exif.Photo.SubSecTime", String.format(Locale.getDefault(), "%03d", date.time.mod(1000L)))
    }

    fun setCopyright(copyright: String) {
        // The same text is written as both an EXIF tag and an IPTC tag.
        modifyASCIITag("Exif.Image.Copyright", copyright)
        modifyStringTag("Iptc.Application2.Copyright", copyright)
    }
}
