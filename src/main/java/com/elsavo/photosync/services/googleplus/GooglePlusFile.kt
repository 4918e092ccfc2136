package com.elsavo.photosync.services.googleplus

import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * A Google Photos album or media item. fullpath holds the album or media item id; the library of
 * all photos is the album entry "PHOTOS". Media content is fetched from baseUrl with the size or
 * download parameters the Library API defines.
 */
class GooglePlusFile : RemoteFile {
    private var _baseUrl: String = ""
    val baseUrl: String
        get() = _baseUrl
    var mimeType = ""
    var userAccount = ""
    var parentId = ""

    /**
     * An album created by the app itself; only its title and id are known.
     */
    constructor(title: String, id: String) : super(id) {
        filename = title
        isDirectory = true
        serviceIdentifier = "googleplus"
    }

    /**
     * Builds an album (isAlbum) or a media item from its Library API JSON. A null album entry is
     * the library of all photos.
     */
    constructor(json: JSONObject?, isAlbum: Boolean, userAccount: String, parent: String) : super() {
        this.userAccount = userAccount
        this.parentId = parent
        serviceIdentifier = "googleplus"
        if (isAlbum) {
            isDirectory = true
            if (json == null) {
                fullpath = "PHOTOS"
                filename = PhotoSyncApp.appContext.resources.getString(R.string.photos)
            } else {
                fullpath = json.optString("id", "")
                filename = json.optString("title", "")
                _baseUrl = json.optString("coverPhotoBaseUrl", "")
            }
        } else if (json != null) {
            isDirectory = false
            fullpath = json.optString("id", "")
            filename = json.optString("filename", "")
            _baseUrl = json.optString("baseUrl", "")
            mimeType = json.optString("mimeType", "")
            contentType = if (mimeType.isNotEmpty()) mimeType else MediaFile.mimeType(filename)
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            df.timeZone = TimeZone.getTimeZone("UTC")
            creationDate = try {
                df.parse(json.optJSONObject("mediaMetadata")?.optString("creationTime", "") ?: "") ?: Date()
            } catch (e: Exception) {
                Date()
            }
            lastModificationDate = creationDate
            isNew = isNew(this)
        }
    }

    fun setBaseUrl(url: String?) {
        _baseUrl = url ?: ""
    }

    override fun isVideo(): Boolean {
        return if (mimeType.isNotEmpty()) mimeType.startsWith("video/") else super.isVideo()
    }

    override fun isImage(): Boolean {
        return if (mimeType.isNotEmpty()) mimeType.startsWith("image/") else super.isImage()
    }

    /**
     * URL of the original: "=d" downloads an image with its metadata, "=dv" a video.
     */
    val fetchUrl: String
        get() = if (isVideo()) "$baseUrl=dv" else "$baseUrl=d"

    /**
     * URL of a thumbnail of at most 512 pixels, or "" without a base URL.
     */
    val thumbnailUrl: String
        get() = if (baseUrl.isNotEmpty()) "$baseUrl=w512-h512" else ""

    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        return GooglePlusRESTClient.getInstance(getServiceConfiguration()).readChunk(this, b, position, off, len)
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        return GooglePlusRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        if (isDirectory) {
            return true
        }
        return super.createAllThumbnails(task, GooglePlusRESTClient.getInstance(getServiceConfiguration()))
    }
}
