/*
 * Wraps one S3 listing entry, which is a bucket, a common prefix or an object, as a RemoteFile.
 * Each constructor keeps its source and records a kind in filetype. The name, path, size, date and
 * directory getters then derive their values from whichever source is set. Byte reads, stream URLs
 * and headers go through S3RESTClient, built from the app's service configuration.
 */
package com.elsavo.photosync.services.s3

import android.net.Uri
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.lastPathComponent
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
import java.util.TimeZone

class S3File : RemoteFile {

    companion object {
        val FILETYPE_BUCKET = 0
        val FILETYPE_FILE = 1
        val FILETYPE_FOLDER = 2
    }


    /**
     * Starts at -1 and stays there when the object constructor sees a null key.
     */
    private var filetype: Int? = -1
    /**
     * Each constructor sets exactly one of bucket, folder and file.
     */
    private var bucket: Bucket? = null
    private var path: String? = null
    private var folder: CommonPrefixes? = null
    private var file: Contents? = null

    /**
     * Mirrors filesize, so folders and buckets report 0.
     */
    override var length: Long = 0
        get() = filesize

    override var creationDate: Date = Date()
        get() {
            // Directories report the current time. Objects use lastModified and buckets use
            // creationDate, both parsed by toCalendar. A missing or unparsable string also gives
            // the current time.
            if (isDirectory) return Date()
            if (file != null) {
                try {
                    if (file!!.lastModified != null) {
                        return this.toCalendar(file!!.lastModified!!).time ?: return Date()
                    }
                } catch (_: ParseException) {
                    return Date()
                }
            } else if (bucket != null) {
                try {
                    if (bucket!!.creationDate != null) {
                        return this.toCalendar(bucket!!.creationDate!!).time ?: return Date()
                    }
                } catch (_: ParseException) {
                    return Date()
                }
            }
            return Date()
        }

    override var fullpath: String = ""
        get() {
            // Objects join path with the derived filename. Folders join path with the last
            // component of their prefix. Buckets become "/" plus the bucket name.
            if (file != null) {
                val prefixPath = if (path != null) {
                    path!!.stringByAddingPathComponent(filename)
                } else {
                    "/".stringByAddingPathComponent(filename)
                }
                return prefixPath
            } else if (folder != null) {
                val prefixPath = if (path != null) {
                    path!!.stringByAddingPathComponent(folder!!.prefix?.lastPathComponent())
                } else {
                    "/".stringByAddingPathComponent(folder!!.prefix)
                }
                return prefixPath
            } else if (bucket != null) {
                return "/".stringByAddingPathComponent(bucket!!.name)
            }
            return ""
        }

    override var filename: String = ""
        get() {
            // A non-empty assigned name overrides the derived one.
            if (field.isNotEmpty()) return field
            if (folder != null) {
                return folder!!.prefix?.lastPathComponent() ?: return ""
            } else if (file != null) {
                var flname = file!!.key
                flname?.let {
                    // Keys without "/" are returned unchanged. Otherwise the last path component
                    // is taken. If it still ends with "/" and the object's size is 0 (a missing
                    // size counts as 0), that slash is dropped.
                    if (it.contains("/")) {
                        flname = flname!!.lastPathComponent()
                        val endwithSlash = flname!!.endsWith("/")
                        var filesize: Long = 0
                        file?.let {
                            if (file!!.size != null) filesize = file!!.size!!.toLong()
                        }
                        if (endwithSlash and (filesize == 0L)) {
                            flname = flname!!.substring(0, flname!!.length - 1)
                        }
                    }
                    return flname ?: return ""
                } ?: return ""
            } else if (bucket != null) {
                return bucket!!.name ?: return ""
            }
            return ""
        }

    constructor(bucket: Bucket, path: String) {
        this.bucket = bucket
        this.path = path
        filetype = FILETYPE_BUCKET
        // isNew is looked up last, after the fields that this object's getters read are assigned.
        isNew = AppPreferences.isNew(this)
    }

    constructor(folder: CommonPrefixes, path: String) {
        this.folder = folder
        this.path = path
        filetype = FILETYPE_FOLDER
        isNew = AppPreferences.isNew(this)
    }

    constructor(file: Contents, path: String) {
        this.file = file
        this.path = path
        this.file!!.key?.let {
            // A zero-size key ending in "/" is a folder marker. For example, key "trips/" with
            // size 0 becomes FILETYPE_FOLDER, while "trips/" with size 12 stays a file. filesize
            // reads this.file, which is why that field is assigned first.
            if ((filesize == 0L) and this.file!!.key!!.endsWith("/")) {
                filetype = FILETYPE_FOLDER
            } else {
                filetype = FILETYPE_FILE
            }
        }
        isNew = AppPreferences.isNew(this)
    }

    // Folders and buckets count as directories; the stored flag is only kept for the setter
    override var isDirectory: Boolean = super.isDirectory
        get() {
            // A filetype of -1 matches neither kind, so such an entry is not a directory.
            val folderFlag = if (filetype != null && this.filetype!! == FILETYPE_FOLDER) 1 else 0
            val bucketFlag = if (filetype != null && this.filetype!! == FILETYPE_BUCKET) 1 else 0
            return folderFlag or bucketFlag != 0
        }
        set(value) {
            field = value
        }

    override fun getUniqueIdentifier(): String {
        // Objects are identified by their ETag; buckets and folders take PhotoSyncPrefs.getUUID()
        // instead.
        file?.let {
            return file!!.eTag!!
        }
        return PhotoSyncPrefs.getUUID().toString()
    }

    val filesize: Long
        get() {
            // Only objects carry a size; folders, buckets and objects without a size report 0.
            if (folder != null) return 0
            if (file != null) {
                return if (file!!.size != null) {
                    file!!.size!!.toLong()
                } else {
                    0
                }
            }
            return 0
        }

    @Suppress("SimpleDateFormat")
    private fun toCalendar(dateString: String): Calendar {
        val cal = GregorianCalendar.getInstance()
        // Expects the pattern yyyy-MM-dd'T'HH:mm:ss.SSS followed by a literal Z, read as UTC.
        // Building a formatter per call avoids sharing a SimpleDateFormat, which is not
        // thread-safe. A mismatch throws ParseException, which creationDate catches.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        format.timeZone = TimeZone.getTimeZone("UTC")
        cal.time = format.parse(dateString) as Date
        return cal
    }

    override val requiresSerialExecution: Boolean
        get() = false

    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        // A new S3RESTClient is built from the first configuration that is set, checked in the
        // order active, settings, then cross-target. When none is set, 0 bytes are reported as
        // read.
        PhotoSyncApp.activeServiceConfiguration?.let { serviceConfiguration ->
            return S3RESTClient(serviceConfiguration).readChunk(this, b, position, off, len)
        }
        PhotoSyncApp.settingsServiceConfiguration?.let { serviceConfiguration ->
            return S3RESTClient(serviceConfiguration).readChunk(this, b, position, off, len)
        }
        PhotoSyncApp.crossTargetServiceConfiguration?.let { serviceConfiguration ->
            return S3RESTClient(serviceConfiguration).readChunk(this, b, position, off, len)
        }
        return 0
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        // Unlike the read paths, thumbnails use the configuration from getServiceConfiguration()
        // through getInstance.
        val client: S3RESTClient = S3RESTClient.getInstance(getServiceConfiguration())
        return client.asThumbnailInputStream(this, size)
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        // Directories report success at once without contacting S3.
        if (isDirectory) return true
        val client: S3RESTClient = S3RESTClient.getInstance(getServiceConfiguration())
        return createAllThumbnails(task, client)
    }

    /**
     * As in readChunk, the first non-null configuration wins: active, then settings, then
     * cross-target. At least one must be set.
     */
    override fun getStreamUri(): Uri? {
        var client: S3RESTClient? = null
        PhotoSyncApp.activeServiceConfiguration?.let { serviceConfiguration ->
            client = S3RESTClient(serviceConfiguration)
        }
        PhotoSyncApp.settingsServiceConfiguration?.let { serviceConfiguration ->
            if (client == null) client = S3RESTClient(serviceConfiguration)
        }
        PhotoSyncApp.crossTargetServiceConfiguration?.let { serviceConfiguration ->
            if (client == null) client = S3RESTClient(serviceConfiguration)
        }
        // The client gives the download URL as a string, which is parsed into a Uri.
        return Uri.parse(client!!.downloadUrlForRemoteFile(this))
    }

    /**
     * Same precedence as getStreamUri: the first non-null configuration wins, and one must be set.
     */
    override fun additionalVideoStreamHeaders(): Map<String, String> {
        var client: S3RESTClient? = null
        PhotoSyncApp.activeServiceConfiguration?.let { serviceConfiguration ->
            client = S3RESTClient(serviceConfiguration)
        }
        PhotoSyncApp.settingsServiceConfiguration?.let { serviceConfiguration ->
            if (client == null) client = S3RESTClient(serviceConfiguration)
        }
        PhotoSyncApp.crossTargetServiceConfiguration?.let { serviceConfiguration ->
            if (client == null) client = S3RESTClient(serviceConfiguration)
        }
        // Returns the headers the chosen client gives for downloading this file.
        return client!!.downloadHeadersForRemoteFile(this)
    }

}
