/*
 * Turns a WebDAV PROPFIND response entry, or a bare path, into a RemoteFile that can stream, read
 * ranges from, open and make thumbnails of the remote resource. The response constructor first
 * fills defaults (current time, zero length, a type guessed from the name) and then overrides them
 * from the one successful property set, if there is exactly one. Each I/O method picks a service
 * configuration and delegates to a WebDAVRESTClient. getAsInputStream turns the client's listener
 * callback into a blocking call with a latch.
 */
package com.elsavo.photosync.services.webdav

import android.net.Uri
import android.util.Size

import at.bitfire.dav4jvm.Response
import at.bitfire.dav4jvm.property.CreationDate
import at.bitfire.dav4jvm.property.GetContentLength
import at.bitfire.dav4jvm.property.GetContentType
import at.bitfire.dav4jvm.property.GetLastModified
import at.bitfire.dav4jvm.property.ResourceType

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.webDAVCreationDate
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.util.FileUtil

import java.io.InputStream
import java.util.Date
import java.util.concurrent.CountDownLatch

class WebDAVFile : RemoteFile {

    /**
     * Only property sets whose HTTP status equals this value (200) are used by the response
     * constructor.
     */
    private val status: Int = 200
    protected var resourceType: String? = ""
    var encoding: String = "UTF-8"
    // Constructor from dav4jvm

    constructor(response: Response, base_url: String) : super() {
        // Path segments from the href are joined without a leading slash and the trailing slash is
        // trimmed, so a collection href such as /dav/photos/ becomes dav/photos.
        this.fullpath = response.href.pathSegments.joinToString("/").trimEnd('/')
        // These defaults stay in place when no property set succeeded or more than one did.
        this.creationDate = Date()
        this.lastModificationDate = Date()
        this.length = 0

        // The type is guessed from the file name, with application/octet-stream as the fallback.
        var mimetype = FileUtil.mimetype(filename)
        if (mimetype == null) {
            mimetype = "application/octet-stream"
        }
        this.contentType = mimetype

        val propStatList = response.propstat.filter { it.status.code == status }
        // Properties are only read when exactly one PropStat succeeded
        if (propStatList.size == 1) {
            val propStat = propStatList.first()
            val filteredProperties = propStat.properties
            val creationDateObj = filteredProperties.filterIsInstance<CreationDate>().firstOrNull()
            if (creationDateObj != null) {
                this.creationDate = creationDateObj.creationDate.webDAVCreationDate()
            }
            val lastModifiedObj = filteredProperties.filterIsInstance<GetLastModified>().firstOrNull()
            if (lastModifiedObj != null) {
                // Date(Long) reads the value as epoch milliseconds.
                this.lastModificationDate = Date(lastModifiedObj.lastModified)
            } else {
                // The fallback may itself be the construction-time Date() if the server sent no
                // creation date.
                this.lastModificationDate = creationDate
            }
            val contentTypeObj = filteredProperties.filterIsInstance<GetContentType>().firstOrNull()
            if (contentTypeObj != null) {
                // A present property with a null type still falls back to the name-based guess.
                this.contentType = contentTypeObj.type ?: FileUtil.mimetype(filename) ?: "application/octet-stream"
            } else {
                this.contentType = FileUtil.mimetype(filename) ?: "application/octet-stream"
            }
            val contentLengthObj = filteredProperties.filterIsInstance<GetContentLength>().firstOrNull()
            if (contentLengthObj != null) {
                // Without this property the length stays 0.
                this.length = contentLengthObj.contentLength
            }
            val resourceTypeObj = filteredProperties.filterIsInstance<ResourceType>().firstOrNull()
            if (resourceTypeObj != null) {
                // If ResourceType is absent, isDirectory is not set here and keeps whatever value
                // the superclass gives it.
                this.isDirectory = resourceTypeObj.types.contains(ResourceType.COLLECTION)
            }
        }
        this.serviceIdentifier = base_url
        // This runs last, after serviceIdentifier and all properties are set, so the check sees
        // the fully populated file.
        this.isNew = AppPreferences.isNew(this)
    }



    /**
     * Builds a file from a path alone; no properties or service identifier are set here.
     */
    constructor(path: String) : super(path)

    override fun toString(): String {
        return filename
    }

    override fun getStreamUri(): Uri {
        // The first non-null configuration is used: active, then settings, then cross-target.
        // If all three are null, client!! throws.
        var client: WebDAVRESTClient? = null
        PhotoSyncApp.activeServiceConfiguration?.let {
            client = WebDAVRESTClient(it)
        }
        PhotoSyncApp.settingsServiceConfiguration?.let {
            if (client == null) client = WebDAVRESTClient(it)
        }
        PhotoSyncApp.crossTargetServiceConfiguration?.let {
            if (client == null) client = WebDAVRESTClient(it)
        }
        val streamUri = Uri.parse(client!!.downloadUrlForRemoteFile(this))
        // Return the Uri
        return streamUri
    }

    /**
     * Picks the client in the same order as getStreamUri, with the same !! throw when all three
     * configurations are null.
     */
    override fun additionalVideoStreamHeaders(): Map<String, String> {
        var client: WebDAVRESTClient? = null
        PhotoSyncApp.activeServiceConfiguration?.let {
            client = WebDAVRESTClient(it)
        }
        PhotoSyncApp.settingsServiceConfiguration?.let {
            if (client == null) client = WebDAVRESTClient(it)
        }
        PhotoSyncApp.crossTargetServiceConfiguration?.let {
            if (client == null) client = WebDAVRESTClient(it)
        }
        return client!!.downloadHeadersForRemoteFile(this)
    }

    override fun readChunk(
        b: ByteArray,
        position: Long,
        off: Int,
        len: Int
    ): Int {
        // As in getStreamUri, the first non-null configuration wins here: active, then settings,
        // then cross-target. It returns 0 when none is set.
        PhotoSyncApp.activeServiceConfiguration?.let {
            val client = WebDAVRESTClient(it)
            return client.readChunk(this, b, position, off, len)
        }
        PhotoSyncApp.settingsServiceConfiguration?.let {
            val client = WebDAVRESTClient(it)
            return client.readChunk(this, b, position, off, len)
        }
        PhotoSyncApp.crossTargetServiceConfiguration?.let {
            val client = WebDAVRESTClient(it)
            return client.readChunk(this, b, position, off, len)
        }
        return 0
    }

    /**
     * Opens the thumbnail of this file
     *
     * @param size Maximum size of the output image in pixels
     * @return InputStream for thumbnail image
     */
    override fun asThumbnailInputStream(size: Size): InputStream? {
        // Unlike the methods above, this uses getServiceConfiguration() rather than the three-way
        // configuration lookup.
        val client = WebDAVRESTClient.getInstance(getServiceConfiguration())
        return client.asThumbnailInputStream(this, size)
    }


    /**
     * The calling thread blocks on the latch until the client calls onOpened; the stream is handed
     * across through the captured variable.
     */
    override fun getAsInputStream(): InputStream? {
        val client = WebDAVRESTClient.getInstance(getServiceConfiguration())
        var inputStream: InputStream? = null
        val countDownLatch = CountDownLatch(1)
        client.remoteFileAsStream(this, object : AbstractPhotoSyncTransferClient.OpenInputStreamListener {
            override fun onOpened(inputstream: InputStream) {
                inputStream = inputstream
                countDownLatch.countDown()
            }
        })
        try {
            countDownLatch.await()
        } catch (e: InterruptedException) {
            // Restoring the interrupt flag lets callers see the interruption; the method then
            // returns whatever stream was set, possibly null.
            Thread.currentThread().interrupt()
        }
        return inputStream
    }

    /**
     * Creates all required thumbnails; directories have none
     */
    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        // Directories report success without contacting the server.
        if (isDirectory) return true
        val client = WebDAVRESTClient(getServiceConfiguration())
        return createAllThumbnails(task, client)
    }

    companion object {
        private const val TAG = "WebDAVFile"
    }
}
