/*
 * Models one entry of the Lightroom service for the app's remote browser. An entry is either an
 * album, flagged as a directory with the path "/<album id>", or an asset, with the path "/<album
 * id>/<asset id>" and its asset id kept for the REST client. The two companion factories turn
 * parsed API resources into instances, fill the inherited RemoteFile fields and use the current
 * time when a date is missing. Thumbnail streams and thumbnail creation go through the shared
 * AdobeCloudRESTClient instance, fetched with this file's service configuration. The display
 * methods pick the text and the theme-dependent placeholder drawables.
 */
package com.elsavo.photosync.services.adobecloud

import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.formattedFileSize
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.AppPreferences
import java.io.InputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

/** A Lightroom album ("/<album id>", a directory) or an asset of an album ("/<album id>/<asset id>"). */
class AdobeCloudFile : RemoteFile {

    /**
     * Set only by the asset factory and left empty for albums; the REST client builds the asset
     * URLs for download and delete from it.
     */
    var assetId: String = ""
        private set
    /**
     * Holds the album id passed to the asset factory, not a title, and getParentFolderName returns
     * it.
     */
    private var albumName: String = ""
    private var name: String = ""
    /**
     * True only when the asset resource's subtype is exactly "video"; isImage and isVideo both
     * read it.
     */
    private var isVideoFile: Boolean = false

    constructor(path: String?) : super(path)

    constructor() : super()

    /**
     * Each read builds a new object holding only fullpath and the display name under "filename".
     */
    override var jsonRepresentation: JSONObject? = null
        get() {
            val json = JSONObject()
            try {
                json.put("fullpath", fullpath)
                json.put("filename", name)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return json
        }
        set(value) {
            field = value
        }

    /**
     * Lists and logs show the filename set by the factories, which for assets falls back to the
     * asset id.
     */
    override fun toString(): String = filename

    override fun getParentFolderName(): String = albumName

    /**
     * Any entry that is neither a directory nor a video counts as an image, including assets of
     * other subtypes.
     */
    override fun isImage(): Boolean = !isVideoFile && !isDirectory

    override fun isVideo(): Boolean = isVideoFile

    override fun isGallery(): Boolean = isDirectory

    /**
     * getInstance with a non-null configuration also swaps that configuration into the shared
     * client before the stream is requested.
     */
    override fun asThumbnailInputStream(size: Size): InputStream? =
        AdobeCloudRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this, size)

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        // Albums have no thumbnails to make, so they report success without calling the client.
        if (isDirectory) {
            return true
        }
        return createAllThumbnails(task, AdobeCloudRESTClient.getInstance(getServiceConfiguration()))
    }

    /**
     * Albums show only the short date; assets put the formatted size and that date into the
     * image_size_date resource pattern.
     */
    override fun getLine1Content(): String {
        val date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(creationDate)
        return if (isDirectory) date else String.format(
            PhotoSyncApp.getAppContext().resources.getString(R.string.image_size_date), length.formattedFileSize(), date)
    }

    override fun getLine2Content(): String = ""

    override fun getSettingsFolderPlaceholderDrawable(): Int =
        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.album_settings_dark else R.drawable.album_settings_light

    /**
     * Only albums get album art; for assets the superclass decides. The list style is checked
     * before the tablet flag, so a list on a tablet gets the list drawable.
     */
    override fun getRemoteFilePlaceholderDrawable(isTablet: Boolean, isList: Boolean): Int {
        if (!isDirectory) return super.getRemoteFilePlaceholderDrawable(isTablet, isList)
        val dark = PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK
        return when {
            isList -> if (dark) R.drawable.album_list_dark else R.drawable.album_list_light
            isTablet -> if (dark) R.drawable.album_grid_large_dark else R.drawable.album_grid_large_light
            else -> if (dark) R.drawable.album_grid_small_dark else R.drawable.album_grid_small_light
        }
    }

    companion object {
        /**
         * Parsing stops after the seconds, so "2021-03-04T10:11:12.345Z" reads as 10:11:12 UTC.
         * Null, empty or unparsable text gives null, and the callers then fall back to another
         * date.
         */
        private fun date(text: String?): Date? = try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text ?: "")
        } catch (e: Exception) {
            null
        }

        /** An album resource of `GET /v2/catalogs/{catalog}/albums`. */
        fun album(resource: JSONObject, identifier: String): AdobeCloudFile = AdobeCloudFile().apply {
            serviceIdentifier = identifier
            isDirectory = true
            // The path is only the album id with a leading slash, for example "/abc123"; a missing
            // id leaves just "/".
            fullpath = "/" + resource.optString("id")
            name = resource.optJSONObject("payload")?.optString("name").orEmpty()
            filename = name
            // With no "created" value the date is the time of parsing, and the modification date
            // then copies it.
            creationDate = date(resource.optString("created")) ?: Date()
            lastModificationDate = date(resource.optString("updated")) ?: creationDate
            // Runs last, so AppPreferences.isNew gets an object whose path, name and dates are
            // already filled.
            isNew = AppPreferences.isNew(this)
        }

        /** An asset embedded in a resource of `GET /v2/catalogs/{catalog}/albums/{album}/assets?embed=asset`. */
        fun asset(asset: JSONObject, album: String, identifier: String): AdobeCloudFile = AdobeCloudFile().apply {
            serviceIdentifier = identifier
            // optString gives an empty id when the resource has none.
            assetId = asset.optString("id")
            albumName = album
            val payload = asset.optJSONObject("payload") ?: JSONObject()
            val importSource = payload.optJSONObject("importSource") ?: JSONObject()
            // Without an import file name, the asset id becomes the display name.
            name = importSource.optString("fileName", assetId)
            filename = name
            fullpath = "/$album/$assetId"
            isVideoFile = asset.optString("subtype") == "video"
            // Missing size information leaves the length at 0.
            length = importSource.optLong("fileSize")
            contentType = MediaFile.mimeType(filename)
            // Capture date is preferred, then the server's creation date, then the current time.
            creationDate = date(payload.optString("captureDate")) ?: date(asset.optString("created")) ?: Date()
            lastModificationDate = date(asset.optString("updated")) ?: creationDate
            isNew = AppPreferences.isNew(this)
        }
    }
}
