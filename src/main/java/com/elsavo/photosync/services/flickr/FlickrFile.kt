/*
 * Models one Flickr media item as a RemoteFile, filled from either a typed Photo record or a raw
 * JSONObject. Both constructors map the same keys: id becomes the path, url_n/url_o the thumbnail
 * and original URLs, the title (or id) the base name, lastupdate seconds the modification date,
 * and datetaken the creation date. Streaming URI, headers and chunk reads build a FlickrRESTClient
 * from whichever app-level service configuration is set. Thumbnails use the shared client for this
 * file's own configuration. Display lines and placeholder icons come from app resources and the
 * current theme.
 */
package com.elsavo.photosync.services.flickr

import android.net.Uri
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.ISO8601
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.AppPreferences
import java.io.IOException
import java.io.InputStream
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.apache.log4j.Logger
import org.json.JSONObject

open class FlickrFile : RemoteFile {
    companion object {
        /**
         * Used as the log4j logger name when datetaken cannot be parsed.
         */
        var TAG: String = "FlickrFile"
    }

    /**
     * Title, or the id when the title is empty; the filename getter adds an extension to it when
     * needed.
     */
    protected var fn: String = ""
    var thumbnail: String = ""
    /**
     * Full-size URL; it is the thumbnail fallback and the source of the extension for
     * extensionless titles.
     */
    protected var original: String = ""
    /**
     * Pixel sizes from width_o/height_o, left at 0 when the service gives none.
     */
    protected var width: Int = 0
    protected var height: Int = 0
    private var isVideo = false
    private var parentFolder = ""
    @JvmField
    protected var photoCount: Int = 0
    @JvmField
    protected var videoCount: Int = 0

    constructor() : super()

    constructor(mediaObject: Photo, parent: String) : super() {
        // lastupdate is in seconds since the epoch; when it is absent, the current time in seconds
        // is used instead.
        val lastupdate: Long = mediaObject.lastupdate?.toLong() ?: (Date().time / 1000)

        this.height = mediaObject.height_o ?: 0
        this.width = mediaObject.width_o ?: 0
        this.parentFolder = parent

        this.setVideo(mediaObject.media?.equals("video") ?: false)

        // Provisional values; both dates are overwritten further down once lastupdate and
        // datetaken are processed.
        this.creationDate = Date()
        this.lastModificationDate = Date()
        this.length = 0
        this.isDirectory = false
        this.fullpath = mediaObject.id ?: ""
        this.serviceIdentifier = "flickr"
        this.thumbnail = mediaObject.url_n ?: ""
        this.original = mediaObject.url_o ?: ""
        // Items without a url_n still get a thumbnail by reusing the original URL.
        if (this.thumbnail.isEmpty()) {
            this.thumbnail = this.original
        }
        fn = mediaObject.title ?: ""
        if (fn.isEmpty()) {
            fn = mediaObject.id ?: ""
        }
        // The MIME type is guessed from fn as it stands, so a title without an extension may yield
        // a different type than the extended filename.
        contentType = MediaFile.mimeType(fn)
        val date = Date()
        // Seconds are scaled to milliseconds, e.g. lastupdate 1700000000 becomes 1700000000000 ms.
        date.time = lastupdate * 1000
        this.lastModificationDate = date
        try {
            // A space-separated datetaken gets a T between date and time and a Z suffix, so it is
            // parsed as UTC; a null datetaken becomes just "Z", fails and falls into the catch.
            this.creationDate =
                ISO8601.toCalendar((mediaObject.datetaken ?: "").replace(" ", "T") + "Z").time
        } catch (e: Exception) {
            Logger.getLogger(TAG)
                .error(
                    PhotoSyncApp.logInfo + "Error parsing date " + (mediaObject.datetaken ?: "") + if (e.message != null) ": " + e.message else ""
                )
            // Any parse failure leaves the creation date at the current time rather than aborting
            // construction.
            this.creationDate = Date()
        }
        // Computed last so AppPreferences.isNew sees the fully populated path, dates and type.
        this.isNew = AppPreferences.isNew(this)
    }

    constructor(mediaObject: JSONObject, parent: String) : super() {
        // optString returns an empty string for a missing key, and toLong then throws; the catch
        // keeps this current-time default.
        var lastupdate = Date().time / 1000
        try {
            lastupdate = mediaObject.optString("lastupdate").toLong()
        } catch (ignored: NumberFormatException) {
        }

        // Same pattern: a missing or non-numeric height_o or width_o leaves the size at 0.
        this.height = 0
        try {
            this.height = mediaObject.optString("height_o").toInt()
        } catch (ignored: NumberFormatException) {
        }
        this.width = 0
        try {
            this.width = mediaObject.optString("width_o").toInt()
        } catch (ignored: NumberFormatException) {
        }
        this.parentFolder = parent

        // A missing media key yields an empty string, so the item is treated as a photo.
        this.setVideo(mediaObject.optString("media") == "video")

        this.creationDate = Date()
        this.lastModificationDate = Date()
        this.length = 0
        this.isDirectory = false
        // A missing id gives an empty path, and also an empty fallback name for fn.
        this.fullpath = mediaObject.optString("id")
        this.serviceIdentifier = "flickr"
        this.thumbnail = mediaObject.optString("url_n")
        this.original = mediaObject.optString("url_o")
        if (this.thumbnail.isEmpty()) {
            this.thumbnail = this.original
        }
        fn = mediaObject.optString("title")
        if (fn.isEmpty()) {
            fn = mediaObject.optString("id")
        }
        contentType = MediaFile.mimeType(fn)
        val date = Date()
        date.time = lastupdate * 1000
        this.lastModificationDate = date
        try {
            this.creationDate =
                ISO8601.toCalendar(
                    mediaObject.optString("datetaken").replace(" ", "T") + "Z"
                ).time
        } catch (e: Exception) {
            Logger.getLogger(TAG)
                .error(
                    PhotoSyncApp.logInfo + "Error parsing date " + mediaObject.optString("datetaken") + if (e.message != null) ": " + e.message else ""
                )
            this.creationDate = Date()
        }
        this.isNew = AppPreferences.isNew(this)
    }

    override fun isVideo(): Boolean = this.isVideo

    protected fun setVideo(value: Boolean) {
        this.isVideo = value
    }

    override fun isGallery(): Boolean = this.isDirectory

    override fun getParentFolderName(): String {
        return this.parentFolder
    }

    override var filename: String = ""
        get() {
            var filename = fn
            // Titles without an extension borrow the one of the original URL
            if (MediaFile.getFileExtensionFromUrl(filename).isEmpty()) {
                filename = String.format("%1\$s.%2\$s", fn, MediaFile.getFileExtensionFromUrl(original))
            }
            return filename
        }

    override fun getLine1Content(): String {
            // Uses the device locale's short date and time style, inserted into the taken_date
            // string resource.
            val df = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT,
                Locale.getDefault()
            )
            return String.format(
                PhotoSyncApp.getAppContext()
                    .getString(R.string.taken_date), df.format(this.creationDate)
            )
        }

    override fun getLine2Content(): String {
            val video_format = PhotoSyncApp.getAppContext().resources.getString(R.string.image_size_format)
            // Height is passed before width, so the image_size_format resource must order its
            // placeholders to match.
            return String.format(video_format, height, width)
        }

    override fun getStreamUri(): Uri {
        // Each later non-null configuration replaces the client, so cross-target beats settings,
        // which beats active; if all three are null, the !! throws a NullPointerException.
        var flickrClient: FlickrRESTClient? = null

        // Later configurations take precedence over earlier ones
        var configuration = PhotoSyncApp.getActiveServiceConfiguration()
        if (configuration != null) {
            flickrClient = FlickrRESTClient(configuration)
        }
        configuration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (configuration != null) {
            flickrClient = FlickrRESTClient(configuration)
        }
        configuration = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (configuration != null) {
            flickrClient = FlickrRESTClient(configuration)
        }
        return Uri.parse(flickrClient!!.downloadUrlForRemoteFile(this))
    }

    override fun additionalVideoStreamHeaders(): Map<String, String> {
        val headers: Map<String, String>
        var flickrClient: FlickrRESTClient? = null

        // Same precedence as getStreamUri, so headers come from the same client that supplies the
        // URL.
        var configuration = PhotoSyncApp.getActiveServiceConfiguration()
        if (configuration != null) {
            flickrClient = FlickrRESTClient(configuration)
        }
        configuration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (configuration != null) {
            flickrClient = FlickrRESTClient(configuration)
        }
        configuration = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (configuration != null) {
            flickrClient = FlickrRESTClient(configuration)
        }
        headers = flickrClient!!.downloadHeadersForRemoteFile(this)
        return headers
    }

    @Throws(IOException::class)
    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        val flickrClient: FlickrRESTClient
        // Unlike the two methods above, the first non-null configuration wins here (active, then
        // settings, then cross-target), and 0 bytes are returned when none is set.
        var configuration = PhotoSyncApp.getActiveServiceConfiguration()
        if (configuration != null) {
            flickrClient = FlickrRESTClient(configuration)
            return flickrClient.readChunk(this, b, position, off, len)
        }
        configuration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (configuration != null) {
            flickrClient = FlickrRESTClient(configuration)
            return flickrClient.readChunk(this, b, position, off, len)
        }
        configuration = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (configuration != null) {
            flickrClient = FlickrRESTClient(configuration)
            return flickrClient.readChunk(this, b, position, off, len)
        }
        return 0
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        // Uses the shared client for this file's own service configuration instead of the
        // app-level ones.
        val instance = FlickrRESTClient.getInstance(getServiceConfiguration())
        return instance.asThumbnailInputStream(
            this, size
        )
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        val instance = FlickrRESTClient.getInstance(getServiceConfiguration())
        // The cast selects the inherited createAllThumbnails overload that takes a transfer
        // client.
        return createAllThumbnails(task, instance as AbstractPhotoSyncTransferClient)
    }

    override fun getSettingsFolderPlaceholderDrawable(): Int {
        // Folders get a themed album-settings icon; anything else falls back to the base class.
        if (isDirectory) {
            return if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_settings_dark else R.drawable.album_settings_light
        }
        return super.getSettingsFolderPlaceholderDrawable()
    }

    override fun getRemoteFilePlaceholderDrawable(isTablet: Boolean, isList: Boolean): Int {
        if (isDirectory) {
            // Tablet and phone share the list icon and differ only in large versus small grid
            // icons; each is picked by dark or light theme.
            return if (isTablet) {
                if (isList) {
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_list_dark else R.drawable.album_list_light
                } else {
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_grid_large_dark else R.drawable.album_grid_large_light
                }
            } else {
                if (isList) {
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_list_dark else R.drawable.album_list_light
                } else {
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_grid_small_dark else R.drawable.album_grid_small_light
                }
            }
        }
        return super.getRemoteFilePlaceholderDrawable(isTablet, isList)
    }
}
