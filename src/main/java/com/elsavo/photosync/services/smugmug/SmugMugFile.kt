/*
 * Models one SmugMug entry (a category, folder, gallery or album, or an image or video file) built
 * from a JSON node returned by the service. One constructor takes a caller-given type and reads
 * one set of JSON keys. The other works out the type from the node's "Type", "AlbumKey" and
 * "FileName" and reads a different set of keys. The parsed fields then drive the display helpers
 * (the two text lines and the placeholder drawables). Byte reads and thumbnails are handed to
 * SmugMugRESTClient, which receives this object.
 */
package com.elsavo.photosync.services.smugmug

import android.net.Uri
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.ISO8601ToCalendar
import com.elsavo.extensions.formattedFileSize
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.AppPreferences
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.text.DateFormat
import java.text.ParseException
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class SmugMugFile : RemoteFile {
    companion object {
        /**
         * Values stored in fileType; the three-argument constructor takes any value from its
         * caller, while the two-argument constructor assigns only TYPE_CATEGORY, TYPE_GALLERY,
         * TYPE_FILE or TYPE_UNKONWN.
         */
        @JvmField val TYPE_CATEGORY: Int = 0
        @JvmField val TYPE_FOLDER: Int = 1
        @JvmField val TYPE_GALLERY: Int = 2
        @JvmField val TYPE_FILE: Int = 3
        @JvmField val TYPE_UNKONWN: Int = 4

        private const val TAG = "SmugMugFile"
    }

    /**
     * Name parsed from the JSON entry; the filename getter ends up returning it when no explicit
     * filename was set.
     */
    private var fn: String = ""
    private var key: String = ""
    /**
     * -1 means no parent was parsed; parentId reports any value of zero or less as "0".
     */
    private var parentIdentifier: Long = -1
    /**
     * Compared case-insensitively with "homepage" by isInRoot.
     */
    private var parentName: String? = ""
    private var parentFolder: String = ""

    /**
     * Defaults to 0, which equals TYPE_CATEGORY, so an object made from a path alone counts as a
     * category.
     */
    var fileType: Int = 0
        private set
    private var isPublic: Boolean = false
    private var objectCount: Int = 0

    var thumbnailUrl: String? = null
        private set
    /**
     * Used by getStreamUri. It is set by the three-argument constructor and by setDownloadUri,
     * whereas the two-argument constructor fills downloadUri instead.
     */
    var downloadUrl: String? = null
        private set

    private var isVideoFile: Boolean = false
    /**
     * Treated as seconds by getLine2Content.
     */
    private var duration: Int = 0
    var downloadUri: String? = null
        private set
    protected var _url: URL? = null

    /**
     * Leaves every field parsed from JSON at its default.
     */
    constructor(path: String) : super(path) {
    }

    /**
     * A null entry returns at once, so the service identifier, the type and isNew all keep their
     * defaults.
     */
    constructor(entry: JSONObject?, type: Int, identifier: String, parent: String) : super() {
        if (entry == null) {
            return
        }
        this.serviceIdentifier = identifier
        this.fileType = type
        this.parentFolder = parent

        if (fileType == TYPE_CATEGORY) {
            isDirectory = true
            creationDate = Date()
            lastModificationDate = Date()
            fn = entry.optString("Name")
            // The numeric category id becomes the path, for example id 17 gives "17".
            fullpath = entry.optLong("id").toString()
        }
        else if (fileType == TYPE_GALLERY) {
            isDirectory = true
            creationDate = Date()
            lastModificationDate = Date()
            fn = entry.optString("Title")
            // The path joins the gallery key and id with a colon, for example Key "abc" and id 42
            // give "abc:42".
            fullpath = String.format("%1\$s:%2\$d", entry.optString("Key"), entry.optLong("id"))

            if (entry.optJSONObject("Category") != null) {
                parentIdentifier = entry.optJSONObject("Category")?.optLong("id") ?: -1
                parentName = entry.optJSONObject("Category")?.optString("Name", "")
            }
            // Checked after Category, so a SubCategory overrides the Category parent whenever both
            // are present.
            if (entry.optJSONObject("SubCategory") != null) {
                parentIdentifier = entry.optJSONObject("SubCategory")?.optLong("id") ?: -1
                parentName = entry.optJSONObject("SubCategory")?.optString("Name", "")
            }
            isPublic = entry.optBoolean("Public")
            objectCount = entry.optInt("ImageCount")
        }
        else {
            key = entry.optString("ImageKey")
            // Only a ParseException falls back to the current time. A missing "Date" key gives an
            // empty string to the parser.
            try {
                creationDate = ISO8601ToCalendar(entry.optString("Date")).time
            }
            catch (e: ParseException) {
                creationDate = Date()
            }
            try {
                lastModificationDate = ISO8601ToCalendar(entry.optString("LastUpdated")).time
            }
            catch (e: ParseException) {
                lastModificationDate = Date()
            }
            fn = entry.optString("FileName")
            fullpath = entry.optString("id")
            thumbnailUrl = entry.optString("ThumbnailUrl")
            // Starting download target; any video URL found below replaces it.
            downloadUrl = entry.optString("Uri")
            isVideoFile = entry.optBoolean("IsVideo")

            // Resolutions are tried from highest to lowest and the first non-empty one wins. It
            // also marks the entry as a video even when "IsVideo" was false. For example, an empty
            // 1920 URL and a present 1280 URL give the 1280 URL.
            if (entry.optString("Video1920URL").length > 0) {
                this.isVideoFile = true
                downloadUrl = entry.optString("Video1920URL")
            }
            else if (entry.optString("Video1280URL").length > 0) {
                this.isVideoFile = true
                downloadUrl = entry.optString("Video1280URL")
            }
            else if (entry.optString("Video960URL").length > 0) {
                this.isVideoFile = true
                downloadUrl = entry.optString("Video960URL")
            }
            else if (entry.optString("Video640URL").length > 0) {
                this.isVideoFile = true
                downloadUrl = entry.optString("Video640URL")
            }
            else if (entry.optString("Video320URL").length > 0) {
                this.isVideoFile = true
                downloadUrl = entry.optString("Video320URL")
            }

            // Duration is read only for videos and otherwise stays 0.
            if (isVideoFile) {
                duration = entry.optInt("Duration")
            }

            isDirectory = false
            contentType = MediaFile.mimeType(fn)
            // A missing "OriginalSize" gives 0.
            length = entry.optLong("OriginalSize")
        }

        // Evaluated last so that AppPreferences.isNew receives the fully populated object.
        isNew = AppPreferences.isNew(this)
    }

    /**
     * Used for nodes that carry a "Type" string. A null entry returns early, as in the other
     * constructor.
     */
    constructor(entry: JSONObject?, identifier: String, parent: String) : super() {
        if (entry == null) {
            return
        }
        this.serviceIdentifier = identifier
        val type = entry.optString("Type", "")
        when (type) {
            "Folder" -> this.fileType = TYPE_CATEGORY
            "Album" -> this.fileType = TYPE_GALLERY
            "File" -> this.fileType = TYPE_FILE
            else -> this.fileType = TYPE_UNKONWN
        }
        // An album key or a file name takes precedence over the reported node type
        if (!entry.optString("AlbumKey").isNullOrEmpty()) {
            this.fileType = TYPE_GALLERY
        }
        // Checked after AlbumKey, so an entry that has both an AlbumKey and a FileName becomes
        // TYPE_FILE.
        if (!entry.optString("FileName").isNullOrEmpty()) {
            this.fileType = TYPE_FILE
        }

        this.parentFolder = parent

        when (fileType) {
            TYPE_CATEGORY -> {
                isDirectory = true
                creationDate = Date()
                lastModificationDate = Date()
                fn = entry.optString("Name", "")
                fullpath = entry.optString("NodeID", "")
                // Public only when Privacy is exactly "Public"; the comparison is case-sensitive
                // and a missing key gives "".
                isPublic = entry.optString("Privacy", "").equals("Public")
            }
            TYPE_GALLERY -> {
                isDirectory = true
                creationDate = Date()
                lastModificationDate = Date()
                fn = entry.optString("Name", "")
                fullpath = entry.optString("NodeID", "")

                if (entry.optJSONObject("Category") != null) {
                    parentIdentifier = entry.optJSONObject("Category")?.optLong("id") ?: -1
                    parentName = entry.optJSONObject("Category")?.optString("Name", "")
                }
                if (entry.optJSONObject("SubCategory") != null) {
                    parentIdentifier = entry.optJSONObject("SubCategory")?.optLong("id") ?: -1
                    parentName = entry.optJSONObject("SubCategory")?.optString("Name", "")
                }
                isPublic = entry.optString("Privacy", "").equals("Public")
                objectCount = entry.optInt("ImageCount")
            }
            TYPE_FILE -> {
                key = entry.optString("Key")
                try {
                    creationDate = ISO8601ToCalendar(entry.optString("Date")).time
                }
                catch (e: ParseException) {
                    creationDate = Date()
                }
                try {
                    lastModificationDate = ISO8601ToCalendar(entry.optString("LastUpdated")).time
                }
                catch (e: ParseException) {
                    lastModificationDate = Date()
                }
                fn = entry.optString("FileName")
                // For files the path is the node's "Uri", not its id.
                fullpath = entry.optString("Uri")
                thumbnailUrl = entry.optString("ThumbnailUrl")
                // Becomes "" when "Uris" or "LargestImage" is absent, because the safe calls fall
                // through to the elvis default.
                downloadUri = entry.optJSONObject("Uris")?.optJSONObject("LargestImage")?.optString("Uri") ?: ""

                isVideoFile = entry.optBoolean("IsVideo", false)

                if (isVideoFile) {
                    // Videos replace the image target with the largest video's Uri, again "" when
                    // the chain is missing.
                    downloadUri = entry.optJSONObject("Uris")?.optJSONObject("LargestVideo")?.optString("Uri") ?: ""
                    duration = entry.optInt("Duration")
                }
                isDirectory = false
                contentType = MediaFile.mimeType(fn)
                length = entry.optLong("OriginalSize")
            }
            else -> {
                // Unknown node types are shown as directories and read the same keys as
                // categories, plus ImageCount.
                isDirectory = true
                creationDate = Date()
                lastModificationDate = Date()
                fn = entry.optString("Name", "")
                fullpath = entry.optString("NodeID", "")
                isPublic = entry.optString("Privacy", "").equals("Public")
                objectCount = entry.optInt("ImageCount", 0)
            }
        }
        isNew = AppPreferences.isNew(this)
    }

    /**
     * Despite its name, this writes downloadUrl from "Url", or "" if absent. "Duration" is parsed
     * as a float and truncated, so "12.7" gives 12. A missing or unparsable duration leaves the
     * current one unchanged.
     */
    fun setDownloadUri(data: JSONObject) {
        downloadUrl = data.optString("Url", "")
        data.optString("Duration")?.toFloatOrNull()?.let { duration = it.toInt() }
    }

    override fun getParentFolderName(): String = parentFolder

    /**
     * Directories and videos both count as non-images.
     */
    override fun isImage(): Boolean = !this.isVideo() && !this.isDirectory

    val isInRoot: Boolean
        get() = parentName?.lowercase(Locale.ROOT) == "homepage"

    /**
     * Compares numerically, so "042" matches a parentIdentifier of 42. An id that is not a number
     * returns false instead of throwing.
     */
    fun isChildOf(id: String): Boolean {
        try {
            val identifier = id.toLong()
            if (identifier == parentIdentifier) {
                return true
            }
        }
        catch (exc: NumberFormatException) {
        }
        return false
    }

    /**
     * Files show their formatted size and creation date using short date and time styles in the
     * default locale. Galleries show their object count. Every other type gets an empty line.
     */
    override fun getLine1Content(): String {
            val quantityString: String
            return when (fileType) {
                TYPE_FILE -> {
                    val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                    quantityString = PhotoSyncApp.appContext.resources.getString(R.string.image_size_date)
                    String.format(quantityString, formattedFileSize(this.length), dateFormat.format(creationDate))
                }
                TYPE_GALLERY -> {
                    // The plural form is chosen from objectCount, and the same count is then
                    // substituted into it.
                    quantityString = PhotoSyncApp.appContext.resources.getQuantityString(R.plurals.nr_of_objects, objectCount)
                    String.format(quantityString, objectCount)
                }
                else -> {
                    ""
                }
            }
        }

    val parentId: String
        get() {
            if (parentIdentifier <= 0) {
                return "0"
            }
            return parentIdentifier.toString()
        }

    override fun getLine2Content(): String {
            val line2: String
            val seconds: Int
            // Directories are labelled gallery or folder by fileType.
            if (this.isDirectory) {
                if (fileType == TYPE_GALLERY) {
                    return PhotoSyncApp.appContext.resources.getString(R.string.gallery)
                }
                return PhotoSyncApp.appContext.resources.getString(R.string.folder)
            }
            else if (fileType == TYPE_FILE && this.isVideo()) {
                // For example, a duration of 125 gives minutes 2 and seconds 5. A duration of zero
                // or less falls through to an empty string.
                val minutes = this.duration / 60
                if (this.duration > 0) {
                    line2 = PhotoSyncApp.appContext.resources.getString(R.string.video_duration_format)
                    seconds = this.duration - minutes * 60
                    return String.format(line2, minutes, seconds)
                }
            }
            return ""
        }

    override var jsonRepresentation: JSONObject? = null
        get() {
            val ret = JSONObject()
            try {
                ret.put("fullpath", fullpath)
                ret.put("filename", fn)
                ret.put("parentfolder", getParentFolderName())
            }
            catch (exc: JSONException) {
                exc.printStackTrace()
            }

            return ret
        }
        set(value) {
            field = value
        }

    override fun getStreamUri(): Uri? {
            // Uses downloadUrl only; downloadUri from the two-argument constructor is not
            // consulted here.
            if (downloadUrl != null) {
                return Uri.parse(downloadUrl)
            }
            return null
        }

    override var filename: String = ""
        get() {
            if (field.length > 0) {
                return field
            }
            else if (jsonRepresentation != null) {
                return jsonRepresentation!!.optString("filename")
            }
            else {
                return fn
            }
        }
        set(filename) {
            field = filename
        }

    override fun toString(): String {
        return this.filename
    }

    /**
     * Configurations are tried in order: active, then settings, then cross-target. The first
     * non-null one builds a fresh client for the read. If all three are null, 0 is returned.
     */
    @Throws(IOException::class)
    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        var ret = 0
        val config = PhotoSyncApp.getActiveServiceConfiguration()
        if (config != null) {
            val client = SmugMugRESTClient(config)
            ret = client.readChunk(this, b, position, off, len)
        }
        else {
            val settingsConfig = PhotoSyncApp.getSettingsServiceConfiguration()
            if (settingsConfig != null) {
                val client = SmugMugRESTClient(settingsConfig)
                ret = client.readChunk(this, b, position, off, len)
            }
            else {
                val crosstargetConfig = PhotoSyncApp.getCrossTargetServiceConfiguration()
                if (crosstargetConfig != null) {
                    val client = SmugMugRESTClient(crosstargetConfig)
                    ret = client.readChunk(this, b, position, off, len)
                }
            }
        }
        return ret
    }

    /**
     * Unlike readChunk, this uses the shared client instance for this file's own service
     * configuration.
     */
    override fun asThumbnailInputStream(size: Size): InputStream? {
        return SmugMugRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    /**
     * Directories report success without any work. Files pass the client, cast to its base
     * transfer type, to the inherited helper.
     */
    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        if (isDirectory) {
            return true
        }
        val client = SmugMugRESTClient.getInstance(getServiceConfiguration()) as AbstractPhotoSyncTransferClient
        return createAllThumbnails(task, client)
    }

    /**
     * Galleries get an album icon matched to the dark or light theme; every other type uses the
     * inherited drawable.
     */
    override fun getSettingsFolderPlaceholderDrawable(): Int = if (fileType == TYPE_GALLERY) {
            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_settings_dark
            else R.drawable.album_settings_light
        }
        else {
            super.getSettingsFolderPlaceholderDrawable()
        }

    override fun isVideo(): Boolean = isVideoFile

    override fun isGallery(): Boolean = fileType == TYPE_GALLERY

    /**
     * Galleries pick album art by theme, and folders pick an encryption variant when
     * hasEncryptedName is set. List drawables are the same on tablets and phones, while grid
     * drawables differ in size between them. Non-directories use the inherited choice.
     */
    override fun getRemoteFilePlaceholderDrawable(isTablet: Boolean, isList: Boolean): Int {
        return if (this.isDirectory) {
            if (fileType == TYPE_GALLERY) {
                if (isTablet) {
                    if (isList) {
                        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_list_dark
                        else R.drawable.album_list_light
                    }
                    else {
                        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_grid_large_dark
                        else R.drawable.album_grid_large_light
                    }
                }
                else {
                    if (isList) {
                        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_list_dark
                        else R.drawable.album_list_light
                    }
                    else {
                        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_grid_small_dark
                        else R.drawable.album_grid_small_light
                    }
                }
            }
            else {
                if (isTablet) {
                    if (isList) {
                        if (hasEncryptedName) R.drawable.folder_encryption_list
                        else R.drawable.folder_list_dark
                    }
                    else {
                        if (hasEncryptedName) R.drawable.folder_encryption_grid_large
                        else R.drawable.folder_grid_large_dark
                    }
                }
                else {
                    if (isList) {
                        if (hasEncryptedName) R.drawable.folder_encryption_list
                        else R.drawable.folder_list_dark
                    }
                    else {
                        if (hasEncryptedName) R.drawable.folder_encryption_grid_small
                        else R.drawable.folder_grid_small_dark
                    }
                }
            }
        }
        else {
            super.getRemoteFilePlaceholderDrawable(isTablet, isList)
        }
    }
}
