/*
 * Models one Wasabi listing entry (a bucket, a folder prefix or an object) as a RemoteFile. Each
 * constructor keeps the listing object it was given and sets filetype, and most getters then
 * branch on which listing object is non-null to derive the name, path, size and date on demand.
 * Setters store into backing fields that the getters do not read, except filename, where a
 * non-empty stored value overrides the derived name. Streaming, chunk reads and thumbnails are
 * handed to a WasabiRESTClient chosen from the app's service configurations.
 */
package com.elsavo.photosync.services.wasabi

import android.net.Uri
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.lastPathComponent
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.s3.Bucket
import com.elsavo.photosync.services.s3.CommonPrefixes
import com.elsavo.photosync.services.s3.Contents
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

class WasabiFile : RemoteFile {
    private var _length: Long = 0
    /**
     * Stays -1 when a Contents entry has a null key, so such an entry is neither a folder nor a
     * bucket and isDirectory is false.
     */
    private var filetype: Int? = -1
    private var _isDirectory: Boolean = false
    private var _creationDate = Date()
    private var _fullpath = ""
    private var _filename = ""
    private var bucket: Bucket? = null
    private var path: String? = null
    private var folder: CommonPrefixes? = null
    private var file: Contents? = null

    companion object {
        val FILETYPE_BUCKET = 0
        val FILETYPE_FILE = 1
        val FILETYPE_FOLDER = 2
    }

    constructor(bucket: Bucket, path: String) {
        this.bucket = bucket
        this.path = path
        this.filetype = FILETYPE_BUCKET
        // isNew is computed as the last step, after the source object, path and filetype are set.
        this.isNew = AppPreferences.isNew(this)
    }

    constructor(folder: CommonPrefixes, path: String) {
        this.folder = folder
        this.path = path
        this.filetype = FILETYPE_FOLDER
        this.isNew = AppPreferences.isNew(this)
    }

    constructor(file: Contents, path: String) {
        this.file = file
        this.path = path
        // The placeholder test calls filesize, which already works here because file was assigned
        // above and folder is null.
        val key = file.key
        if (key != null) {
            // empty keys ending in a slash are folder placeholders
            if (key.endsWith("/") && filesize == 0L) {
                this.filetype = FILETYPE_FOLDER
            } else {
                this.filetype = FILETYPE_FILE
            }
        }
        this.isNew = AppPreferences.isNew(this)
    }

    override var isDirectory: Boolean
        get() {
        return filetype == FILETYPE_FOLDER || filetype == FILETYPE_BUCKET
    }
        set(value) {
        this._isDirectory = value
    }

    /**
     * Objects use their listing eTag, and a null eTag throws; buckets and folders take their value
     * from PhotoSyncPrefs.getUUID() instead.
     */
    override fun getUniqueIdentifier(): String {
        return if (file != null) {
            file!!.eTag!!
        } else {
            PhotoSyncPrefs.getUUID().toString()
        }
    }

    /**
     * Only objects report a size, with a missing size read as 0; buckets and folder prefixes are
     * always 0.
     */
    val filesize: Long get() {
        if (folder != null) {
            return 0
        }
        return if (file != null) {
            file!!.size?.toLong() ?: 0L
        } else {
            0
        }
    }

    override var length: Long
        get() {
        return filesize
    }
        set(value) {
        this._length = value
    }

    /**
     * Directories, meaning folders, placeholder objects and buckets, report the current time;
     * objects parse lastModified and fall back to now when it is missing or does not match the
     * format.
     */
    override var creationDate: Date
        get() {
        if (isDirectory) {
            return Date()
        }
        if (file != null) {
            return try {
                val lastModified: String? = file!!.lastModified
                if (lastModified != null) toCalendar(lastModified).time else Date()
            } catch (e: ParseException) {
                Date()
            }
        }
        if (bucket != null) {
            return try {
                val creationDate: String? = bucket!!.creationDate
                if (creationDate != null) toCalendar(creationDate).time else Date()
            } catch (e: ParseException) {
                Date()
            }
        }
        return Date()
    }

        set(value) {
        this._creationDate = value
    }

    @Throws(ParseException::class)
    private fun toCalendar(dateString: String): Calendar {
        val cc: Calendar = GregorianCalendar.getInstance()
        // The trailing Z is matched as literal text, so the time zone is set to UTC here.
        // Input without milliseconds throws ParseException.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        cc.time = sdf.parse(dateString)
        return cc
    }

    /**
     * An object is its filename appended to path, or to "/" when path is null. A folder prefix
     * appends only the prefix's last component to path, but the whole prefix to "/" when path is
     * null. A bucket is "/" plus its name, and an entry with none of these is "".
     */
    override var fullpath: String
        get() {
        if (file != null) {
            return if (path != null) {
                path!!.stringByAddingPathComponent(filename)
            } else {
                "/".stringByAddingPathComponent(filename)
            }
        }
        if (folder != null) {
            return if (path != null) {
                path!!.stringByAddingPathComponent(folder!!.prefix?.lastPathComponent())
            } else {
                "/".stringByAddingPathComponent(folder!!.prefix)
            }
        }
        if (bucket != null) {
            return "/".stringByAddingPathComponent(bucket!!.name)
        }
        return ""
    }

        set(value) {
        this._fullpath = value
    }

    override var filename: String
        get() {
        // A name set through the setter wins; setting "" falls back to the derived name again.
        if (_filename.length > 0) {
            return _filename
        }
        if (folder != null) {
            return folder!!.prefix?.lastPathComponent() ?: ""
        } else if (file != null) {
            // Only keys containing "/" are shortened to their last component and have a
            // placeholder slash stripped; a key without "/" is returned unchanged.
            var key = file!!.key ?: return ""
            if (key.contains("/")) {
                key = key.lastPathComponent()
                // strip the trailing slash of folder placeholders
                if (key.endsWith("/") && file != null && file!!.size?.toInt() == 0) {
                    key = key.substring(0, key.length - 1)
                }
            }
            return key
        } else if (bucket != null) {
            return bucket?.name ?: ""
        }
        return ""
    }

        set(value) {
        this._filename = value
    }

    /**
     * The first configuration found wins: active, then settings, then cross-target, as in
     * readChunk. Without any configuration client stays null and the !! throws.
     */
    override fun getStreamUri(): Uri? {
        var client: WasabiRESTClient? = null
        val activeServiceConfiguration = PhotoSyncApp.getActiveServiceConfiguration()
        if (activeServiceConfiguration != null) {
            client = WasabiRESTClient(activeServiceConfiguration)
        }
        val settingsServiceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (settingsServiceConfiguration != null && client == null) {
            client = WasabiRESTClient(settingsServiceConfiguration)
        }
        val crossTargetServiceConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (crossTargetServiceConfiguration != null && client == null) {
            client = WasabiRESTClient(crossTargetServiceConfiguration)
        }
        return Uri.parse(client!!.downloadUrlForRemoteFile(this))
    }

    /**
     * Picks the client with the same fallback order as getStreamUri, and also throws when no
     * configuration exists.
     */
    override fun additionalVideoStreamHeaders(): Map<String, String> {
        var client: WasabiRESTClient? = null
        val activeServiceConfiguration = PhotoSyncApp.getActiveServiceConfiguration()
        if (activeServiceConfiguration != null) {
            client = WasabiRESTClient(activeServiceConfiguration)
        }
        val settingsServiceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (settingsServiceConfiguration != null && client == null) {
            client = WasabiRESTClient(settingsServiceConfiguration)
        }
        val crossTargetServiceConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (crossTargetServiceConfiguration != null && client == null) {
            client = WasabiRESTClient(crossTargetServiceConfiguration)
        }
        return client!!.downloadHeadersForRemoteFile(this)
    }

    @Throws(IOException::class)
    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        // As in getStreamUri, the first configuration found wins. Without any configuration
        // nothing is read and 0 is returned.
        val activeServiceConfiguration = PhotoSyncApp.getActiveServiceConfiguration()
        if (activeServiceConfiguration != null) {
            return WasabiRESTClient(activeServiceConfiguration).readChunk(this, b, position, off, len)
        }
        val settingsServiceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (settingsServiceConfiguration != null) {
            return WasabiRESTClient(settingsServiceConfiguration).readChunk(this, b, position, off, len)
        }
        val crossTargetServiceConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (crossTargetServiceConfiguration != null) {
            return WasabiRESTClient(crossTargetServiceConfiguration).readChunk(this, b, position, off, len)
        }
        return 0
    }

    /**
     * Unlike the streaming methods, this uses getServiceConfiguration() and the shared client from
     * WasabiRESTClient.getInstance.
     */
    override fun asThumbnailInputStream(size: Size): InputStream? {
        return WasabiRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    /**
     * Directories report success without creating anything; objects delegate to the overload with
     * the shared client for their configuration.
     */
    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        if (isDirectory) {
            return true
        }
        return createAllThumbnails(task, WasabiRESTClient.getInstance(getServiceConfiguration()))
    }

    override val requiresSerialExecution: Boolean
        get() = false
}
