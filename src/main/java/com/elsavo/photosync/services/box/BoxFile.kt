package com.elsavo.photosync.services.box

import android.net.Uri
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * A Box item. fullpath holds the Box id of the file or folder, which every API call takes.
 */
class BoxFile : RemoteFile {
    var etag = ""

    /** Name of the folder the entry was listed in. */
    var parentName = ""

    constructor(path: String?) : super(path)

    /**
     * Builds the entry from a Box item of a folder listing ("type", "id", "name", "size", "etag",
     * "created_at", "modified_at"). Dates that cannot be parsed become now.
     */
    constructor(entry: JSONObject) : super() {
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        isDirectory = entry.optString("type") == "folder"
        fullpath = entry.optString("id", "")
        filename = entry.optString("name", "")
        etag = entry.optString("etag", "")
        length = if (isDirectory) 0L else entry.optLong("size", 0L)
        contentType = MediaFile.mimeType(filename)
        lastModificationDate = try {
            df.parse(entry.optString("modified_at", "")) ?: Date()
        } catch (e: Exception) {
            Date()
        }
        creationDate = try {
            df.parse(entry.optString("created_at", "")) ?: lastModificationDate
        } catch (e: Exception) {
            lastModificationDate
        }
        serviceIdentifier = "box"
        isNew = isNew(this)
    }

    override fun getParentFolderName(): String {
        return parentName
    }

    override fun getStreamUri(): Uri? {
        return Uri.parse(BoxRESTClient.getInstance(getServiceConfiguration()).downloadUrlForRemoteFile(this))
    }

    override fun additionalVideoStreamHeaders(): Map<String, String> {
        return BoxRESTClient.getInstance(getServiceConfiguration()).downloadHeadersForRemoteFile(this)
    }

    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        return BoxRESTClient.getInstance(getServiceConfiguration()).readChunk(this, b, position, off, len)
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        return BoxRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        if (isDirectory) {
            return true
        }
        return super.createAllThumbnails(task, BoxRESTClient.getInstance(getServiceConfiguration()))
    }
}
