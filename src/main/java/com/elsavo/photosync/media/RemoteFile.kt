/*
 * Models one file or folder on a remote service and derives what the UI and sync code ask of it
 * from a few fields. fullpath and serviceIdentifier fix its identity, equality and hash. The name,
 * directory and media type are parsed from the path or read from a cached JSON object. addAsset
 * groups related files under one head and sets each child's parent, so the children's thumbnail
 * paths and existence checks resolve to the head. Thumbnails come from a given bitmap or from an
 * EXIF thumbnail read by a transfer client, and are saved as a square JPEG and an
 * aspect-preserving JPEG under MD5-sharded cache folders.
 */
package com.elsavo.photosync.media

import android.graphics.Bitmap
import android.net.Uri
import android.text.Spannable
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.formattedFileSize
import com.elsavo.extensions.lastPathComponent
import com.elsavo.extensions.sha256Hash
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ComplexPath
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.util.FileUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

open class RemoteFile {

    /**
     * Protected scopes bound to the IO, Default and Main dispatchers, created once for each
     * instance.
     */
    protected val networkScope = CoroutineScope(Dispatchers.IO)
    protected val defaultScope = CoroutineScope(Dispatchers.Default)
    protected val uiScope = CoroutineScope(Dispatchers.Main)


    /**
     * Returns a stored JSON object as is, for example the one kept by the JSON constructor.
     * Otherwise it builds a fresh object on every call and does not store it. For fullpath
     * "/photos/trip/" the trailing slash is stripped and filename becomes "trip".
     */
    open var jsonRepresentation: JSONObject? = null
        get() {
            if (field != null) {
                return field
            }
            val rep = JSONObject()
            try {
                rep.put(KEY_FULLPATH, this.fullpath)
                var path = this.fullpath
                // Only one trailing slash is removed, so a folder path names its last folder
                // rather than an empty string.
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length - 1)
                }
                val pos = path.lastIndexOf("/")
                var filename = if (pos == -1) {
                    path
                } else {
                    path.substring(pos + 1)
                }
                // The root path "/" is empty once stripped, so it is reported as "/" instead of
                // "".
                if (filename.length == 0) {
                    filename = "/"
                }
                rep.put(KEY_FILENAME, filename)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return rep
        }

    var decryptor: TBAssetEncryptorDecryptor? = null
    open var cacheThumbnail = true

    open var hasEncryptedName = false
    open var isDirectory = false

    open var fullpath = ""
    open var contentType = ""
    open var alternateName = ""
    open var creationDate: Date = Date()
    open var lastModificationDate: Date = Date()
    open var length: Long = 0
    open var sequence = 0
    open var serviceIdentifier = ""
    /**
     * Directories always read as not new, whatever value was stored, so setNewAndSave(true) on a
     * folder still reads false here.
     */
    open var isNew = false
        get() {
            if (isDirectory) {
                return false
            }
            return field
        }

    open var tag: Any? = null

    // 0 = none, 1 = created, 2 = impossible to create, 3 = stopped Task
    var thumbnailCreationState = 0

    /**
     * Exposed as a read-only List, but addAsset casts it to ArrayList to append, so a subclass
     * that assigns it must keep an ArrayList.
     */
    var assets: List<RemoteFile> = ArrayList()
        protected set
    /**
     * Set only by addAsset, when a RAW head receives a JPG asset.
     */
    var isRAWJPG = false
        protected set

    var parent: RemoteFile? = null
    /**
     * Resolution order: an explicitly set name, then KEY_FILENAME from jsonRepresentation, then
     * parsing fullpath. The base getter always computes a non-empty name, so path parsing runs
     * only when a stored JSON object lacks the key. Examples: "a/b.jpg" gives "b.jpg", "abc" gives
     * "abc", and "" gives "/".
     */
    open var filename = ""
        get() {
            if (field.isNotEmpty()) {
                return field
            }
            val rep = jsonRepresentation
            if (rep != null) {
                val filename = rep.optString(KEY_FILENAME, "")
                if (filename.isNotEmpty()) {
                    return filename
                }
            }
            var path = this.fullpath
            if (path.endsWith("/")) {
                path = path.substring(0, path.length - 1)
            }
            val pos = path.lastIndexOf("/")
            val lastPathComponent = if (pos == -1) {
                if (path.isEmpty()) "/" else path
            } else {
                path.substring(pos + 1).ifEmpty {
                    "/"
                }
            }
            return lastPathComponent
        }
        set(value) {
            field = value
        }

    var isDefault = false
        protected set
    /**
     * Falls back to getParentFolderName() until a decrypted name is assigned.
     */
    open var decryptedParentFolderName = ""
        get() {
            if (field.isNotEmpty()) {
                return field
            }
            return getParentFolderName()
        }
        set(value) {
            field = value
        }

    /**
     * Wraps fullpath with an empty second component.
     */
    open fun getComplexPath(): ComplexPath {
        return ComplexPath(fullpath, "")
    }

    /**
     * SHA-256 of fullpath only, so the same path on two services yields the same id, unlike
     * getUniqueIdentifier.
     */
    open fun getFileIdentifier(): String {
        return fullpath.sha256Hash()
    }

    open fun isHidden(): Boolean {
        return filename.startsWith(".")
    }

    /**
     * Only videos get a URI. It is built from the local web server host and port in prefs, the id
     * of the service configuration chosen by getServiceConfiguration, and getFileIdentifier().
     * Every other file returns null.
     */
    open fun getStreamUri(): Uri? {
        if (isVideo()) {
            return Uri.parse("http://" + PhotoSyncPrefs.webServerNameAndPort + "/api/1.0/stream/service/" + getServiceConfiguration().id + "/id/" + getFileIdentifier())
        }
        return null
    }

    open fun additionalVideoStreamHeaders(): Map<String, String> {
        return HashMap<String, String>()
    }

    /**
     * Falls back to alternateName, then filename. The type checks below use this value, so a file
     * with an alternateName is typed by that name rather than by its path.
     */
    open var decryptedFilename = ""
        get() {
            if (field.isNotEmpty()) {
                return field
            }
            return getFilenameVisualisation()
        }
        set(value) {
            field = value
        }

    /**
     * Encrypted-name folders use the same icon in both themes. The other folders pick a dark or
     * light icon by theme.
     */
    open fun getSettingsFolderPlaceholderDrawable(): Int {
        if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
            return if (hasEncryptedName) R.drawable.folder_encryption_settings else R.drawable.folder_settings_dark
        }
        return if (hasEncryptedName) R.drawable.folder_encryption_settings else R.drawable.folder_settings_light
    }

    open fun getFilenameVisualisation(): String {
        if (alternateName.isNotEmpty()) {
            return alternateName
        }
        return filename
    }

    /**
     * Selection state lives in PhotoSyncApp, not in this object.
     */
    fun toggleSelection() {
        PhotoSyncApp.toggleRemoteSelected(this)
    }

    fun isSelected(): Boolean {
        return PhotoSyncApp.isRemoteSelected(this)
    }

    fun setSelected(selected: Boolean) {
        PhotoSyncApp.setRemoteSelected(this, selected)
    }

    /**
     * Updates the in-memory flag and then persists it. The companion isNew(f) reads the persisted
     * value back.
     */
    fun setNewAndSave(status: Boolean) {
        isNew = status

        AppPreferences.setNewAndSave(status, this)
    }

    /**
     * Returns the text after the last dot, without the dot: "img.tar.gz" gives "gz", ".hidden"
     * gives "hidden", and a name with no dot gives "".
     */
    fun getExtension(): String {
        val filename = this.filename
        val pos = filename.lastIndexOf(".")
        if (pos == -1) {
            return ""
        }
        return filename.substring(pos + 1)
    }

    /**
     * Cuts as many characters from the end of fullpath as filename has, keeping the separator:
     * "/a/b.jpg" with "b.jpg" gives "/a/". This assumes filename is a suffix of fullpath. When the
     * difference is zero or negative, the whole fullpath is returned.
     */
    open fun getDirectory(): String {
        var returnString = ""
        val filename = this.filename

        if (this.fullpath.length - filename.length > 0) {
            returnString = this.fullpath.substring(0, this.fullpath.length - filename.length)
        } else {
            returnString = this.fullpath
        }

        return returnString
    }

    fun isSent(): Boolean {
        return !isNew
    }

    open fun isVideo(): Boolean {
        return FileUtil.isVideo(decryptedFilename)
    }

    open fun isImage(): Boolean {
        return FileUtil.isImage(decryptedFilename)
    }

    fun isJPG(): Boolean {
        return FileUtil.isJPG(decryptedFilename)
    }

    fun isHEIF(): Boolean {
        return FileUtil.isHEIF(decryptedFilename)
    }

    fun isRAW(): Boolean {
        return FileUtil.isRAW(decryptedFilename)
    }

    /**
     * Folders choose between a list icon and a grid icon, and between encrypted and plain, with
     * large grid icons on tablets. Plain folders always use the dark variants. For files, videos
     * get a video icon, while RAW and all other files get a photo icon, chosen by theme. On phones
     * isList is ignored for files.
     */
    open fun getRemoteFilePlaceholderDrawable(isTablet: Boolean, isList: Boolean): Int {
        if (isTablet) {
            if (isDirectory) {
                if (isList) {
                    return if (hasEncryptedName) {
                        R.drawable.folder_encryption_list
                    } else {
                        R.drawable.folder_list_dark
                    }
                } else {
                    return if (hasEncryptedName) {
                        R.drawable.folder_encryption_grid_large
                    } else {
                        R.drawable.folder_grid_large_dark
                    }
                }
            } else {
                if (isList) {
                    if (isRAW()) {
                        return if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) R.drawable.photo_grid_small_dark else R.drawable.photo_grid_small_light
                    } else if (isVideo()) {
                        return if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) R.drawable.video_grid_small_dark else R.drawable.video_grid_small_light
                    } else {
                        return if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) R.drawable.photo_grid_small_dark else R.drawable.photo_grid_small_light
                    }
                } else {
                    if (isRAW()) {
                        return if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) R.drawable.photo_grid_large_dark else R.drawable.photo_grid_large_light
                    } else if (isVideo()) {
                        return if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) R.drawable.video_grid_large_dark else R.drawable.video_grid_large_light
                    } else {
                        return if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) R.drawable.photo_grid_large_dark else R.drawable.photo_grid_large_light
                    }
                }
            }
        } else {
            if (isDirectory) {
                if (isList) {
                    return if (hasEncryptedName) {
                        R.drawable.folder_encryption_list
                    } else {
                        R.drawable.folder_list_dark
                    }
                } else {
                    return if (hasEncryptedName) {
                        R.drawable.folder_encryption_grid_small
                    } else {
                        R.drawable.folder_grid_small_dark
                    }
                }
            } else {
                if (isRAW()) {
                    return if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) R.drawable.photo_grid_small_dark else R.drawable.photo_grid_small_light
                } else if (isVideo()) {
                    return if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) R.drawable.video_grid_small_dark else R.drawable.video_grid_small_light
                } else {
                    return if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) R.drawable.photo_grid_small_dark else R.drawable.photo_grid_small_light
                }
            }
        }
    }

    /**
     * Fallback order: active, then settings, then cross-target configuration. If none exists, a
     * new default ServiceConfiguration is returned, so the result is never null.
     */
    fun getServiceConfiguration(): ServiceConfiguration {
        val activeConfiguration = PhotoSyncApp.getActiveServiceConfiguration()
        if (activeConfiguration != null) {
            return activeConfiguration
        }
        val settingsConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (settingsConfiguration != null) {
            return settingsConfiguration
        }
        val crossTargetConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (crossTargetConfiguration != null) {
            return crossTargetConfiguration
        }

        return ServiceConfiguration()
    }


    /**
     * Appends f without checking for duplicates and makes this its parent. isRAWJPG is decided
     * from the head's current name, so the head must be named before its assets are added.
     */
    fun addAsset(f: RemoteFile) {
        if (this.isRAW() && f.isJPG()) {
            isRAWJPG = true
        }
        f.parent = this
        (assets as ArrayList<RemoteFile>).add(f)
    }

    /**
     * Names ending in "png" never qualify. Other files qualify only at 131072 bytes (128 KiB) or
     * more, so a 100,000-byte JPG returns false.
     */
    fun canHaveEXIFThumbnail(): Boolean {
        return if (this.filename.lowercase().endsWith("png")) {
            false
        } else this.length >= 128 * 1024
    }

    fun isMetadata(): Boolean {
        return this.isXMP
    }

    /**
     * Filter codes: 0 any media, 1 image, 2 RAW, 3 video, 4 JPG, 5 PNG, 6 HEIC, 7 new, 8 sent.
     * Unknown codes return false. "or" does not short-circuit, so all three checks run for code 0.
     */
    fun canFilter(filter: Int): Boolean {
        return when (filter) {
            0 -> this.isImage() or this.isVideo() or this.isRAW()
            1 -> this.isImage()
            2 -> this.isRAW()
            3 -> this.isVideo()
            4 -> this.isJPG()
            5 -> this.decryptedFilename.lowercase()
                .endsWith(("png"))
            6 -> this.decryptedFilename.lowercase()
                .endsWith("heic")
            7 -> this.isNew
            8 -> (!this.isNew)
            else -> false
        }
    }

    /**
     * Case-insensitive suffix test with no dot required, so "photo.XMP" matches.
     */
    val isXMP: Boolean
        get() = this.filename.lowercase().endsWith("xmp")

    /**
     * Returns the first asset that is not a video, RAW or XMP file, such as the JPG of a RAW+JPG
     * pair. With no assets, or none that qualify, this file itself is returned.
     */
    fun getRepresentation(): RemoteFile {
        for (file in this.assets) {
            if (file.isVideo() || file.isRAW() || file.isMetadata()) {
                continue
            }
            return file
        }
        return this
    }

    fun makeDefault(makeDefault: Boolean) {
        isDefault = makeDefault
    }

    open fun getTitleContent(): String {
        return filename
    }

    open fun getAttributedTitleContent(): Spannable? {
        return null
    }

    /**
     * Folders show only their creation date. Files fill the localized image_size_date format with
     * the formatted size first, then the date.
     */
    open fun getLine1Content(): String {
        val formatter = DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT,
            Locale.getDefault()
        )
        if (this.isDirectory) {
            return formatter.format(creationDate)
        }
        // Image size, date
        val sizeformat = PhotoSyncApp.getAppContext().resources.getString(R.string.image_size_date)
        return String.format(sizeformat, length.formattedFileSize(), formatter.format(creationDate))
    }

    open fun getLine2Content(): String {
        if (this.isVideo()) {
            val durationSeconds = 0L / 60
        }
        return ""
    }

    /**
     * Videos get the video viewer placeholder. RAW and every other file get the photo placeholder
     * for the current theme.
     */
    fun getViewerPlaceHolderDrawable(): Int {
        if (this.isVideo()) {
            return PhotoSyncApp.getResourceForTheme(
                R.drawable.video_viewer_light,
                R.drawable.video_viewer_dark
            )
        } else if (this.isRAW()) {
            return PhotoSyncApp.getResourceForTheme(
                R.drawable.photo_viewer_light,
                R.drawable.photo_viewer_dark
            )
        } else {
            return PhotoSyncApp.getResourceForTheme(
                R.drawable.photo_viewer_light,
                R.drawable.photo_viewer_dark
            )
        }
    }

    @Throws(IOException::class)
    open fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        return 0
    }

    open fun isGallery(): Boolean {
        return false
    }

    open fun isHttpBased(): Boolean {
        return false
    }

    open fun isWriteable(): Boolean {
        return true
    }

    /**
     * Format "fullpath-serviceIdentifier", for example "/a/b.jpg-svc1", so the same path on two
     * services stays distinct. The thumbnail cache paths hash this string.
     */
    open fun getUniqueIdentifier(): String {
        return String.format("%1\$s-%2\$s", this.fullpath, this.serviceIdentifier)
    }

    open fun getAsInputStream(): InputStream? {
        return null
    }

    open fun asThumbnailInputStream(size: Size): InputStream? {
        return null
    }



    /**
     * Grouped assets defer to their head, so every asset of a group shares one thumbnail file. For
     * a hash starting "abcdef", the path is cacheDir/abc/def/abcdef…-square. The shard folders are
     * created as a side effect, even when the caller only checks existence.
     */
    open fun getCustomSquareThumbnailPath(): File {
        val parent = this.parent
        if (parent != null) {
            return parent.getCustomSquareThumbnailPath()
        }
        val identifier = this.encode(this.getUniqueIdentifier()) + "-square"
        var file = File(PhotoSyncApp.getCustomImageCacheDir(), identifier.substring(0, 3))
        file = File(file, identifier.substring(3, 6))
        if (!file.exists()) {
            file.mkdirs()
        }
        return File(file, identifier)
    }

    /**
     * Same layout as the square path, with the suffix "-aspect" and the same deferral to the group
     * head.
     */
    open fun getCustomAspectThumbnailPath(): File {
        val parent = this.parent
        if (parent != null) {
            return parent.getCustomAspectThumbnailPath()
        }
        val identifier = this.encode(this.getUniqueIdentifier()) + "-aspect"
        var file = File(PhotoSyncApp.getCustomImageCacheDir(), identifier.substring(0, 3))
        file = File(file, identifier.substring(3, 6))
        if (!file.exists()) {
            file.mkdirs()
        }
        return File(file, identifier)
    }

    /**
     * Checking existence creates the shard folders through getCustomAspectThumbnailPath().
     */
    fun hasCustomAspectThumbnail(): Boolean {
        val parent = this.parent
        if (parent != null) {
            return parent.hasCustomAspectThumbnail()
        }
        if (this.getCustomAspectThumbnailPath().exists()) {
            return true
        }
        return false
    }

    /**
     * Resolves through the group head, like the aspect check, and creates its shard folders the
     * same way.
     */
    fun hasCustomSquareThumbnail(): Boolean {
        val parent = this.parent
        if (parent != null) {
            return parent.hasCustomSquareThumbnail()
        }
        if (this.getCustomSquareThumbnailPath().exists()) {
            return true
        }
        return false
    }

    /**
     * A null bitmap writes nothing. The result is true in every case, whether or not a file was
     * saved.
     */
    fun createAllThumbnailsFromBitmap(bmp: Bitmap?): Boolean {
        if (bmp != null) {
            val aspectPath = getCustomAspectThumbnailPath()
            val squarePath = getCustomSquareThumbnailPath()

            // square
            val cropped = BitmapUtil.cropToSquare(bmp)
            if (cropped != null) {
                // The square side is 255 scaled by screen density, for example 510 by 510 pixels
                // at density 2.0. Scaling uses no filtering.
                val scaled = Bitmap.createScaledBitmap(
                    cropped,
                    Math.round(255f * PhotoSyncApp.density()),
                    Math.round(255f * PhotoSyncApp.density()),
                    false
                )
                saveBitmapToFile(scaled, squarePath)
            }

            // aspect
            var ratio = (bmp.width * 1.0) / (bmp.height * 1.0)
            var api_thumb_width = bmp.width
            var api_thumb_height = bmp.height
            if (ratio > 1.0 / 1.0) {
                api_thumb_width = Math.round(390 * PhotoSyncApp.density())
                api_thumb_height = Math.round(api_thumb_width / ratio).toInt()
            } else {
                api_thumb_height = Math.round(390 * PhotoSyncApp.density())
                api_thumb_width = Math.round(api_thumb_height * ratio).toInt()
            }

            val thumbnail = Bitmap.createScaledBitmap(bmp, api_thumb_width, api_thumb_height, false)
            saveBitmapToFile(thumbnail, aspectPath)
        }

        return true
    }

    /**
     * Base default that produces no thumbnails and returns false. The protected overload below
     * does the work when given a client.
     */
    open fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        return false
    }

    protected fun createAllThumbnails(
        task: CoroutinesAsyncTask<*, *, *>?,
        client: AbstractPhotoSyncTransferClient
    ): Boolean {
        // Locks on this instance so concurrent calls for the same file run one at a time.
        // Cancellation is checked before and after the EXIF read, since that read may be slow, and
        // a cancelled task returns false before anything is written.
        synchronized(this) {
            if (task != null && task.isCancelled()) {
                return false
            }

            val aspectPath = getCustomAspectThumbnailPath()
            val squarePath = getCustomSquareThumbnailPath()

            // Reads EXIF from the group's representative, for example the JPG of a RAW+JPG pair,
            // not from the head itself. A null thumbnail writes nothing but still returns true.
            val fileRep = this.getRepresentation()
            val thumbnail = client.readExifThumbnail(fileRep, task)
            if (task != null && task.isCancelled()) {
                return false
            }

            if (thumbnail != null) {
                // Squared Thumbnail
                val squaredThumbnail = BitmapUtil.cropToSquare(thumbnail)
                if (squaredThumbnail != null) {
                    val scaledThumbnail = Bitmap.createScaledBitmap(
                        squaredThumbnail,
                        Math.round(255f * PhotoSyncApp.density()),
                        Math.round(255f * PhotoSyncApp.density()),
                        false
                    )
                    saveBitmapToFile(scaledThumbnail, squarePath)
                }

                // Aspect Thumbnail
                var ratio = (thumbnail.width * 1.0) / (thumbnail.height * 1.0)
                // Both branches below overwrite these zeros. Sizing matches
                // createAllThumbnailsFromBitmap.
                var api_thumb_width = 0
                var api_thumb_height = 0
                if (ratio > 1.0 / 1.0) {
                    api_thumb_width = Math.round(390 * PhotoSyncApp.density())
                    api_thumb_height = Math.round(api_thumb_width / ratio).toInt()
                } else {
                    api_thumb_height = Math.round(390 * PhotoSyncApp.density())
                    api_thumb_width = Math.round(api_thumb_height * ratio).toInt()
                }

                val aspectThumbnail = Bitmap.createScaledBitmap(thumbnail, api_thumb_width, api_thumb_height, false)
                saveBitmapToFile(aspectThumbnail, aspectPath)
            }
            return true
        }
    }

    /**
     * Writes a JPEG at quality 100, and use closes the stream even on failure. Any exception,
     * including a null file, is logged at debug level and gives null instead of propagating.
     */
    fun saveBitmapToFile(image: Bitmap, f: File?): File? {
        try {
            val fOut: OutputStream = FileOutputStream(f)
            fOut.use { image.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            return f
        } catch (e: Exception) {
            Logger.getLogger(TAG)
                .debug(PhotoSyncApp.getLogInfo() + "error saving bitmap to " + if (f != null) f.absolutePath else "")
            return null
        }
    }

    /**
     * The display name doubles as the string form.
     */
    override fun toString(): String {
        return filename
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals. The Int sum wraps on overflow.
        return this.fullpath.hashCode() + this.serviceIdentifier.hashCode()
    }

    /**
     * Hex-encodes an MD5 digest of s. Each of the 16 bytes adds two zero-padded hex digits, so the
     * result is 32 characters long, enough for the substring(0, 3) and substring(3, 6) shards
     * used by the thumbnail paths.
     */
    protected fun encode(s: String): String {
        try {
            val md = MessageDigest.getInstance("MD5")
            md.update(s.toByteArray())
            val bytes = md.digest()
            val sb = StringBuffer()
            for (byte in bytes) {
                sb.append(String.format("%02x", 0xff.and(byte.toInt())))
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // If MD5 is unavailable, the input string itself is returned unhashed.
        return s
    }

    /**
     * Name of the folder holding this file, taken from getDirectory().
     */
    open fun getParentFolderName(): String {
        return getDirectory().lastPathComponent()
    }

    /**
     * Two files are equal when serviceIdentifier and fullpath match. Names, dates and lengths are
     * ignored, which keeps equals consistent with hashCode. A null argument is never equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null) {
            val other = other as RemoteFile
            if (this.serviceIdentifier == other.serviceIdentifier) {
                if (this.fullpath == other.fullpath) {
                    return true
                }
            }
            return false
        } else {
            return false
        }
    }

    open val requiresSerialExecution = false

    /**
     * Property initializers run first, then these assignments. The stored isNew becomes true, but
     * the getter still hides it for directories.
     */
    constructor() {
        fullpath = ""
        thumbnailCreationState = STATE_NONE
        isDirectory = false
        contentType = ""
        alternateName = ""
        creationDate = Date()
        lastModificationDate = Date()

        length = 0
        sequence = 0
        isNew = true
        serviceIdentifier = ""
        isRAWJPG = false
        parent = null
    }

    /**
     * A null path is stored as "", which makes filename read "/".
     */
    constructor(path: String?) {
        fullpath = path ?: ""
        isDirectory = false
        contentType = ""
        alternateName = ""
        creationDate = Date()
        lastModificationDate = Date()

        length = 0
        sequence = 0
        isNew = true
        serviceIdentifier = ""
    }

    /**
     * Only fullpath is read from rep, and it becomes "" if the key is missing. rep is kept as
     * jsonRepresentation, so filename can come from its KEY_FILENAME. contentType and the other
     * keys are not applied.
     */
    constructor(rep: JSONObject) {
        fullpath = rep.optString(KEY_FULLPATH)
        isDirectory = false
        contentType = ""
        alternateName = ""
        creationDate = Date()
        lastModificationDate = Date()

        length = 0
        sequence = 0
        isNew = true
        serviceIdentifier = ""

        jsonRepresentation = rep
    }


    companion object {
        val TAG: String = "RemoteFile"
        const val KEY_FULLPATH = "fullpath"
        const val KEY_FILENAME = "filename"
        const val KEY_CONTENTTYPE = "contentType"
        const val KEY_SPECIALFOLDER = "specialfolder"
        const val KEY_PARENTFOLDER = "parentfolder"

        /**
         * Reads the persisted state from AppPreferences, not the in-memory flag. Directories are
         * never new.
         */
        @JvmStatic
        fun isNew(f: RemoteFile): Boolean {
            if (f.isDirectory) {
                return false
            } else {
                return AppPreferences.isNew(f)
            }
        }

        /**
         * The exact inverse of isNew(f), so directories always count as received.
         */
        @JvmStatic
        fun isReceived(f: RemoteFile): Boolean {
            return !isNew(f)
        }

        const val STATE_NONE = 0
        const val STATE_CREATED = 1
        const val STATE_IMPOSSIBLE = 2
        const val STATE_STOPPED = 3
    }
}
