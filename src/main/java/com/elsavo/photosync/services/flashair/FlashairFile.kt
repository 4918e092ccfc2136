/*
 * Represents a file or directory on a FlashAir card as a RemoteFile, built either from a bare path
 * or from the fields of a directory listing. Thumbnail streaming and thumbnail creation are both
 * passed to the FlashAir REST client obtained for this file's service configuration.
 */
package com.elsavo.photosync.services.flashair

import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.AppPreferences
import java.io.InputStream
import java.net.URL
import java.util.Date

class FlashairFile : RemoteFile {

	protected var _url: URL? = null

    constructor(path: String?) : super(path)

    constructor(path: String, filename: String, size: Long, isDir: Boolean, timestamp: Date) : super() {
        creationDate = timestamp
        lastModificationDate = timestamp

        // The MIME type is worked out from the filename alone, not reported by the card.
        contentType = MediaFile.mimeType(filename)

        length = size.toLong()
        isDirectory = isDir

        // fullpath is the nested path (/foldername/filename)
        fullpath = "$path/$filename"

        serviceIdentifier = "flashair"
        // Set last so the object handed to AppPreferences.isNew already has its dates, type, size
        // and fullpath filled in.
        isNew = AppPreferences.isNew(this)
    }

    companion object {
        private const val TAG = "FlashairFile"
    }

    override fun toString(): String {
        // The !! makes this throw NullPointerException when filename is null.
        return filename!!
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        return FlashairRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this, size)
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        // Directories have no thumbnails, so they report success without asking the client for
        // anything.
        if (isDirectory) return true
        // The cast picks the overload that takes a transfer client and throws ClassCastException
        // if the instance is not one.
        return createAllThumbnails(task, FlashairRESTClient.getInstance(getServiceConfiguration()) as AbstractPhotoSyncTransferClient)
    }
}
