/*
 * Wraps one OneDrive item, given as JSON, into a RemoteFile the rest of the app can list, display
 * and download. The constructor does all the parsing: it picks a display name, a creation date,
 * and whether the item is a directory, along with its size. It also packs the item's drive and
 * item ids (or site id) into a small JSON string stored as fullpath. The id getters and the URL
 * builders later unpack fullpath to address the item. The streaming, header and chunk methods
 * build a OneDriveRESTClient from whichever app-wide service configuration is present and hand
 * this file to it.
 */
package com.elsavo.photosync.services.onedrive

import android.net.Uri
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.AppPreferences
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

class OneDriveFile : RemoteFile {
    /**
     * Holds only the "name" key, set in the constructor to displayName when present, else name;
     * the filename getter and jsonRepresentation read it.
     */
    private val onedriveObject: JSONObject = JSONObject()
    /**
     * Taken from parentReference.name; stays empty when the item has no parentReference.
     */
    private var parentFolder: String = ""
    private var downloadUrl: String? = null
    override var filename: String = ""
        get() {
            // An explicitly set name wins; the constructor sets it from a "filename" key, so an
            // object rebuilt from jsonRepresentation output keeps its stored name.
            if (field.length > 0) {
                return field
            }
            // The jsonRepresentation getter never returns null, so for other items this branch
            // always runs once no name was set; special folders use the onedriveObject line below.
            if (!isSpecialFolder && jsonRepresentation != null) {
                return jsonRepresentation!!.optString("filename")
            }
            return onedriveObject.optString("name")
        }
        set(value) {
            field = value
        }

    @Throws(ParseException::class)
    private fun toCalendar(iso8601string: String?): Calendar {
        val calendar = GregorianCalendar.getInstance()
        var date = Date()
        // Null or shorter input, including the empty string optString returns for a missing key,
        // yields the current time without throwing.
        if (iso8601string != null && iso8601string.length >= 19) {
            val s = iso8601string.substring(0, 19)
            val format = SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss")
            format.timeZone = TimeZone.getTimeZone("UTC")
            // A 19-character prefix that does not match the pattern throws ParseException; the
            // constructor catches it and uses the current time.
            date = format.parse(s)
        }
        calendar.time = date
        return calendar
    }

    override fun getParentFolderName(): String {
        return parentFolder
    }

    private var isSpecialFolder = false
    /**
     * Encodes the four address parts as a JSON string in fullpath; if building it fails, fullpath
     * becomes empty, which the getters below treat as "no packed object".
     */
    private fun setFullPathObject(site: String, drive: String, id: String, isRemote: Boolean) {
        val o = JSONObject()
        var s: String? = ""
        try {
            o.put(FULLPATH_SITE_ID, site)
            o.put(FULLPATH_DRIVE_ID, drive)
            o.put(FULLPATH_ITEM_ID, id)
            o.put(FULLPATH_REMOTE, isRemote)
            s = o.toString()
        } catch (e: JSONException) {
            s = ""
        }
        fullpath = s
    }

    /**
     * A fullpath that is not JSON (a special folder's stored path, or an empty string) gives an
     * empty object, so driveId and itemId return "" and isSharedFolder is false.
     */
    fun fullPathObject(): JSONObject {
        val json: JSONObject = try {
            JSONObject(fullpath)
        } catch (e: JSONException) {
            JSONObject()
        }
        return json
    }

    /**
     * True only for directories built from a remoteItem, the only constructor branch that passes
     * isRemote as true.
     */
    val isSharedFolder: Boolean
        get() {
            val jsonObject = fullPathObject()
            return isDirectory && jsonObject.optBoolean(FULLPATH_REMOTE, false)
        }
    val driveId: String
        get() {
            val json = fullPathObject()
            return json.optString(FULLPATH_DRIVE_ID, "")
        }
    val itemId: String
        get() {
            val json = fullPathObject()
            return json.optString(FULLPATH_ITEM_ID, "")
        }

    fun getThumbnailUrl(baseUrl: String): String {
        val json: JSONObject = try {
            JSONObject(fullpath)
        } catch (e: JSONException) {
            JSONObject()
        }
        // An empty parse result means fullpath is not a packed object, so fullpath itself is used
        // as an item id under /me/drive. Otherwise the drive and item ids are unpacked and used
        // instead.
        val encodedpath = if (json.length() == 0) {
            String.format("/me/drive/items/%1\$s/thumbnails/0/medium/content", fullpath)
        } else {
            String.format("/drives/%1\$s/items/%2\$s/thumbnails/0/medium/content", driveId, itemId)
        }
        return baseUrl + encodedpath
    }

    fun getDownloadUrl(baseUrl: String): String {
        val json: JSONObject = try {
            JSONObject(fullpath)
        } catch (e: JSONException) {
            JSONObject()
        }
        // Same choice as getThumbnailUrl: a raw fullpath goes under /me/drive, and a packed one is
        // addressed by drive and item id.
        val encodedpath = if (json.length() == 0) {
            String.format("/me/drive/items/%1\$s/content", fullpath)
        } else {
            String.format("/drives/%1\$s/items/%2\$s/content", driveId, itemId)
        }
        return baseUrl + encodedpath
    }

    /**
     * Accepts either a raw item from the service or an object this class produced through
     * jsonRepresentation; with null every field keeps its default.
     */
    constructor(obj: JSONObject?) : super() {
        if (obj != null) {
            // check for specialfolder
            filename = obj.optString("filename", "")
            isSpecialFolder = obj.optBoolean("specialfolder", false)

            // check if remote shared folder
            val isShared = obj.optJSONObject("remoteItem") != null
            val name = obj.optString("name")
            val displayName = obj.optString("displayName")
            // Drives and sites carry displayName, which is preferred over name; the raw name is
            // still used below for the MIME type.
            if (displayName.length > 0) {
                onedriveObject.put("name", displayName)
            } else {
                onedriveObject.put("name", name)
            }

            val photo = obj.optJSONObject("photo")
            // optString never returns null; a missing takenDateTime yields "", in which case the
            // createdDateTime branch below is used.
            if (photo != null && photo.optString("takenDateTime").isNotEmpty()) {
                creationDate = try {
                    // For shared items the photo data comes from remoteItem; if remoteItem has no
                    // photo object, the null access throws NullPointerException and the date falls
                    // back to now.
                    val photoObj = if (isShared) obj.optJSONObject("remoteItem").optJSONObject("photo") else obj.optJSONObject("photo")
                    toCalendar(photoObj.optString("takenDateTime")).time
                } catch (e: ParseException) {
                    // could not parse, set to now
                    Date()
                } catch (e: NullPointerException) {
                    Date()
                }
            } else {
                try {
                    // Shared items read createdDateTime from remoteItem.fileSystemInfo. A missing
                    // nested object throws NullPointerException and gives now. A missing string
                    // gives "" and toCalendar returns now.
                    val createdDate = if (isShared) obj.optJSONObject("remoteItem").optJSONObject("fileSystemInfo").optString("createdDateTime") else obj.optString("createdDateTime")
                    creationDate = toCalendar(createdDate).time
                } catch (e: ParseException) {
                    // could not parse, set to now
                    creationDate = Date()
                } catch (e: NullPointerException) {
                    creationDate = Date()
                }
            }
            // No separate modification time is parsed; it always equals the creation date.
            lastModificationDate = creationDate

            val parent = obj.optJSONObject("parentReference")
            if (parent != null) {
                parentFolder = parent.optString("name", "")
            }
            contentType = MediaFile.mimeType(obj.optString("name"))
            // A siteCollection object marks a site and a non-empty driveType marks a drive; both
            // are listed as directories below.
            val isSharedSite = obj.optJSONObject("siteCollection") != null
            val isSharedDrive = obj.optString("driveType").length > 0
            if (isShared) {
                val facetFolder = obj.optJSONObject("remoteItem")?.optJSONObject("folder")
                // A shared item counts as a directory when its remoteItem has a folder facet or a
                // size of 0 or none at all. For example, a remoteItem with size 0 and no folder
                // facet still ends up with isDirectory true and length 0.
                if (facetFolder != null || obj.optJSONObject("remoteItem") != null && obj.optJSONObject("remoteItem").optInt("size", 0) == 0) {
                    length = 0
                    isDirectory = true
                } else {
                    // isShared is true in this branch, so size and download URL come from
                    // remoteItem.
                    length = if (isShared) obj.optJSONObject("remoteItem").optLong("size", 0) else obj.optLong("size", 0)
                    isDirectory = false
                    downloadUrl = if (isShared) obj.optJSONObject("remoteItem").optString("@content.downloadUrl") else obj.optString("@content.downloadUrl")
                }
            } else {
                if (obj.optJSONObject("folder") != null || isSharedSite || isSharedDrive) {
                    length = 0
                    isDirectory = true
                } else {
                    // isShared is false in this branch, so size and download URL come from the
                    // item itself.
                    length = if (isShared) obj.optJSONObject("remoteItem").optLong("size", 0) else obj.optLong("size", 0)
                    isDirectory = false
                    downloadUrl = if (isShared) obj.optJSONObject("remoteItem").optString("@content.downloadUrl") else obj.optString("@content.downloadUrl")
                }
            }
            // Branch order sets fullpath: shared item first, then special folder, site, drive, and
            // finally a plain item. A shared item gives {"site":"","drive":<remote parent
            // driveId>,"item-id":<remote id>,"isRemote":true}.
            if (isShared) {
                val drive = obj.optJSONObject("remoteItem").optJSONObject("parentReference").optString("driveId")
                val itemId = obj.optJSONObject("remoteItem").optString("id")
                setFullPathObject("", drive, itemId, isShared)
            } else if (isSpecialFolder) {
                // Special folders keep their stored fullpath verbatim, so fullPathObject returns
                // an empty object for them unless that string is itself JSON.
                fullpath = obj.optString("fullpath")
            } else if (isSharedSite) {
                val itemId = obj.optString("id")
                // Only the site id is packed; drive and item stay empty.
                setFullPathObject(itemId, "", "", isShared)
            } else if (isSharedDrive) {
                val drive = obj.optString("id")
                // A drive is addressed by its own id in both the drive and item slots.
                val itemId = obj.optString("id")
                setFullPathObject("", drive, itemId, isShared)
            } else {
                val parentRef = obj.optJSONObject("parentReference")
                if (parentRef != null) {
                    val drive = parentRef.optString("driveId")
                    val itemId = obj.optString("id")
                    setFullPathObject("", drive, itemId, isShared)
                } else {
                    val itemId = obj.optString("id")
                    // Without a parentReference only the item id is packed, leaving the drive id
                    // empty.
                    setFullPathObject("", "", itemId, isShared)
                }
            }
            serviceIdentifier = "onedrive"
            // Runs last, after fullpath, name and serviceIdentifier are filled in, because it
            // receives this fully built object.
            isNew = AppPreferences.isNew(this)
        }
    }

    // The getter always builds a fresh representation; the stored value is only kept.
    override var jsonRepresentation: JSONObject? = null
        get() {
            // Writes the keys the constructor reads back ("fullpath", "filename") plus
            // "parentfolder". Non-special items store their display name, or the literal
            // "filename" if no name was set.
            val obj = JSONObject()
            try {
                obj.put("fullpath", fullpath)
                if (isSpecialFolder) {
                    obj.put("filename", filename)
                } else {
                    obj.put("filename", onedriveObject.optString("name", "filename"))
                }
                obj.put("parentfolder", parentFolder)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return obj
        }
        set(value) {
            field = value
        }

    override fun toString(): String {
        return filename
    }

    /**
     * Every configuration is checked and each non-null one replaces the client, so cross-target
     * beats settings, which beats active. If all three are null, the !! below throws.
     */
    override fun getStreamUri(): Uri? {
            var oneDriveClient: OneDriveRESTClient? = null
            val activeServiceConfiguration: ServiceConfiguration? = PhotoSyncApp.getActiveServiceConfiguration()
            if (activeServiceConfiguration != null) {
                oneDriveClient = OneDriveRESTClient(activeServiceConfiguration)
            }
            val settingsServiceConfiguration: ServiceConfiguration? = PhotoSyncApp.getSettingsServiceConfiguration()
            if (settingsServiceConfiguration != null) {
                oneDriveClient = OneDriveRESTClient(settingsServiceConfiguration)
            }
            val crossTargetServiceConfiguration: ServiceConfiguration? = PhotoSyncApp.getCrossTargetServiceConfiguration()
            if (crossTargetServiceConfiguration != null) {
                oneDriveClient = OneDriveRESTClient(crossTargetServiceConfiguration)
            }
            return Uri.parse(oneDriveClient!!.downloadUrlForRemoteFile(this))
        }

    /**
     * Same precedence as getStreamUri: the last non-null configuration supplies the client that
     * builds the headers.
     */
    override fun additionalVideoStreamHeaders(): Map<String, String> {
        var oneDriveClient: OneDriveRESTClient? = null
        val activeServiceConfiguration: ServiceConfiguration? = PhotoSyncApp.getActiveServiceConfiguration()
        if (activeServiceConfiguration != null) {
            oneDriveClient = OneDriveRESTClient(activeServiceConfiguration)
        }
        val settingsServiceConfiguration: ServiceConfiguration? = PhotoSyncApp.getSettingsServiceConfiguration()
        if (settingsServiceConfiguration != null) {
            oneDriveClient = OneDriveRESTClient(settingsServiceConfiguration)
        }
        val crossTargetServiceConfiguration: ServiceConfiguration? = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (crossTargetServiceConfiguration != null) {
            oneDriveClient = OneDriveRESTClient(crossTargetServiceConfiguration)
        }
        return oneDriveClient!!.downloadHeadersForRemoteFile(this)
    }

    /**
     * Unlike the two methods above, the first non-null configuration wins here: active, then
     * settings, then cross-target. With none present it returns 0 bytes read.
     */
    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        val activeServiceConfiguration: ServiceConfiguration? = PhotoSyncApp.getActiveServiceConfiguration()
        if (activeServiceConfiguration != null) {
            val oneDriveClient = OneDriveRESTClient(activeServiceConfiguration)
            return oneDriveClient.readChunk(this, b, position, off, len)
        }
        val settingsServiceConfiguration: ServiceConfiguration? = PhotoSyncApp.getSettingsServiceConfiguration()
        if (settingsServiceConfiguration != null) {
            val oneDriveClient = OneDriveRESTClient(settingsServiceConfiguration)
            return oneDriveClient.readChunk(this, b, position, off, len)
        }
        val crossTargetServiceConfiguration: ServiceConfiguration? = PhotoSyncApp.getCrossTargetServiceConfiguration()
        if (crossTargetServiceConfiguration != null) {
            val oneDriveClient = OneDriveRESTClient(
                    crossTargetServiceConfiguration)
            return oneDriveClient.readChunk(this, b, position, off, len)
        }
        return 0
    }

    /**
     * Uses this file's own service configuration rather than the app-wide ones used for streaming.
     */
    override fun asThumbnailInputStream(size: Size): InputStream? {
        return OneDriveRESTClient.getInstance(getServiceConfiguration())
                .asThumbnailInputStream(this, size)
    }

    /**
     * Directories have no thumbnails to create and report success at once.
     */
    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        return if (isDirectory) {
            true
        } else createAllThumbnails(task,
                OneDriveRESTClient.getInstance(getServiceConfiguration()) as AbstractPhotoSyncTransferClient)
    }

    /**
     * The four icons come from two choices: shared or not, and dark theme or light.
     */
    override fun getSettingsFolderPlaceholderDrawable(): Int {
        return if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
            if (isSharedFolder) {
                R.drawable.folder_shared_settings_dark
            } else {
                R.drawable.folder_settings_dark
            }
        } else {
            if (isSharedFolder) {
                R.drawable.folder_shared_settings_light
            } else {
                R.drawable.folder_settings_light
            }
        }
    }

    /**
     * Shared folders pick a themed icon; handset and tablet lists share the same drawable. Other
     * folders ignore the theme and switch to the encryption icon when hasEncryptedName is set.
     * Non-directories use the superclass choice.
     */
    override fun getRemoteFilePlaceholderDrawable(isTablet: Boolean, isList: Boolean): Int {
        if (isDirectory) {
            if (isSharedFolder) {
                if (isTablet) {
                    return if (isList) { // tablet, list
                        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                            R.drawable.folder_shared_list_dark
                        } else {
                            R.drawable.folder_shared_list_light
                        }
                    } else { // tablet, grid
                        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                            R.drawable.folder_shared_grid_large_dark
                        } else {
                            R.drawable.folder_shared_grid_large_light
                        }
                    }
                } else {
                    if (isList) { // handset, list
                        return if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                            R.drawable.folder_shared_list_dark
                        } else {
                            R.drawable.folder_shared_list_light
                        }
                    } else { // handset, grid
                        return if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                            R.drawable.folder_shared_grid_small_dark
                        } else {
                            R.drawable.folder_shared_grid_small_light
                        }
                    }
                }
            } else {
                if (isTablet) {
                    return if (isList) { // tablet, list
                        if (hasEncryptedName) {
                            R.drawable.folder_encryption_list
                        } else {
                            R.drawable.folder_list_dark
                        }
                    } else { // tablet, grid
                        if (hasEncryptedName) {
                            R.drawable.folder_encryption_grid_large
                        } else {
                            R.drawable.folder_grid_large_dark
                        }
                    }
                } else {
                    if (isList) { // handset, list
                        return if (hasEncryptedName) {
                            R.drawable.folder_encryption_list
                        } else {
                            R.drawable.folder_list_dark
                        }
                    } else { // handset, grid
                        return if (hasEncryptedName) {
                            R.drawable.folder_encryption_grid_small
                        } else {
                            R.drawable.folder_grid_small_dark
                        }
                    }
                }
            }
        }
        return super.getRemoteFilePlaceholderDrawable(isTablet, isList)
    }

    /**
     * These keys name the fields inside every packed fullpath string; they are mutable, and
     * changing one stops fullpaths written earlier from being read back.
     */
    companion object {
        var TAG = "OneDriveFile"
        @JvmField
        var FULLPATH_SITE_ID = "site"
        @JvmField
        var FULLPATH_DRIVE_ID = "drive"
        @JvmField
        var FULLPATH_ITEM_ID = "item-id"
        @JvmField
        var FULLPATH_REMOTE = "isRemote"
    }
}
