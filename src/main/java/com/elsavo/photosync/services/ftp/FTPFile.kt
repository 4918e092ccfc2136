/*
 * Models one entry on an FTP or SFTP server as a RemoteFile, with name, size, type, a permission
 * grid, owner and timestamps, filled either from an SFTP attribute record or field by field. A
 * non-null timestamp overrides both the creation and modification dates. readChunk builds an
 * FTPRESTClient from the first app-wide configuration that is set, while the thumbnail methods use
 * the client for the file's own configuration. The SFTP constructor sets name and type before
 * setLocalPath, because the full path is built from both.
 */
package com.elsavo.photosync.services.ftp

import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.libssh2.SFTPAttribute
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.AppPreferences
import java.io.InputStream
import java.util.Calendar
import java.util.Date

class FTPFile : RemoteFile {

    var type = FILE_TYPE
    private var directoryFlag: Boolean = false
    /**
     * Indexed [access][permission] with the companion constants; for example
     * [GROUP_ACCESS][WRITE_PERMISSION] is [1][1]. An index outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private val permissions = Array(3) { BooleanArray(3) }
    var hardLinkCount: Int = 0
    var user: String? = null
    var group: String? = null
    var timestamp: Calendar? = null
        set(timestamp) {
            field = timestamp
        }
    var rawListing: String? = null
    /**
     * The getter prefers timestamp, but the setter only writes the base value, so a write stays
     * hidden while timestamp is non-null.
     */
    override var creationDate: Date
        get() {
            timestamp?.let {
                return timestamp!!.time
            }
            return super.creationDate
        }
        set(creationDate) {
            super.creationDate = creationDate
        }

    override var lastModificationDate: Date
        get() {
            timestamp?.let {
                return timestamp!!.time
            }
            return super.lastModificationDate
        }
        set(lastModificationDate) {
            super.lastModificationDate = lastModificationDate
        }

    var link: String? = null
    constructor() : super()

    constructor(path: String?) : super(path)

    constructor(serviceConfiguration: ServiceConfiguration, localpath: String?, attr: SFTPAttribute) : super() {
        this.serviceIdentifier = serviceConfiguration.configurationIdentifier

        this.name = attr.filename
        this.length = attr.filesize
        // mtime is in seconds, and the Long literal keeps the millisecond product from overflowing
        // Int; for example, mtime 1000 gives 1,000,000 ms. The creation date takes the same mtime.
        lastModificationDate = Date(attr.mtime * 1000L)
        creationDate = Date(attr.mtime * 1000L)

        // Set either way, so the type always follows the attribute's directory flag.
        type = if (attr.isDirectory) DIRECTORY_TYPE else FILE_TYPE
        // A symbolic link overrides the directory type, so a linked directory reports isDirectory
        // as false.
        if (attr.isSymbolicLink) {
            type = SYMBOLIC_LINK_TYPE
        }

        setLocalPath(localpath)

        determineSyncedState()
    }

    fun determineSyncedState() {
        isNew = AppPreferences.isNew(this)
    }

    /**
     * The value is derived from type. Setting it to false turns only DIRECTORY_TYPE into FILE_TYPE
     * and leaves a symbolic link or unknown type as it is.
     */
    override var isDirectory: Boolean
        get() = type == DIRECTORY_TYPE
        set(enable) {
            type = if (enable) DIRECTORY_TYPE else if (type == DIRECTORY_TYPE) FILE_TYPE else type
            directoryFlag = enable
        }

    override fun readChunk(
        b: ByteArray,
        position: Long,
        off: Int,
        len: Int,
    ): Int {
        // FTP Download
        val config = PhotoSyncApp.activeServiceConfiguration
        // Configurations are tried in the order active, settings, cross-target, and the first
        // non-null one is used. If none is set, the method returns 0 bytes read.
        if (config != null) {
            return FTPRESTClient(config).readChunk(this, b, position, off, len)
        }
        val settingsConfig = PhotoSyncApp.settingsServiceConfiguration
        if (settingsConfig != null) {
            return FTPRESTClient(settingsConfig).readChunk(this, b, position, off, len)
        }

        val crossTargetConfig = PhotoSyncApp.crossTargetServiceConfiguration
        if (crossTargetConfig != null) {
            return FTPRESTClient(crossTargetConfig).readChunk(this, b, position, off, len)
        }

        return 0
    }

    fun setPermission(
        access: Int,
        permission: Int,
        value: Boolean
    ) {
        permissions[access][permission] = value
    }

    fun hasPermission(
        access: Int,
        permission: Int
    ): Boolean {
        return permissions[access][permission]
    }

    /**
     * Setting the name also recomputes contentType from it.
     */
    var name: String? = null
        set(name) {
            field = name
            this.contentType = MediaFile.mimeType(name)
        }

    fun setLocalPath(localpath: String?) {
        // A null localpath returns early and leaves fullpath unchanged.
        var localpath = localpath ?: return

        // Append a default / if there's none
        if (!localpath.endsWith("/")) {
            localpath += "/"
        }

        // For example, localpath "/photos" and name "a.jpg" give "/photos/a.jpg", and a directory
        // named "album" gives "/photos/album/".
        var fullPath = localpath + this.name
        // Append trailing slash if it's a directory
        if (this.isDirectory) {
            fullPath += "/"
        }

        this.fullpath = fullPath
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        return FTPRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {

        if (this.isDirectory) {
            // Directories have no thumbnails
            return true
        }

        val client = FTPRESTClient.getInstance(getServiceConfiguration())
        // Caching is switched off on this client before all thumbnails are generated through it.
        client.setUseCache(false)

        return (createAllThumbnails(task, client))
    }

    override val requiresSerialExecution: Boolean
        get() = true

    companion object {
        private const val TAG = "FTPFile"

        const val USER_ACCESS: Int = 0
        const val GROUP_ACCESS: Int = 1
        const val WORLD_ACCESS: Int = 2

        const val FILE_TYPE: Int = 0
        const val DIRECTORY_TYPE: Int = 1
        const val SYMBOLIC_LINK_TYPE: Int = 2
        const val UNKNOWN_TYPE: Int = 3

        const val READ_PERMISSION: Int = 0
        const val WRITE_PERMISSION: Int = 1
        const val EXECUTE_PERMISSION: Int = 2
    }
}
