/*
 * Represents one Dropbox entry as a RemoteFile, built either from a bare path or from a
 * Dropbox-style metadata JSON object. The JSON constructors map the entry's tag, dates, size,
 * paths and sharing ids onto RemoteFile fields and then keep the JSON itself. jsonRepresentation
 * hands that kept JSON back, or builds one from the current fields when none was kept. Stream,
 * header and chunk reads create a DropboxRESTClient from whichever app-level service configuration
 * is present. Thumbnails instead use the file's own configuration through
 * DropboxRESTClient.getInstance.
 */
package com.elsavo.photosync.services.dropbox

import android.net.Uri
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.AppPreferences
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class DropboxFile : RemoteFile {
    companion object {
        private val TAG = "DropboxFile"
    }

    protected var _url: URL? = null
    var previewUrl = ""
    var pathLower = ""
    var pathDisplay = ""
    var fileId = ""
    var sharedFolderId = ""
    /**
     * True when the entry has its own shared folder id or sits inside a shared folder; shared
     * entries take their display name from the JSON "name".
     */
    var isShared = false

    /**
     * Leaves every Dropbox field blank and jsonRepresentation null, so the jsonRepresentation
     * getter later builds JSON from the current field values.
     */
    constructor(path: String?) : super(path) {

    }

    constructor(entry: JSONObject) {
        // The trailing Z is matched as a literal, so parsed times are read in the formatter's
        // default time zone.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

        // Only entries tagged "file" read client_modified; any other entry gets the current time
        // for both dates.
        if (entry.optString(".tag") == "file") {
            try {
                // A missing or malformed client_modified makes parse throw, so the date falls back
                // to the current time.
                lastModificationDate = df.parse(entry.optString("client_modified", ""))
            } catch (e: Exception) {
                lastModificationDate = Date()
            }

            try {
                // Creation date comes from the same client_modified value; if parsing fails it
                // copies the modification date, so the two dates always agree.
                creationDate = df.parse(entry.optString("client_modified", ""))
            } catch (e: Exception) {
                creationDate = lastModificationDate
            }
        } else {
            creationDate = Date()
            lastModificationDate = creationDate
        }
        contentType = MediaFile.mimeType(entry.optString("name", ""))
        // Any tag other than "file", including a missing tag, counts as a directory.
        this.isDirectory = (entry.optString(".tag") != "file")
        sharedFolderId = entry.optString("shared_folder_id", "")
        // A shared_folder_id marks the entry as the root of a shared folder: it becomes shared and
        // is forced to be a directory, even if it is tagged as a file.
        if (sharedFolderId.length > 0) {
            isShared = true
            this.isDirectory = true
        }
        val parentSharedFolderId = entry.optString("parent_shared_folder_id", "")
        // Being inside a shared folder only sets isShared; the directory flag still follows the
        // tag.
        if (parentSharedFolderId.length > 0) {
            isShared = true
        }
        previewUrl = entry.optString("preview_url", "")
        pathLower = entry.optString("path_lower", "")
        pathDisplay = entry.optString("path_display", "")
        fileId = entry.optString("id", "")

        // Size is read only for files; folders, and files without a size, get 0.
        length =
            if (entry.optString(".tag") == "file") entry.optLong("size", 0L) else 0L
        // path_display is preferred; the "fullpath" fallback is the key the jsonRepresentation
        // getter writes, so JSON built by this class can be read back in.
        fullpath = entry.optString("path_display", "")
        if (fullpath.length == 0) {
            run {
                fullpath = entry.optString("fullpath", "")
            }
        }
        filename = entry.optString("filename", "")
        alternateName = entry.optString("alternateName", "")
        if (alternateName.isEmpty() && filename.equals("/")) {
        }

        // Runs after alternateName is read, so for shared entries the JSON "name" replaces any
        // stored alternateName.
        if (isShared) {
            alternateName = entry.optString("name", "")
        }
        // Runs after the path fallback, so a non-empty preview_url always wins: an entry with
        // path_display "/a.jpg" and a preview URL ends up with fullpath set to the preview URL.
        if (previewUrl.isNotEmpty()) {
            fullpath = previewUrl
        }

        serviceIdentifier = ""
        // Called only after every other field is filled, so isNew sees the fully populated file.
        isNew = AppPreferences.isNew(this)

        // Because the entry is kept, the getter returns this original JSON rather than a
        // synthesized one.
        jsonRepresentation = entry
    }

    /**
     * Uses the same mapping as the other JSON constructor but accepts null: a null entry returns
     * at once, leaving every field at its default and jsonRepresentation null.
     */
    constructor(entry: JSONObject?, identifier: String) {
        if (null == entry) {
            return
        }

        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

        if (entry.optString(".tag") == "file") {
            try {
                lastModificationDate = df.parse(entry.optString("client_modified", ""))
            } catch (e: Exception) {
                lastModificationDate = Date()
            }

            try {
                creationDate = df.parse(entry.optString("client_modified", ""))
            } catch (e: Exception) {
                creationDate = lastModificationDate
            }
        } else {
            creationDate = Date()
            lastModificationDate = creationDate
        }
        contentType = MediaFile.mimeType(entry.optString("name", ""))
        this.isDirectory = (entry.optString(".tag") != "file")
        sharedFolderId = entry.optString("shared_folder_id", "")
        if (sharedFolderId.length > 0) {
            isShared = true
            this.isDirectory = true
        }
        val parentSharedFolderId = entry.optString("parent_shared_folder_id", "")
        if (parentSharedFolderId.length > 0) {
            isShared = true
        }
        previewUrl = entry.optString("preview_url", "")
        pathLower = entry.optString("path_lower", "")
        pathDisplay = entry.optString("path_display", "")
        fileId = entry.optString("id", "")

        length =
            if (entry.optString(".tag") == "file") entry.optLong("size", 0L).toLong() else 0L
        fullpath = entry.optString("path_display", "")
        if (fullpath.length == 0) {
            run {
                fullpath = entry.optString("fullpath", "")
            }
        }
        filename = entry.optString("filename", "")
        alternateName = entry.optString("alternateName", "")
        if (alternateName.isEmpty() && filename.equals("/")) {
        }

        if (isShared) {
            alternateName = entry.optString("name", "")
        }
        if (previewUrl.isNotEmpty()) {
            fullpath = previewUrl
        }

        serviceIdentifier = ""
        isNew = AppPreferences.isNew(this)

        jsonRepresentation = entry
    }

    override var jsonRepresentation: JSONObject? = null
        get() {
            // A stored value, such as the entry kept by a JSON constructor, is returned as is; the
            // object below is only built when nothing was stored.
            if (null != field) {
                return field
            }

            val `object` = JSONObject()
            try {
                `object`.put("sharedFolderId", sharedFolderId)
                `object`.put("alternateName", alternateName)
                `object`.put("preview_url", previewUrl)
                `object`.put("path_lower", pathLower)
                `object`.put("id", fileId)
                `object`.put("fullpath", fullpath)
                // The filename falls back to the last path segment of fullpath when there is no
                // alternateName.
                if (alternateName.isNotEmpty()) {
                    `object`.put("filename", alternateName)
                } else {
                    var path = fullpath
                    // A trailing slash is dropped first, so "/Photos/Trip/" becomes "/Photos/Trip"
                    // and its last segment is "Trip".
                    if (fullpath.endsWith("/")) {
                        path = fullpath.substring(0, fullpath.length - 1)
                    }
                    var lastIndexOf = path.lastIndexOf('/')
                    if (lastIndexOf == -1) {
                        path.length
                    }
                    // If there is no slash, lastIndexOf is -1 and substring(0) keeps the whole
                    // path, so "a.jpg" gives "a.jpg".
                    val substring = path.substring(lastIndexOf + 1)
                    // The root "/" becomes "" after trimming, and that empty segment is stored as
                    // "/".
                    if (substring.length == 0) {
                        `object`.put("filename", "/")
                    } else {
                        `object`.put("filename", substring)
                    }
                }
            } catch (e: JSONException) {
                // On a JSONException the partly filled object is still returned.
                e.printStackTrace()
            }
            return `object`
        }
        set(value) {
            field = value
        }

    override fun toString(): String {
        return filename
    }

    override fun getFilenameVisualisation(): String {
        return if (alternateName.isNotEmpty()) {
            alternateName
        } else filename
    }

    /**
     * Each configuration that is present replaces the client chosen before it, so the cross-target
     * configuration wins over settings, and settings win over active. If none is present, the !!
     * throws.
     */
    override fun getStreamUri(): Uri? {
        val activeServiceConfiguration = PhotoSyncApp.getActiveServiceConfiguration()
        var client: DropboxRESTClient? = null
        if (activeServiceConfiguration != null) {
            client = DropboxRESTClient(activeServiceConfiguration)
        }

        val settingsServiceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (settingsServiceConfiguration != null) {
            client = DropboxRESTClient(settingsServiceConfiguration)
        }
        val crossTargetServiceConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (crossTargetServiceConfiguration != null) {
            client = DropboxRESTClient(crossTargetServiceConfiguration)
        }

        return Uri.parse(client!!.downloadUrlForRemoteFile(this))
    }

    /**
     * Picks its client with the same precedence as getStreamUri: cross-target, then settings, then
     * active.
     */
    override fun additionalVideoStreamHeaders(): Map<String, String> {
        val activeServiceConfiguration = PhotoSyncApp.getActiveServiceConfiguration()
        var client: DropboxRESTClient? = null
        if (activeServiceConfiguration != null) {
            client = DropboxRESTClient(activeServiceConfiguration)
        }

        val settingsServiceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (settingsServiceConfiguration != null) {
            client = DropboxRESTClient(settingsServiceConfiguration)
        }
        val crossTargetServiceConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (crossTargetServiceConfiguration != null) {
            client = DropboxRESTClient(crossTargetServiceConfiguration)
        }

        return client!!.downloadHeadersForRemoteFile(this)
    }

    /**
     * Uses the first configuration present in the order active, settings, cross-target, which is
     * the reverse of the precedence in the stream methods. Returns 0 when no configuration is
     * present.
     */
    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {

        val activeServiceConfiguration = PhotoSyncApp.getActiveServiceConfiguration()
        if (activeServiceConfiguration != null) {
            return DropboxRESTClient(activeServiceConfiguration).readChunk(
                this,
                b,
                position,
                off,
                len
            )
        }
        val settingsServiceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (settingsServiceConfiguration != null) {
            return DropboxRESTClient(settingsServiceConfiguration).readChunk(
                this, b, position, off, len
            )
        }
        val crossTargetServiceConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (crossTargetServiceConfiguration != null) {
            return DropboxRESTClient(crossTargetServiceConfiguration).readChunk(
                this,
                b,
                position,
                off,
                len
            )
        }
        return 0
    }

    /**
     * Uses the file's own service configuration rather than the app-level ones used for streaming.
     */
    override fun asThumbnailInputStream(size: Size): InputStream? {
        return DropboxRESTClient.getInstance(getServiceConfiguration())
            .asThumbnailInputStream(this, size)
    }

    /**
     * Hands the base implementation the client for the file's own configuration.
     */
    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        return super.createAllThumbnails(
            task,
            DropboxRESTClient.getInstance(getServiceConfiguration())
        )
    }
}
