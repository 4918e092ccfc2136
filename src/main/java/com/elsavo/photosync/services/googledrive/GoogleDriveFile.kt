/*
 * Wraps an ordinary Drive file, a whole shared drive, or a synthetic root folder as a RemoteFile,
 * so the app can browse, read and thumbnail them all the same way. Each constructor fills the
 * inherited metadata and packs the Drive file id and drive id into fullpath as serialized JSON,
 * which fileId and driveId parse back out. Byte reads and thumbnail creation are handed to
 * GoogleDriveRESTClient, built from whichever service configuration PhotoSyncApp holds. The
 * placeholder methods choose an icon from the form factor, the list or grid layout, the theme and
 * the kind of entry.
 */
package com.elsavo.photosync.services.googledrive

import android.util.Size
import com.google.api.services.drive.model.Drive
import com.google.api.services.drive.model.File
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.util.JSONUtil
import java.io.InputStream
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class GoogleDriveFile : RemoteFile {

    companion object {
        private const val TAG = "GoogleDriveFile"
        /**
         * Used as the fileId of the synthetic root folders built by the type constructor; the
         * shared-drives value is compared against fileId to choose its icons.
         */
        const val TYPE_SPECIAL_ROOT: String = "root_root"
        const val TYPE_SPECIAL_SHARED_DRIVES_ROOT: String = "root_shared"
        const val TYPE_SPECIAL_MY_DRIVES_ROOT: String = "root_my"

        /**
         * JSON keys inside fullpath, read back by fileId and driveId.
         */
        const val PATH_FILE_ID = "fileId"
        const val PATH_DRIVE_ID = "driveId"
    }

    /**
     * Name reported by Drive; written into jsonRepresentation under "filename", so it normally
     * becomes the filename.
     */
    protected var fn: String? = null
    protected var _thumb: String? = null
    protected var _url: String? = null
    private var parentFolder: String = ""
    /**
     * Set only through the filename setter; while it is empty, the getter derives the name
     * instead.
     */
    private var _filename: String = ""


    /**
     * Builds the entry for an ordinary Drive file listed under parent; missing timestamps become
     * the current time and a missing size becomes 0.
     */
    constructor(df: File, identifier: String, parent: String): super() {
        var date: Date
        try {
            // createdTime can be null on the Drive model; reading .value then throws, and the
            // catch falls back to now.
            date = Date(df.createdTime.value)
        } catch (e: NullPointerException) {
            date = Date()
        }
        creationDate = date
        try {
            date = Date(df.modifiedTime.value)
        } catch (e: NullPointerException) {
            date = Date()
        }
        lastModificationDate = date
        contentType = try {
            df.mimeType
        } catch (e: NullPointerException) {
            df.name
        }
        // size is a nullable boxed Long, so a null size gives 0 instead of an exception.
        length = df.size?.toLong() ?: 0L
        isDirectory = contentType == "application/vnd.google-apps.folder"
        // The inner call stores the file id and the outer call adds the drive id, giving the
        // string that fileId and driveId later parse.
        fullpath = JSONUtil.serializeObject(JSONUtil.addObjectForKey(PATH_DRIVE_ID, df.driveId, JSONUtil.addObjectForKey(PATH_FILE_ID, df.id, JSONObject())))
        fn = df.name
        parentFolder = parent
        _thumb = df.thumbnailLink
        serviceIdentifier = identifier
        // Runs last because isNew receives this object, after fullpath and the other fields are
        // set.
        isNew = AppPreferences.isNew(this)
    }

    /**
     * Builds a folder entry for a whole shared drive: no parent, size 0, "/" as file id and the
     * drive's own id as driveId.
     */
    constructor(drive: Drive, identifier: String): super() {
        var date : Date
        try {
            date = Date(drive.createdTime.value)
        } catch (e: NullPointerException) {
            date = Date()
        }
        creationDate = date
        // Shared drives only expose a creation time, so it doubles as the modification date
        try {
            date = Date(drive.createdTime.value)
        } catch (e: NullPointerException) {
            date = Date()
        }
        lastModificationDate = date
        contentType = "application/vnd.google-apps.folder"
        length = 0
        isDirectory = contentType == "application/vnd.google-apps.folder"
        fullpath = JSONUtil.serializeObject(JSONUtil.addObjectForKey(PATH_DRIVE_ID, drive.id, JSONUtil.addObjectForKey(PATH_FILE_ID, "/", JSONObject())))
        fn = drive.name
        _thumb = ""
        serviceIdentifier = identifier
    }

    /**
     * Builds a synthetic root folder whose type string becomes the fileId, with no drive id. For a
     * type other than the three constants fn stays null, the "filename" key is then dropped from
     * jsonRepresentation, and filename returns the literal "filename".
     */
    constructor(type: String, identifier: String): super(type) {
        contentType = "application/vnd.google-apps.folder"
        length = 0
        isDirectory = contentType == "application/vnd.google-apps.folder"
        fullpath = JSONUtil.serializeObject(JSONUtil.addObjectForKey(PATH_DRIVE_ID, null, JSONUtil.addObjectForKey(PATH_FILE_ID, type, JSONObject())))
        when(type) {
            TYPE_SPECIAL_ROOT -> fn = "/"
            TYPE_SPECIAL_SHARED_DRIVES_ROOT -> fn = PhotoSyncApp.getAppContext().getResources().getString(R.string.googledrive_shared_drives)
            TYPE_SPECIAL_MY_DRIVES_ROOT -> fn = PhotoSyncApp.getAppContext().getResources().getString(R.string.googledrive_my_drive)
        }
        serviceIdentifier = identifier
    }

    override fun getParentFolderName(): String {
        return parentFolder
    }

    /**
     * Parses fullpath on each read; without a fileId key, fullpath itself serves as the id.
     * Example: fullpath {"fileId":"abc"} yields "abc".
     */
    val fileId: String get() {
        return if(JSONUtil.deserializeObject(fullpath).has(PATH_FILE_ID)) JSONUtil.stringForKey(PATH_FILE_ID, JSONUtil.deserializeObject(fullpath), fullpath) else fullpath
    }

    /**
     * Null when the parsed fullpath has no fileId key.
     */
    val driveId: String? get() {
        return if(JSONUtil.deserializeObject(fullpath).has(PATH_FILE_ID)) JSONUtil.stringForKey(PATH_DRIVE_ID, JSONUtil.deserializeObject(fullpath)) else null
    }

    /**
     * Never null: a missing thumbnail link becomes an empty string.
     */
    val thumbnailLink: String get() {
        val thumb = _thumb
        if (thumb != null)
            return thumb
        return ""
    }

    val downloadUrl: String get() {
        val url = _url
        if (url != null)
            return url
        return ""
    }

    /**
     * Each read builds a fresh object from fullpath, fn and parentFolder; the getter does not
     * consult the stored field.
     */
    override var jsonRepresentation: JSONObject? = null
        get() {
            var jsonObject = JSONObject()
            try {
                jsonObject.put("fullpath", fullpath)
                jsonObject.put("filename", fn)
                jsonObject.put("parentfolder", parentFolder)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return jsonObject
        }
        set(value) {
            field = value
        }

    /**
     * Resolution order: an explicitly set name, then the "filename" entry of jsonRepresentation,
     * then fn. Because the jsonRepresentation getter always returns an object, the second branch
     * answers whenever no name was set.
     */
    override var filename: String
        get() {
        if (_filename.length > 0) {
            return _filename
        }
        val jsonRep = jsonRepresentation
        if (jsonRep != null) {
            return jsonRep.optString("filename", "filename")
        }
        return fn ?: "filename"
    }

        set(value) {
        _filename = value
    }

    override fun toString(): String {
        return filename
    }

    /**
     * Asks for up to len bytes at position into b at off, using a new client built from the first
     * non-null configuration among active, settings and cross-target; with none it reads nothing
     * and returns 0.
     */
    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        val activeServiceConfiguration = PhotoSyncApp.getActiveServiceConfiguration()
        if (activeServiceConfiguration != null) {
            return GoogleDriveRESTClient(activeServiceConfiguration).readChunk(this, b, position, off, len)
        }
        val settingsServiceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (settingsServiceConfiguration != null) {
            return GoogleDriveRESTClient(settingsServiceConfiguration).readChunk(this, b, position, off, len)
        }
        val crossTargetServiceConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (crossTargetServiceConfiguration != null) {
            return GoogleDriveRESTClient(crossTargetServiceConfiguration).readChunk(this, b, position, off, len)
        }
        return 0
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        // Unlike readChunk, uses this file's own configuration through getInstance.
        return GoogleDriveRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    /**
     * Directories need no thumbnails and report success at once. Otherwise the same configuration
     * order as readChunk picks the client for the inherited overload; with no configuration
     * nothing is generated and true is still returned.
     */
    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        if (this.isDirectory)
            return true

        if (PhotoSyncApp.getActiveServiceConfiguration() != null) {
            return createAllThumbnails(task, GoogleDriveRESTClient.getInstance(PhotoSyncApp.getActiveServiceConfiguration()) as AbstractPhotoSyncTransferClient)
        } else if (PhotoSyncApp.getSettingsServiceConfiguration() != null) {
            return createAllThumbnails(task, GoogleDriveRESTClient.getInstance(PhotoSyncApp.getSettingsServiceConfiguration()) as AbstractPhotoSyncTransferClient)
        } else if (PhotoSyncApp.getCrossTargetServiceConfiguration() != null) {
            return createAllThumbnails(task, GoogleDriveRESTClient.getInstance(PhotoSyncApp.getCrossTargetServiceConfiguration()) as AbstractPhotoSyncTransferClient)
        }
        return true
    }

    /**
     * Only the shared-drives root gets the shared icon; every other folder gets the generic one,
     * each chosen per theme.
     */
    override fun getSettingsFolderPlaceholderDrawable(): Int {
        return if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
            if (fileId == TYPE_SPECIAL_SHARED_DRIVES_ROOT) R.drawable.folder_shared_settings_dark else R.drawable.folder_settings_dark
        } else {
            if (fileId == TYPE_SPECIAL_SHARED_DRIVES_ROOT) R.drawable.folder_shared_settings_light else R.drawable.folder_settings_light
        }
    }

    /**
     * Tablets get list or large grid icons; phones get list icons for folders but small grid icons
     * for files in both layouts. Folders test the shared-drives root first, then an encrypted
     * name; RAW and other non-video files share the photo icon.
     */
    override fun getRemoteFilePlaceholderDrawable(isTablet: Boolean, isList: Boolean): Int {
        if (isTablet) {
            if (this.isDirectory) {
                if (fileId == TYPE_SPECIAL_SHARED_DRIVES_ROOT) {
                    return if (isList) {
                        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.folder_shared_list_dark else R.drawable.folder_shared_list_light
                    } else {
                        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.folder_shared_grid_large_dark else R.drawable.folder_shared_grid_large_light
                    }
                }
                return if (isList) {
                    if (hasEncryptedName)
                        R.drawable.folder_encryption_list
                    else
                        R.drawable.folder_list_dark
                } else {
                    if (hasEncryptedName)
                        R.drawable.folder_encryption_grid_large
                    else
                        R.drawable.folder_grid_large_dark
                }
            }

            return if (isList) {
                if (this.isRAW()) {
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.photo_grid_small_dark else R.drawable.photo_grid_small_light
                } else if (this.isVideo()) {
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.video_grid_small_dark else R.drawable.video_grid_small_light
                } else {
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.photo_grid_small_dark else R.drawable.photo_grid_small_light
                }
            } else {
                if (this.isRAW()) {
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.photo_grid_large_dark else R.drawable.photo_grid_large_light
                } else if (this.isVideo()) {
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.video_grid_large_dark else R.drawable.video_grid_large_light
                } else {
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.photo_grid_large_dark else R.drawable.photo_grid_large_light
                }
            }
        }

        if (this.isDirectory) {
            return if (isList) {
                if (fileId == TYPE_SPECIAL_SHARED_DRIVES_ROOT)
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.folder_shared_list_dark else R.drawable.folder_shared_list_light
                else
                    if (hasEncryptedName)
                        R.drawable.folder_encryption_list
                    else
                        R.drawable.folder_list_dark
            } else {
                if (fileId == TYPE_SPECIAL_SHARED_DRIVES_ROOT) {
                    if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.folder_shared_grid_small_dark else R.drawable.folder_shared_grid_small_light
                } else {
                    if (hasEncryptedName)
                        R.drawable.folder_encryption_grid_small
                    else
                        R.drawable.folder_grid_small_dark
                }
            }
        }

        // Phone files: the isList flag is not consulted here.
        return if (isRAW()) {
            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.photo_grid_small_dark else R.drawable.photo_grid_small_light
        } else if (isVideo()) {
            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.video_grid_small_dark else R.drawable.video_grid_small_light
        } else {
            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) R.drawable.photo_grid_small_dark else R.drawable.photo_grid_small_light
        }
    }
}
