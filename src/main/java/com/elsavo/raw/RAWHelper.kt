/*
 * Reads metadata, an embedded thumbnail and 8-bit pixel data from a camera RAW file through native
 * dcraw calls. The constructor asks the native side for a JSON metadata string and copies the
 * known keys into public properties. It sets isSuccess only when that JSON parses and has no
 * "error" key. Pixel reads follow a fixed sequence: open the path, call a native getter, then
 * cleanup. The callers shown run this native work while holding the RAWHelper class lock, so one
 * instance's open and cleanup cannot interleave with another's.
 */
package com.elsavo.raw

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.administration.TemporaryDataManager
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class RAWHelper(private val rawFilePath: String) {

    companion object {
        private val TAG = RAWHelper::class.java.simpleName

        init {
            System.loadLibrary("dcraw")
        }

        external fun getRAWInfo(): String
        private val rAWInfo: String? = null
    }

    private var camRgb: FloatArray? = null
    private var pixels8: IntArray? = null

    private var json: String? = null
    var recordingDate: Date = Date()
    var cameraModel: String = ""
    var owner: String = ""
    var isSuccess: Boolean = false

    var iso: Int = 0
    var shutter: Double = 0.0
    var aperture: Double = 0.0
    var aspectRatio: Double = 0.0
    var focalLength: Double = 0.0
    var isIccProfile: Boolean = false
    var imageCount: Int = 0
    var rawWidth: Int = 0
    var rawHeight: Int = 0
    var thumbWidth: Int = 0
    var orientation: Int = 0
    var thumbHeight: Int = 0

    init {
        // The lock is needed because the companion's getRAWInfo() takes no path and reports on
        // whichever file open last loaded, so another instance's open in between would change the
        // result.
        synchronized(RAWHelper::class.java) {
            json = getRAWInfo(this.rawFilePath)
        }
        if (json != null) {
            try {
                val o = JSONObject(json!!)
                // If an "error" key is present, or a key is missing, the affected properties keep
                // their defaults: the current time for recordingDate, empty strings, zeros and
                // false.
                if (!o.has("error")) {
                    isSuccess = true
                    if (o.has("Camera")) {
                        cameraModel = o.getString("Camera")
                    }
                    if (o.has("Timestamp")) {
                        val timestampString = o.getString("Timestamp")
                        recordingDate = parseRecordingDate(timestampString)
                    }
                    if (o.has("Owner")) {
                        owner = o.getString("Owner")
                    }
                    if (o.has("ISO speed")) {
                        iso = o.getInt("ISO speed")
                    }
                    if (o.has("Shutter")) {
                        shutter = o.getDouble("Shutter")
                    }
                    if (o.has("Aperture")) {
                        aperture = o.getDouble("Aperture")
                    }
                    if (o.has("Pixel aspect ratio")) {
                        aspectRatio = o.getDouble("Pixel aspect ratio")
                    }
                    if (o.has("Focal length")) {
                        focalLength = o.getDouble("Focal length")
                    }
                    if (o.has("Embedded ICC profile")) {
                        val isIcc: String = o.getString("Embedded ICC profile")
                        // Any value other than exactly "no" counts as a profile being present.
                        isIccProfile = (isIcc != "no")
                    }
                    if (o.has("Number of RAW images")) {
                        imageCount = o.getInt("Number of RAW images")
                    }
                    if (o.has("RAW width")) {
                        rawWidth = o.getInt("RAW width")
                    }
                    if (o.has("RAW height")) {
                        rawHeight = o.getInt("RAW height")
                    }
                    if (o.has("Thumb width")) {
                        thumbWidth = o.getInt("Thumb width")
                    }
                    if (o.has("Orientation")) {
                        orientation = o.getInt("Orientation")
                    }
                    if (o.has("Thumb height")) {
                        thumbHeight = o.getInt("Thumb height")
                    }
                }
            } catch (e: JSONException) {
                // A field of the wrong type can throw after earlier properties were already
                // assigned, so those values remain even though the helper reports failure.
                isSuccess = false
                val log = "${PhotoSyncApp.logInfo}RAWHelper: Wrong JSON format"
                Logger.getLogger(TAG).error("$log ${e.message}")
            }
        }
    }

    @Synchronized
    fun extractThumbnail(): File? {
        val thumbnail = TemporaryDataManager.getTemporaryFile(".jpg")
        return extractThumbnail(thumbnail)
    }

    @Synchronized
    fun extractThumbnail(tempPath: File?): File? {
        // When metadata failed this returns null without native work; otherwise a null tempPath
        // throws on the next line.
        if (!isSuccess) return null
        synchronized(RAWHelper::class.java) {
            if (extractRAWThumbnail(this.rawFilePath, tempPath!!.getAbsolutePath()) != 1) {
                return null
            }
        }
        return tempPath
    }

    protected fun parseRecordingDate(dateString: String): Date {
        // An unparseable string leaves parsedDate at the time of the call rather than failing the
        // constructor.
        val formatter: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        var parsedDate = Date()
        try {
            parsedDate = formatter.parse(dateString) as Date
        } catch (_: ParseException) {}
        return parsedDate
    }

    override fun toString(): String {
        // Returns an empty string when no metadata was returned for the file.
        return json ?: ""
    }

    /**
     * Each read of this property reopens and decodes the file again, so callers should keep the
     * result rather than read it repeatedly.
     */
    val bitmap8: IntArray?
        get() {
            var retval: IntArray? = null
            synchronized(RAWHelper::class.java) {
                // Only a return of 0 from open counts as success, and cleanup runs whether or not
                // open succeeded.
                if (open(this.rawFilePath) == 0) {
                    retval = getPixels8()
                }
                cleanup()
            }
            return retval
        }

    fun getBitmap8WithMaxSize(maxsize: Int): IntArray? {
        var retval: IntArray? = null
        synchronized(RAWHelper::class.java) {
            if (open(this.rawFilePath) == 0) {
                // maxsize goes to the native side unchanged; how it limits the output is decided
                // there.
                retval = getPixels8WithMaxSize(maxsize)
            }
            cleanup()
        }
        return retval
    }

    /**
     * Takes no lock itself, so callers other than the constructor must serialize it with the class
     * lock.
     */
    fun getRAWInfo(filepath: String): String? {
        var retval: String? = null
        if (open(filepath) == 0) {
            retval = RAWHelper.getRAWInfo()
        }
        cleanup()
        return retval
    }

    // Returns 1 when the thumbnail was written to outputpath, 0 otherwise.
    fun extractRAWThumbnail(filepath: String, outputpath: String?): Int {
        if (outputpath != null) {
            // The thumbnail bytes are read by path, without the open and cleanup pair used
            // elsewhere.
            val thumbData = getThumbnail(filepath)
            if (thumbData != null) {
                try {
                    val thumbFile = File(outputpath)
                    // writeBytes replaces any existing content at outputpath.
                    thumbFile.writeBytes(thumbData)
                    return 1
                } catch (e: IOException) {
                    Logger.getLogger(TAG).error("${PhotoSyncApp.logInfo}Error writing RAW thumbnail to file")
                    return 0
                }
            }
        }
        // This path covers both a null outputpath and the case where no thumbnail bytes came back.
        return 0
    }

    private external fun open(file: String): Int
    private external fun getThumbnailFile(inFile: String, outFile: String)
    private external fun getThumbnail(file: String): ByteArray?
    external fun getCamRgb(): FloatArray?
    external fun getPixels8(): IntArray?
    external fun getPixels8WithMaxSize(maxsize: Int): IntArray?
    private external fun cleanup()
}
