/*
 * Represents a file or folder on an SMB server in the app's RemoteFile model. It can be built from
 * a jcifs SmbFile, from a libsmb2 share, which is shown as a top-level directory, or from a
 * libsmb2 directory entry. Each constructor fills the inherited date, type, size, directory-flag,
 * path and service-identifier fields. Reading bytes and building thumbnails both go through
 * SMBRESTClient, using a service configuration looked up when the call is made.
 */
package com.elsavo.photosync.services.smb

import android.util.Size

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.libsmb2.SMBShare
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.AppPreferences

import java.io.InputStream
import java.util.Date

import jcifs.smb.SmbException
import jcifs.smb.SmbFile

class SMBFile : RemoteFile {

    constructor(path: String) : super(path)

    /**
     * A null smb leaves every field unset. Each attribute read fails on its own: dates fall back
     * to the current time, length to 0 and isDirectory to false. contentType is guessed from the
     * name only when jcifs reports none.
     */
    constructor(base: String, smb: SmbFile?) {
        smb?.let {
            val created = Date()
            try {
                created.time = it.createTime()
            }
            catch (e : SmbException) {
            }
            creationDate = created
            val modified = Date ()
            try {
                modified.time = it.lastModified()
            }
            catch (e : SmbException) {
            }
            lastModificationDate = modified
            var mimetype = it.contentType
            contentType = if (mimetype != null) mimetype else MediaFile.mimeType(it.name)
            length = try {
                it.length()
            }
            catch (e : SmbException) {
                0L
            }
            isDirectory = try {
                it.isDirectory()
            }
            catch (e : SmbException) {
                false
            }
            fullpath = it.url.path
            serviceIdentifier = base
            // isNew is evaluated last because it receives the object itself, after fullpath and
            // serviceIdentifier are assigned.
            isNew = AppPreferences.isNew(this)
        }
    }

    /**
     * A share has no real size or dates, so it gets the current time, length 0, a generic content
     * type and isDirectory true. Its path is the share name placed under "/".
     */
    constructor(identifier: String, share: SMBShare) : super() {
        creationDate = Date()
        lastModificationDate = Date ()
        contentType = "binary/octet-stream"
        length = 0
        isDirectory = true
        serviceIdentifier = identifier
        fullpath = stringByAddingPathComponent("/", share.name)
        isNew = false
    }

    constructor(identifier: String, path: String, file: com.elsavo.libsmb2.SMBFile) : super() {
        creationDate = file.dateCreated
        lastModificationDate = file.dateModified
        contentType = MediaFile.mimeType(file.name)
        length = file.size
        isDirectory = file.isDirectory
        fullpath = stringByAddingPathComponent(path, file.name)
        serviceIdentifier = identifier
        isNew = AppPreferences.isNew(this)
    }

    /**
     * Tries the active, then the settings, then the cross-target configuration, and builds a new
     * client for the first one that is non-null. If all three are null, it returns 0 without
     * reading anything.
     */
    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        PhotoSyncApp.getActiveServiceConfiguration()?.let {
            return SMBRESTClient(it).readChunk(this, b, position, off, len)
        }
        PhotoSyncApp.getSettingsServiceConfiguration()?.let {
            return SMBRESTClient(it).readChunk(this, b, position, off, len)
        }
        PhotoSyncApp.getCrossTargetServiceConfiguration()?.let {
            return SMBRESTClient(it).readChunk(this, b, position, off, len)
        }
        return 0
    }

    override val requiresSerialExecution: Boolean
        get() = true

    override fun toString(): String {
        return filename
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        // Unlike readChunk, this uses getServiceConfiguration and SMBRESTClient.getInstance
        // instead of constructing a client directly.
        return SMBRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        // Directories report success at once without any thumbnail work.
        if (isDirectory) {
            return true
        }
        return createAllThumbnails(task, SMBRESTClient(getServiceConfiguration()))
    }

    companion object {
        private const val TAG = "SMBFile"
    }
}
