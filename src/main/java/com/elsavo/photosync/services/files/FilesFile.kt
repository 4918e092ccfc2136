/*
 * Describes an entry on local or USB storage as a RemoteFile. It can be either a file or folder,
 * or a whole storage volume. An instance is made either from a StorageVolume with a HybridFile or
 * from a path with a stored volume root and description. The volume root comes from the live
 * StorageVolume when there is one, otherwise from the stored value. isVolume compares that root
 * with the path and decides the filename, alternate name, JSON form and placeholder icons. Under
 * SAF, paths under /mnt/media_rw are rewritten to /storage before comparing. Chunk reads and
 * thumbnails go through FilesRESTClient.
 */
package com.elsavo.photosync.services.files

import android.os.storage.StorageVolume
import android.util.Size

import com.anggrayudi.storage.file.openInputStream
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.SAF
import com.elsavo.extensions.lastPathComponent
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.volumeRoot
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.saf.HybridFile
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.util.FileUtil

import java.io.File
import java.io.InputStream
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

class FilesFile : RemoteFile {
    companion object {
        private const val TAG = "FilesFile"
        /**
         * These keys hold the same values that the path, root and description constructor accepts.
         */
        const val KEY_VOLUME_ROOT = "volumeroot"
        const val KEY_VOLUME_DESCRIPTION = "volumedescription"
    }

    /**
     * Once a JSON object is assigned, it is returned as is. Until then, the getter builds a new
     * object on every call.
     */
    private var storedJsonRepresentation: JSONObject? = null
    override var jsonRepresentation: JSONObject?
      get() {
        if (storedJsonRepresentation != null) {
            return storedJsonRepresentation!!
        }
        val result = JSONObject()
        try {
            result.put("fullpath", fullpath)
            if (isVolume) {
                result.put(KEY_VOLUME_ROOT, getVolumeRoot())
                result.put(KEY_VOLUME_DESCRIPTION, getVolumeDescription())
                // org.json's put returns the same JSONObject and never null, so the else branch
                // runs only when volume is null, as it is for path-built instances.
                if (volume != null && result.put("filename", getVolumeDescription()) != null) {
                    // we had a volume object but more importantly we are successful in saving the volume description
                } else {
                    // sometimes we don't have a volume object or something else went wrong, fall back to the last path component
                    result.put("filename", lastPathComponent(fullpath))
                }
            } else {
                result.put("filename", lastPathComponent(fullpath))
            }
        } catch (e: JSONException) {
            // The error is only printed, and the partly filled object is still returned.
            e.printStackTrace()
        }
        return result
      }
      set(jsonRepresentation) {
        this.storedJsonRepresentation = jsonRepresentation
      }

    /**
     * An empty string means unset, so assigning "" brings back the computed name.
     */
    private var storedAlternateName: String = ""
    override var alternateName: String
      get() {
        if (storedAlternateName.length > 0) {
            return storedAlternateName
        }
        // Without a stored name, a volume shows its description and anything else uses filename,
        // which has its own fallbacks.
        return if (isVolume) {
            getVolumeDescription()
        } else filename
      }
      set(value) {
        storedAlternateName = value
      }

    private var storedFilename = ""
    override var filename: String
      get() {
        // An explicit name set here overrides everything; "/" is the list of USB devices.
        if (storedFilename.length > 0) {
            return storedFilename
        }
        // This check comes before isVolume, so the path "/" always gets the translated label.
        if (fullpath == "/") {
            return resourceTranslation(R.string.usb_devices)
        }
        if (isVolume) {
            return getVolumeDescription()
        }
        return super.filename
      }
      set(filename) {
        this.storedFilename = filename
      }

    /**
     * This holds only a stored root from the path constructor. A root derived from the volume is
     * worked out again on every call.
     */
    private var volumeRoot = ""
    private fun getVolumeRoot() : String {
        if (volumeRoot.length > 0) {
            return volumeRoot
        }
        volume?.let {
            val root = it.volumeRoot()
            root?.let { file ->
                return if (SAF.isSAF) {
                    file.absolutePath.replace("/mnt/media_rw", "/storage")
                } else {
                    file.absolutePath
                }
            }
        }
        // Reached when there is no stored root and either there is no volume or volumeRoot() gives
        // null.
        return ""
    }
    private fun setVolumeRoot(value: String) {
        volumeRoot = value
    }
    private var volumeDescription = ""
    private fun getVolumeDescription() : String {
        // A live volume's description, read with the app context, takes priority over the stored
        // description.
        volume?.let {
            return it.getDescription(PhotoSyncApp.appContext)
        }
        return volumeDescription
    }
    private fun setVolumeDescription(value: String) {
        volumeDescription = value
    }

    val isVolume : Boolean
        get() {
            if (getVolumeRoot().length > 0) {
                return getVolumeRoot() == unifyPath(fullpath)
            } else {
                file?.let {
                    return getVolumeRoot() == unifyPath(it.absolutePath)
                } ?: return false
            }
        }

    // Under SAF, volumes mounted below /mnt/media_rw are addressed via /storage
    private fun unifyPath(p: String): String {
        if (SAF.isSAF) {
            return p.replace("/mnt/media_rw", "/storage")
        } else {
            return p
        }
    }

    /**
     * This is always true for this type.
     */
    override val requiresSerialExecution: Boolean
        get() {
            return true
        }

    override fun getRemoteFilePlaceholderDrawable(isTablet: Boolean, isList: Boolean): Int {
        // Volumes get the USB icon that matches the current theme, and everything else uses the
        // base icon.
        if (isVolume) {
            return if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) R.drawable.usb_vector_dark else R.drawable.usb_vector_light
        }
        return super.getRemoteFilePlaceholderDrawable(isTablet, isList)
    }

    override fun getSettingsFolderPlaceholderDrawable(): Int {
        if (isVolume) {
            return if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) R.drawable.usb_vector_dark else R.drawable.usb_vector_light
        }
        return super.getSettingsFolderPlaceholderDrawable()
    }

    /**
     * Both fields are set only by the StorageVolume constructor and stay null for path-built
     * instances.
     */
    private var volume: StorageVolume? = null
    private var file: HybridFile? = null

    constructor(volume: StorageVolume, file: HybridFile) {
        this.volume = volume
        this.file = file

        // The volume UUID is used when present, otherwise the volume root path.
        this.serviceIdentifier = if (volume.uuid != null) volume.uuid else getVolumeRoot()
        // When the file is the volume root itself, its attributes are not read. It becomes a
        // directory with content type "volume", current dates and length 0.
        if (getVolumeRoot() == unifyPath(file.absolutePath)) {
            this.isDirectory = true
            this.contentType = "volume"
            this.creationDate = Date()
            this.lastModificationDate = Date()
            this.length = 0L
            this.fullpath = file.absolutePath
            // isNew is called last in both branches, after every other field, including fullpath,
            // has been set.
            this.isNew = AppPreferences.isNew(this)
        } else {
            this.isDirectory = file.isDirectory()
            this.contentType = FileUtil.mimetype(file.name)
            this.creationDate = Date(file.lastModified())
            this.lastModificationDate = Date(file.lastModified())
            // Directories report length 0 instead of file.length().
            this.length = if (isDirectory) 0L else file.length()
            this.fullpath = file.absolutePath
            this.isNew = AppPreferences.isNew(this)
        }
    }

    /**
     * Here volume and file stay null, so getVolumeRoot and getVolumeDescription return these
     * stored values instead.
     */
    constructor(fullpath: String, myVolumeRoot: String, myVolumeDescription: String) : super(fullpath) {
        this.volumeRoot = myVolumeRoot
        if (SAF.isSAF) {
            this.volumeRoot = this.volumeRoot.replace("/mnt/media_rw", "/storage")
        }
        this.volumeDescription = myVolumeDescription
    }

    override fun readChunk(buffer: ByteArray, readFrom: Long, offset: Int, length: Int): Int {
        // The first non-null configuration is used, in this order: active, settings, cross-target.
        // A new client is built for each call, and 0 is returned when none is set.
        return if (PhotoSyncApp.activeServiceConfiguration != null) {
            val client = FilesRESTClient(PhotoSyncApp.activeServiceConfiguration!!)
            client.readChunk(this, buffer, readFrom, offset, length)
        } else if (PhotoSyncApp.settingsServiceConfiguration != null) {
            val client = FilesRESTClient(PhotoSyncApp.settingsServiceConfiguration!!)
            client.readChunk(this, buffer, readFrom, offset, length)
        } else if (PhotoSyncApp.crossTargetServiceConfiguration != null) {
            val client =
                FilesRESTClient(PhotoSyncApp.crossTargetServiceConfiguration!!)
            client.readChunk(this, buffer, readFrom, offset, length)
        } else {
            0
        }
    }

    override fun toString(): String {
        return filename
    }

    fun asInputStream(): InputStream? {
        // The file is opened directly through a document file for fullpath, not through
        // FilesRESTClient. The result is null if either the lookup or the open yields nothing.
        val documentFile = FileUtil.fromFile(File(fullpath))
        if (documentFile != null) {
            val inputStream: InputStream? = documentFile.openInputStream(PhotoSyncApp.appContext)
            if (inputStream != null) {
                return inputStream
            }
        }
        return null
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        // Uses the shared instance from getInstance, while readChunk and createAllThumbnails build
        // a new client.
        return FilesRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        // Directories report success without creating any thumbnails.
        if (isDirectory) return true
        return createAllThumbnails(task, FilesRESTClient(getServiceConfiguration()))
    }
}
