/*
 * Wraps a Backblaze B2 bucket or B2 file entry as a RemoteFile, so that it can be listed, streamed
 * and thumbnailed like any other remote media. Each instance is built from either a bucket or a
 * file, together with its parent path. Its getters derive size, date, name and path from whichever
 * of the two is set. The setters only write private backing fields, and of those only _filename is
 * ever read back. Streaming, chunk reads and thumbnails build a BackblazeRESTClient from one of
 * the app-wide service configurations and pass this object to it.
 */
package com.elsavo.photosync.services.backblaze

import android.net.Uri
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.base64Encode
import com.elsavo.extensions.lastPathComponent
import com.elsavo.extensions.removeTrailingSlashes
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class BackblazeFile : RemoteFile {
    private var _length: Long = 0
    /**
     * Both constructors overwrite the initial -1 with one of the FILETYPE constants, and
     * isDirectory and creationDate branch on it.
     */
    private var filetype: Int? = -1
    private var _directory: Boolean = false
    private var _creationDate: Date = Date()
    private var _fullpath: String = ""
    private var _filename: String = ""
    private var bucket: B2Bucket? = null
    private var path: String? = null
    private var file: B2File? = null

    companion object {
        val FILETYPE_BUCKET = 0
        val FILETYPE_FILE = 1
        val FILETYPE_FOLDER = 2
    }

    constructor(bucket: B2Bucket, path: String) {
        this.bucket = bucket
        this.path = path
        filetype = FILETYPE_BUCKET
        // Runs after the fields are assigned, so any getter that AppPreferences.isNew calls on
        // this already sees the bucket and path.
        isNew = AppPreferences.isNew(this)
    }

    constructor(file: B2File, path: String) {
        this.file = file
        this.path = path
        // An action of "folder", compared case-insensitively, marks a folder entry; any other
        // action counts as a file.
        filetype = if (file.action.equals("folder", false)) {
            FILETYPE_FOLDER
        } else {
            FILETYPE_FILE
        }
        isNew = AppPreferences.isNew(this)
    }

    // Buckets are listed like folders
    override var isDirectory: Boolean
        get() {
        return (filetype == FILETYPE_FOLDER) or (filetype == FILETYPE_BUCKET)
    }
        set(directory) {
        this._directory = directory
    }

    /**
     * Tries the B2 fileId first, then base64 of fullpath for files without one, then the bucketId;
     * if none applies, it falls back to PhotoSyncPrefs.getUUID().
     */
    override fun getUniqueIdentifier(): String {
        file?.let {
            return it.fileId ?: fullpath.base64Encode()
        }
        bucket?.bucketId?.let {
            return it
        }
        return PhotoSyncPrefs.getUUID().toString()
    }

    /**
     * Buckets report 0; files report contentLength, or 0 when it is null.
     */
    val filesize: Long get() {
        if (bucket != null) {
            return 0
        }
        file?.contentLength?.let {
            return it.toLong()
        }
        return 0
    }

    override var length: Long
        get() {
        return filesize
    }
        set(length) {
        this._length = length
    }

    override var creationDate: Date
        get() {
        // Folders and buckets report the current time, not a stored date.
        if (isDirectory) {
            return Date()
        }

        var creationDate: Date? = null
        file?.let {
            // The source modification millis in fileInfo take precedence over the upload
            // timestamp.
            if (it.fileInfo?.src_last_modified_millis != null) {
                creationDate = Date(it.fileInfo?.src_last_modified_millis!!.toLong())
            } else if (it.uploadTimestamp != null) {
                creationDate = Date(it.uploadTimestamp!!.toLong())
                // An upload timestamp of 0 is treated as missing. For example, with no fileInfo
                // millis and uploadTimestamp 0, the getter returns the current time instead of the
                // epoch.
                if (creationDate!!.time == 0.toLong()) {
                    return Date()
                }
            }
        }
        if (creationDate == null) {
            creationDate = Date()
        }
        return creationDate!!
    }
        set(creationDate) {
        this._creationDate = creationDate
    }

    @Throws(ParseException::class)
    private fun toCalendar(dateString: String): Calendar {
        val calendar = GregorianCalendar.getInstance()
        // The quoted 'Z' is matched as a literal character and not as a zone, so the text is
        // parsed in the device's default time zone. A string that does not match the pattern
        // throws ParseException.
        calendar.time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(dateString)
        return calendar!!
    }

    override var fullpath: String
        get() {
        var fullpath: String = ""
        file?.let {
            // Files join their parent path with filename, using "/" when path is null; the bucket
            // branch runs second and would win if both were set.
            fullpath = path?.stringByAddingPathComponent(filename) ?: "/".stringByAddingPathComponent(filename)
        }
        bucket?.let {
            fullpath = "/".stringByAddingPathComponent(it.bucketName)
        }
        return fullpath
    }

        set(fullpath) {
        this._fullpath = fullpath
    }

    override var filename: String
        get() {
        // A name stored through the setter overrides the one derived from the file or bucket.
        if (_filename.length > 0) {
            return _filename
        }
        var filename: String = ""
        file?.let {
            // Keeps only the last component of the B2 fileName and strips trailing slashes, so
            // folder entries yield a bare name; a null fileName throws.
            filename = it.fileName!!.lastPathComponent().removeTrailingSlashes()
        }
        bucket?.let {
            filename = it.bucketName!!.removeTrailingSlashes()
        }
        return filename
    }

        set(filename) {
        this._filename = filename
    }

    override fun getStreamUri(): Uri? {
        // Each later non-null check reassigns ac, so the cross-target configuration beats the
        // settings one, which beats the active one. If all three are null, ac!! throws.
        var ac: BackblazeRESTClient? = PhotoSyncApp.activeServiceConfiguration?.let {
            BackblazeRESTClient(it)
        }
        if (PhotoSyncApp.settingsServiceConfiguration != null) {
            ac = BackblazeRESTClient(PhotoSyncApp.settingsServiceConfiguration!!)
        }
        if (PhotoSyncApp.crossTargetServiceConfiguration != null) {
            ac = BackblazeRESTClient(PhotoSyncApp.crossTargetServiceConfiguration!!)
        }
        return Uri.parse(ac!!.downloadUrlForRemoteFile(this))
    }

    override fun additionalVideoStreamHeaders(): Map<String, String> {
        var ac: BackblazeRESTClient? = PhotoSyncApp.activeServiceConfiguration?.let {
            BackblazeRESTClient(it)
        }
        if (PhotoSyncApp.settingsServiceConfiguration != null) {
            ac = BackblazeRESTClient(PhotoSyncApp.settingsServiceConfiguration!!)
        }
        if (PhotoSyncApp.crossTargetServiceConfiguration != null) {
            ac = BackblazeRESTClient(PhotoSyncApp.crossTargetServiceConfiguration!!)
        }
        return ac!!.downloadHeadersForRemoteFile(this)
    }

    override fun readChunk(
        b: ByteArray,
        position: Long,
        off: Int,
        len: Int
    ): Int {
        // Uses the opposite precedence from getStreamUri: active first, then settings, then
        // cross-target. It returns 0 bytes when no configuration is set.
        if (PhotoSyncApp.activeServiceConfiguration != null) {
            val ac = BackblazeRESTClient(PhotoSyncApp.activeServiceConfiguration!!)
            return ac.readChunk(this, b, position, off, len)
        }
        if (PhotoSyncApp.settingsServiceConfiguration != null) {
            val ac = BackblazeRESTClient(PhotoSyncApp.settingsServiceConfiguration!!)
            return ac.readChunk(this, b, position, off, len)
        }
        if (PhotoSyncApp.crossTargetServiceConfiguration != null) {
            val ac = BackblazeRESTClient(PhotoSyncApp.crossTargetServiceConfiguration!!)
            return ac.readChunk(this, b, position, off, len)
        }
        return 0
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        // Uses getServiceConfiguration() and the shared client instance rather than the three
        // app-wide configurations.
        return BackblazeRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        // Directories have nothing to thumbnail, so they report success at once.
        if (isDirectory) {
            return true
        }
        return createAllThumbnails(task, BackblazeRESTClient.getInstance(getServiceConfiguration()))
    }

    override val requiresSerialExecution: Boolean
        get() = false
}
