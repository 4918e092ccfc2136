/*
 * Reads GPS latitude and longitude from an ExifInterface into signed decimal degrees when the
 * object is built. The init block needs all four GPS tags; otherwise isValid stays false and both
 * coordinates stay null. convertToDegree parses the rational text format. getLatitudeE6 and
 * getLongitudeE6 dereference with !!, so they are only usable when isValid is true.
 */
package com.elsavo.photosync

import androidx.exifinterface.media.ExifInterface

class ExifGeoConverter(exif: ExifInterface) {

    var isValid = false
    var latitude: Double? = null
    var longitude: Double? = null

    /**
     * Takes up to three comma-separated rationals. Missing parts become 0/1 and unparsable parts
     * become 0, while a zero denominator yields Infinity or NaN instead of throwing. Example:
     * "51/1,30/1,3600/100" gives 51 + 30/60 + 36/3600 = 51.51.
     */
    private fun convertToDegree(stringDMS: String): Double {
        val DMS = stringDMS.split(Regex(","), 3)

        val stringD = if (DMS.size >= 1) DMS[0] else "0/1"
        val d0: Array<String> = stringD.split(Regex("/"), 2).toTypedArray()

        val stringM = if (DMS.size >= 2) DMS[1] else "0/1"
        val m0: Array<String> = stringM.split(Regex("/"), 2).toTypedArray()

        val stringS = if (DMS.size >= 3) DMS[2] else "0/1"
        val s0: Array<String> = stringS.split(Regex("/"), 2).toTypedArray()

        // In some case, the RATIONAL object is 1/1 but in some other
        // it can be 12902304/10000. Need to handle this without
        // generating exception and fall back to 0 for such a part.
        var result = 0.0
        var d1 = 0.0
        var m1 = 0.0
        var s1 = 0.0
        try {
            d1 = d0[0].toDouble().div(d0[1].toDouble())
        } catch (e: Exception) {
        }
        try {
            m1 = m0[0].toDouble().div(m0[1].toDouble())
        } catch (e: Exception) {
        }
        try {
            s1 = s0[0].toDouble().div(s0[1].toDouble())
        } catch (e: Exception) {
        }
        result = d1 + m1 / 60 + s1 / 3600
        return result
    }

    override fun toString() : String {
        return "$latitude, $longitude"
    }

    fun getLatitudeE6(): Int {
        // Scales to millionths and truncates toward zero, e.g. 51.51 becomes 51510000.
        return ((latitude!! * 1000000).toInt())
    }

    fun getLongitudeE6(): Int {
        return ((longitude!! * 1000000).toInt())
    }

    init {
        val LatValue = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)
        val LatRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)
        val LngValue = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)
        val LngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)

        if (LatValue != null && LatRef != null && LngValue != null && LngRef != null) {
            isValid = true
            // Any ref other than "N" for latitude, or "E" for longitude, negates the value.
            latitude = if (LatRef == "N") {
                convertToDegree(
                    LatValue
                )
            } else {
                0 - convertToDegree(
                    LatValue
                )
            }
            longitude = if (LngRef == "E") {
                convertToDegree(
                    LngValue
                )
            } else {
                0 - convertToDegree(
                    LngValue
                )
            }
        }
    }
}
