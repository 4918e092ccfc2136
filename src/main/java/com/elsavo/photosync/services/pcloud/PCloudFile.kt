/*
 * Wraps one pCloud file or folder as a RemoteFile, built either from a listing entry (Content) or
 * from a saved JSON object such as a folder-history entry. The Content fields decide the
 * identifier, directory and complex path, and a fullpath value is used when no Content is held.
 * The jsonRepresentation getter writes the fullpath and parentfolder keys that the JSONObject
 * constructor reads back. Stream links, byte ranges and thumbnails are handed to a
 * PCloudRESTClient built from one of the app's service configurations.
 */
package com.elsavo.photosync.services.pcloud

import android.net.Uri
import android.util.Log
import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.parentFolderOfPath
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.ComplexPath
import java.io.InputStream
import java.util.Date
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class PCloudFile : RemoteFile {
    var jsonData: Content? = null
    private var parentFolder: String = ""

    companion object {
        private const val TAG = "PCloudFile"
    }

    /**
     * Sets fullpath to the entry's id when that id is present and stamps both dates with the
     * current time, because a listing entry supplies no dates here.
     */
    constructor(jsonContent: Content, parent: String) : super(jsonContent.path) {
        filename = ""
        parentFolder = ""
        jsonData = jsonContent
        parentFolder = parent
        jsonContent.id?.let { fullpath = it }
        jsonContent.isfolder?.let { isDirectory = it }
        creationDate = Date()
        lastModificationDate = Date()
        jsonContent.size?.let { length = it.toLong() }
        serviceIdentifier = "pcloud"
    }

    /**
     * Rebuilds an object from saved JSON with no Content attached, so it is always marked as a
     * directory and its path comes only from the stored fullpath.
     */
    constructor(rep: JSONObject) : super() {
        parentFolder = ""
        filename = ""
        fullpath = rep.optString("fullpath")
        parentFolder = rep.optString("parentfolder", "")
        isDirectory = true
        contentType = ""
        alternateName = ""
        creationDate = Date()
        lastModificationDate = Date()
        length = 0L
        sequence = 0
        isNew = true
        serviceIdentifier = "pcloud"
        jsonRepresentation = rep
    }

    override fun getParentFolderName(): String = parentFolder

    /**
     * Prefers the pCloud numeric id: a folder with folderid 42 gives "42-pcloud" and a file with
     * fileid 7 gives "7-pcloud". Otherwise, for example for an object restored from JSON, it falls
     * back to fullpath plus the service identifier.
     */
    override fun getUniqueIdentifier(): String {
        if (isDirectory) {
            if (jsonData != null) {
                if (jsonData!!.folderid != null)
                    return jsonData!!.folderid.toString() + "-" + serviceIdentifier
            }
        } else {
            if (jsonData != null) {
                val fileId = jsonData!!.fileid
                if (fileId != null) {
                    Log.d(TAG, "unique identifier for $filename is $fileId-$serviceIdentifier")
                    return fileId.toString() + "-" + serviceIdentifier
                }
            }
        }
        return "$fullpath-$serviceIdentifier"
    }

    override fun getDirectory(): String {
        if (jsonData != null && jsonData!!.path != null)
            return jsonData!!.path!!.parentFolderOfPath()
        return ""
    }

    /**
     * A fullpath containing a brace is taken to be a serialized ComplexPath and parsed directly.
     * Otherwise the path is paired with folderid for directories or fileid for files.
     */
    override fun getComplexPath(): ComplexPath {
        if (fullpath.contains("{")) {
            return ComplexPath.fromJSON(fullpath)
        }
        if (jsonData == null) return ComplexPath(fullpath, "")

        val path = if (jsonData!!.path == null) "" else jsonData?.path!!
        val id =
            if (isDirectory) jsonData!!.folderid!!.toString() else jsonData!!.fileid!!.toString()
        return ComplexPath(path, id)
    }

    /**
     * Returns the stored object when one is set. Otherwise it builds a fresh object on each read,
     * which is not cached, using the same fullpath and parentfolder keys that the JSONObject
     * constructor reads.
     */
    override var jsonRepresentation: JSONObject? = null
        get() {
            if (field != null)
                return field as JSONObject

            val js = JSONObject()
            try {
                js.put("fullpath", getComplexPath().toString())
                js.put("filename", filename)
                js.put("parentfolder", getParentFolderName())
            }
            catch (e: JSONException) {
                e.printStackTrace()
            }

            return js
        }
        set(value) {
            field = value
        }

    /**
     * Resolves in order: an explicitly set name, then the Content name, then the superclass value.
     */
    override var filename: String = ""
        get() {
            return if (field.length > 0) field
                else if (this.jsonData != null && jsonData!!.name != null)
                        jsonData!!.name!!
                    else
                        super.filename
        }
        set(filename) {
            field = filename
        }

    /**
     * Each configuration that is present replaces the client built so far, so the cross-target
     * configuration wins over settings, and settings wins over active.
     */
    override fun getStreamUri(): Uri? {
            var c: PCloudRESTClient? = null
            if (PhotoSyncApp.activeServiceConfiguration != null) {
                c = PCloudRESTClient(PhotoSyncApp.activeServiceConfiguration!!)
            }
            if (PhotoSyncApp.settingsServiceConfiguration != null) {
                c = PCloudRESTClient(PhotoSyncApp.settingsServiceConfiguration!!)
            }
            if (PhotoSyncApp.crossTargetServiceConfiguration != null) {
                c = PCloudRESTClient(PhotoSyncApp.crossTargetServiceConfiguration!!)
            }
            if (c == null) return null
            var url = ""
            // Blocks the calling thread until the link callback fires on the network scope. It
            // must not be called from a thread the callback itself needs.
            val latch = CountDownLatch(1)
            networkScope.launch {
                c?.getFileLink(this@PCloudFile, object: PCloudRESTClient.FileLinkListener {
                    override fun onFileLinkSuccess(res: RESgetfilelink) {
                        url = "https://" + res.hosts!!.first() + res.path!!
                        latch.countDown()
                    }

                    override fun onFileLinkFailure(statusCode: Int, statusText: String) {
                        // On failure url stays empty, and the empty string is what gets parsed
                        // into the returned Uri.
                        latch.countDown()
                    }
                })
            }

            try {
                latch.await()
            }
            catch (e: InterruptedException) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt()
                return null
            }

            return Uri.parse(url)
        }

    /**
     * Unlike getStreamUri, this takes the first configuration present in the order active,
     * settings, cross-target. It returns 0 bytes read when none is set.
     */
    override fun readChunk(b: ByteArray, position: Long, off: Int, len: Int): Int {
        var c: PCloudRESTClient? = null
        if (PhotoSyncApp.activeServiceConfiguration != null) {
            c = PCloudRESTClient(PhotoSyncApp.activeServiceConfiguration!!)
        }
        if (c == null && PhotoSyncApp.settingsServiceConfiguration != null) {
            c = PCloudRESTClient(PhotoSyncApp.settingsServiceConfiguration!!)
        }
        if (c == null && PhotoSyncApp.crossTargetServiceConfiguration != null) {
            c = PCloudRESTClient(PhotoSyncApp.crossTargetServiceConfiguration!!)
        }
        return c?.readChunk(this, b, position, off, len) ?: 0
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        val client = PCloudRESTClient.getInstance(getServiceConfiguration())
        return client.asThumbnailInputStream(this, size)
    }

    /**
     * Directories have no thumbnails, so they report success without contacting the service.
     */
    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        if (isDirectory) {
            return true
        }

        val client = PCloudRESTClient.getInstance(getServiceConfiguration())
        return this.createAllThumbnails(task, client)
    }
}
