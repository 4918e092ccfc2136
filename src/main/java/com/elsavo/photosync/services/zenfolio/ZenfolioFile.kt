/*
 * Turns Zenfolio API JSON entries (groups, photo sets, gallery files and photos) into RemoteFile
 * objects that the app lists and syncs. The JSON constructor sorts each entry by its "$type" field
 * and then fills in the name, id path, dates, access flag, counts and URLs for that kind. The rest
 * of the class reads those fields to build list text, placeholder icons and a small JSON form.
 * Byte reads and thumbnails go through a ZenfolioRESTClient built from one of the app's service
 * configurations.
 */
package com.elsavo.photosync.services.zenfolio

import android.net.Uri
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.formattedFileSize
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.AppPreferences
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class ZenfolioFile : RemoteFile {

    /**
     * Name taken from "Title" for groups and galleries and from "FileName" for files; the filename
     * getter falls back to it.
     */
    private var fn: String = ""
    private val key: String = ""
    private var parentIdentifier: Long = -1
    private val uploadUrl: String = ""
    private val rawUploadUrl: String = ""
    private val videoUploadUrl: String = ""
    /**
     * The thumbnail and download URLs can only be set by the JSON constructor. Raw files get empty
     * thumbnail strings, and groups leave all three null.
     */
    var thumbnailUrlAspect: String? = null
        private set
    var thumbnailUrlSquare: String? = null
        private set
    var downloadUrl: String? = null
        private set
    /**
     * Holds one of the TYPE_ constants. Objects made with the path constructor keep 0, which
     * matches TYPE_CATEGORY.
     */
    var fileType: Int = 0
        private set
    private var parentFolder: String = ""
    private var isPublic: Boolean = false
    /**
     * PhotoCount of a group or gallery. alternateName shows it for galleries.
     */
    private var objectCount: Int = 0
    private var isVideoFile: Boolean = false
    /**
     * getLine2Content treats this value as seconds.
     */
    private var duration: Int = 0

    constructor(path: String?) : super(path)

    protected var _url: URL? = null

    // Builds the file from a Zenfolio API entry (group, photo set, gallery file or photo)
    constructor(entry: JSONObject?, identifier: String, parent: String) : super() {
        var url: String
        var urlCore: String
        // A null entry returns at once and leaves every field at its default.
        if (entry == null) return
        serviceIdentifier = identifier
        parentFolder = parent
        // Any "$type" other than PhotoSet, GalleryFile or Group, including a missing one, is
        // treated as a plain photo or video (TYPE_FILE).
        if (entry.optString("\$type") == "PhotoSet") {
            fileType = TYPE_GALLERY
        }
        else if (entry.optString("\$type") == "GalleryFile") {
            fileType = TYPE_RAW
        }
        else if (entry.optString("\$type") == "Group") {
            fileType = TYPE_CATEGORY
        }
        else {
            fileType = TYPE_FILE
        }
        when (fileType) {
            TYPE_CATEGORY -> {
                this.isDirectory = true // Let's just call group an album
                // If the date text does not match the pattern in toCalendar, the ParseException
                // falls back to the current time.
                this.creationDate = try {
                    toCalendar(entry.optJSONObject("CreatedOn").optString("Value")).time
                } catch (e: ParseException) {
                    Date()
                }
                this.lastModificationDate = try {
                    toCalendar(entry.optJSONObject("ModifiedOn").optString("Value")).time
                } catch (e: ParseException) {
                    Date()
                }
                fn = entry.optString("Title")
                this.fullpath = entry.optLong("Id").toString()
                this.isPublic = entry.optJSONObject("AccessDescriptor").optString("AccessType").equals("Public", ignoreCase = true)
                this.objectCount = entry.optInt("PhotoCount")
            }
            TYPE_GALLERY -> {
                this.isDirectory = true // Let's just call gallery an album
                this.creationDate = try {
                    toCalendar(entry.optJSONObject("CreatedOn").optString("Value")).time
                } catch (e: ParseException) {
                    Date()
                }
                this.lastModificationDate = try {
                    toCalendar(entry.optJSONObject("ModifiedOn").optString("Value")).time
                } catch (e: ParseException) {
                    Date()
                }
                fn = entry.optString("Title")
                // Gallery ids get the "G:" prefix, so Id 42 becomes "G:42". This keeps a gallery's
                // path distinct from a group or photo with the same numeric Id.
                this.fullpath = "$GALLERY_PREFIX" + entry.optLong("Id").toString()
                this.isPublic = entry.optJSONObject("AccessDescriptor").optString("AccessType").equals("Public", ignoreCase = true)
                this.objectCount = entry.optInt("PhotoCount")
                // Galleries without a TitlePhoto keep null thumbnail and download URLs.
                val titlePhoto = entry.optJSONObject("TitlePhoto")
                if (titlePhoto != null) {
                    url = titlePhoto.optString("UrlHost")
                    urlCore = titlePhoto.optString("UrlCore")
                    val sn: String = titlePhoto.optString("Sequence")
                    val tk: String = titlePhoto.optString("UrlToken")
                    // Both thumbnail URLs use the same host, core, sequence and token, and differ
                    // only in the numeric suffix before ".jpg".
                    thumbnailUrlAspect = String.format("http://%1\$s/%2\$s-11.jpg?sn=%3\$s&tk=%4\$s", url, urlCore, sn, tk)
                    thumbnailUrlSquare = String.format("http://%1\$s/%2\$s-1.jpg?sn=%3\$s&tk=%4\$s", url, urlCore, sn, tk)
                    downloadUrl = titlePhoto.optString("OriginalUrl")
                }
            }
            TYPE_RAW -> {
                this.isDirectory = false // Not an album
                // Gallery files have no dates read from JSON, so both dates are the time of
                // construction.
                this.creationDate = Date()
                this.lastModificationDate = Date()
                fn = entry.optString("FileName")
                this.fullpath = entry.optLong("Id").toString()
                this.isPublic = false
                thumbnailUrlAspect = ""
                thumbnailUrlSquare = ""
                downloadUrl = entry.optString("OriginalUrl")
                this.isVideoFile = false
                this.contentType = MediaFile.mimeType(fn)
                this.length = entry.optLong("Size")
            }
            else -> {
                this.isDirectory = false // Not an album
                this.creationDate = try {
                    toCalendar(entry.optJSONObject("TakenOn").optString("Value")).time
                } catch (e: ParseException) {
                    Date()
                }
                this.lastModificationDate = try {
                    toCalendar(entry.optJSONObject("UploadedOn").optString("Value")).time
                } catch (e: ParseException) {
                    Date()
                }
                // A negative time means a date before 1970, and this branch treats it as unset.
                // The modification date is fixed first, so a creation date copied from it is never
                // negative either.
                if (this.lastModificationDate.time < 0) { // No date set, fix it
                    this.lastModificationDate = Date()
                }
                if (this.creationDate.time < 0) { // No date set, fix it
                    this.creationDate = this.lastModificationDate
                }
                fn = entry.optString("FileName")
                this.fullpath = entry.optLong("Id").toString()
                this.isPublic = entry.optJSONObject("AccessDescriptor").optString("AccessType").equals("Public", ignoreCase = true)
                url = entry.optString("UrlHost")
                urlCore = entry.optString("UrlCore")
                val sn: String = entry.optString("Sequence")
                val tk: String = entry.optString("UrlToken")
                thumbnailUrlAspect = String.format("http://%1\$s/%2\$s-11.jpg?sn=%3\$s&tk=%4\$s", url, urlCore, sn, tk)
                thumbnailUrlSquare = String.format("http://%1\$s/%2\$s-1.jpg?sn=%3\$s&tk=%4\$s", url, urlCore, sn, tk)
                downloadUrl = entry.optString("OriginalUrl")
                this.isVideoFile = entry.optBoolean("IsVideo")
                if (this.isVideoFile) {
                    // Duration is read only for videos; photos keep 0, which getLine2Content shows
                    // as an empty line.
                    this.duration = entry.optInt("Duration")
                }
                this.contentType = MediaFile.mimeType(fn)
                this.length = entry.optLong("Size")
            }
        }
        // Called last, once this entry's fields are filled in.
        this.isNew = AppPreferences.isNew(this)
    }

    override var jsonRepresentation: JSONObject? = null
        get() {
            val json = JSONObject()
            try {
                json.put("fullpath", fullpath)
                json.put("parentfolder", parentFolder)
                json.put("filename", fn)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return json
        }
        set(value) {
            field = value
        }

    override var alternateName: String = ""
        get() {
            // Galleries show their item count, e.g. "Trip (12)". Every other kind shows the plain
            // filename.
            return if (fileType == TYPE_GALLERY) {
                "$filename ($objectCount)"
            } else filename
        }
        set(value) {
            field = value
        }

    override var filename: String = ""
        get() {
            // A non-empty value set through the setter wins. Otherwise, because the
            // jsonRepresentation getter always returns an object, the name comes from its
            // "filename" key, which holds fn.
            if (field.length > 0) return field
            return if (jsonRepresentation != null) jsonRepresentation!!.optString("filename") else fn
        }
        set(value) {
            field = value
        }

    override fun toString(): String {
        return filename
    }

    override fun getParentFolderName(): String {
            return parentFolder
        }

    override fun isImage(): Boolean {
            // Gallery files count as images too, since they are never directories and never marked
            // as video.
            return !this.isVideoFile && !this.isDirectory
        }

    override fun isGallery(): Boolean {
            return fileType == TYPE_GALLERY
        }

    fun isChildOf(id: String): Boolean {
        // A non-numeric id is caught and gives false.
        try {
            if (id.toLong() == parentIdentifier) return true
        } catch (ignored: NumberFormatException) {
        }
        return false
    }

    // Reads through the first available service configuration: active, settings, then cross target
    @Throws(IOException::class)
    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        val activeServiceConfiguration = PhotoSyncApp.getActiveServiceConfiguration()
        if (activeServiceConfiguration != null) {
            return ZenfolioRESTClient(activeServiceConfiguration).readChunk(this, b, position, off, len)
        }
        val settingsServiceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (settingsServiceConfiguration != null) {
            return ZenfolioRESTClient(settingsServiceConfiguration).readChunk(this, b, position, off, len)
        }
        val crossTargetServiceConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (crossTargetServiceConfiguration != null) {
            return ZenfolioRESTClient(crossTargetServiceConfiguration).readChunk(this, b, position, off, len)
        }
        // Returns 0 bytes when none of the three configurations is available.
        return 0
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        return ZenfolioRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        // Directories have no thumbnails to make, so they report success without calling the
        // client.
        if (isDirectory) {
            return true
        }
        return createAllThumbnails(task, ZenfolioRESTClient.getInstance(getServiceConfiguration()))
    }

    override fun getStreamUri(): Uri? {
            return Uri.parse(downloadUrl)
        }

    override fun getLine1Content(): String {
            // Groups, galleries and gallery files show only the creation date; for gallery files
            // that is the construction time. Plain files add their formatted size through the
            // image_size_date string.
            return if (fileType != TYPE_FILE) {
                DateFormat.getDateTimeInstance(
                    DateFormat.SHORT,
                    DateFormat.SHORT,
                    Locale.getDefault()
                ).format(creationDate)
            } else {
                String.format(
                    PhotoSyncApp.getAppContext().getResources().getString(R.string.image_size_date),
                    length.formattedFileSize(), DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT,
                        Locale.getDefault()
                    ).format(creationDate)
                )
            }
        }

    override fun getLine2Content(): String {
            return if (isDirectory) {
                ""
            } else if (fileType == TYPE_FILE) {
                // Only videos with a positive duration get a second line. For example, 125 gives
                // minutes 125 / 60 = 2 and seconds 125 - 120 = 5.
                if (isVideoFile) {
                    val minutes = duration / 60
                    if (duration > 0) {
                        val seconds = duration - minutes * 60
                        String.format(
                            PhotoSyncApp.getAppContext().getResources()
                                .getString(R.string.video_duration_format), minutes, seconds
                        )
                    } else {
                        ""
                    }
                } else {
                    ""
                }
            } else {
                ""
            }
        }

    @Throws(ParseException::class)
    private fun toCalendar(iso8601string: String): Calendar {
        val calendar: Calendar = GregorianCalendar.getInstance()
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        calendar.time = simpleDateFormat.parse(iso8601string)
        return calendar
    }

    // Theme value 0 is the dark theme
    override fun isVideo(): Boolean = isVideoFile

    override fun getSettingsFolderPlaceholderDrawable(): Int {
            // Only galleries get their own theme-dependent settings icon; every other kind uses
            // the parent's drawable.
            if (fileType == TYPE_GALLERY) {
                return if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_settings_dark else R.drawable.album_settings_light
            }
            return super.getSettingsFolderPlaceholderDrawable()
        }

    override fun getRemoteFilePlaceholderDrawable(isTablet: Boolean, isList: Boolean): Int {
        // Galleries use album art chosen by theme, with the same list icon on tablets and phones.
        // Groups use folder art chosen by hasEncryptedName, with the dark folder variants in every
        // case. Non-directories defer to the parent class.
        if (isDirectory) {
            if (isGallery()) {
                if (isTablet) {
                    if (isList) {
                        return if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_list_dark else R.drawable.album_list_light
                    } else {
                        return if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_grid_large_dark else R.drawable.album_grid_large_light
                    }
                } else {
                    if (isList) {
                        return if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_list_dark else R.drawable.album_list_light
                    } else {
                        return if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_grid_small_dark else R.drawable.album_grid_small_light
                    }
                }
            } else {
                if (isTablet) {
                    if (isList) {
                        return if (hasEncryptedName) R.drawable.folder_encryption_list else R.drawable.folder_list_dark
                    } else {
                        return if (hasEncryptedName) R.drawable.folder_encryption_grid_large else R.drawable.folder_grid_large_dark
                    }
                } else {
                    if (isList) {
                        return if (hasEncryptedName) R.drawable.folder_encryption_list else R.drawable.folder_list_dark
                    } else {
                        return if (hasEncryptedName) R.drawable.folder_encryption_grid_small else R.drawable.folder_grid_small_dark
                    }
                }
            }
        } else {
            return super.getRemoteFilePlaceholderDrawable(isTablet, isList)
        }
    }

    companion object {
        private val TAG = "ZenfolioFile"
        // Kinds of Zenfolio entries
        const val TYPE_CATEGORY = 0
        const val TYPE_RAW = 1
        const val TYPE_GALLERY = 2
        const val TYPE_FILE = 3
        /**
         * Prefix added to gallery fullpaths in the constructor.
         */
        const val GALLERY_PREFIX = "G:"
    }
}
