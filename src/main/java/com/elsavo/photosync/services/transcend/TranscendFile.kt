/*
 * Represents an entry on the Transcend service as a RemoteFile, built from a full path or from
 * listing data: name, size, directory flag and timestamp. setFileInfo then refines the entry from
 * keyword and value pairs of a stat-style report, keeping only the modification time and the size.
 * Thumbnail reads and thumbnail generation go to the TranscendRESTClient instance for this file's
 * service configuration, and directories skip generation.
 */
package com.elsavo.photosync.services.transcend

import android.util.Size
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.AppPreferences
import java.io.InputStream
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TranscendFile : RemoteFile {

    protected var _url : URL? = null

    constructor(fullpath : String?) : super(fullpath)

    /**
     * Builds an entry from listing data, using the one timestamp as both creation and modification
     * date. fullpath joins path and name with a slash, so "/DCIM" and "a.jpg" give "/DCIM/a.jpg".
     * isNew is computed last, once the other fields are set.
     */
    constructor(path : String, filename : String, filesize : Long, isdir : Boolean, timestamp : Date) : super() {
        this.creationDate = timestamp
        this.lastModificationDate =timestamp
        this.contentType = MediaFile.mimeType(filename)
        this.length = filesize
        this.isDirectory = isdir
        this.fullpath = "$path/$filename"
        this.serviceIdentifier = "transcend"
        this.isNew = AppPreferences.isNew(this)
    }

    /**
     * Used when there is no size or time: both dates are now and length is 0 until setFileInfo
     * supplies real values.
     */
    constructor(path : String, filename : String, isdir : Boolean) : super() {
        this.creationDate = Date()
        this.lastModificationDate =Date()
        this.contentType = MediaFile.mimeType(filename)
        this.length = 0L
        this.isDirectory = isdir
        this.fullpath = "$path/$filename"
        this.serviceIdentifier = "transcend"
        this.isNew = AppPreferences.isNew(this)
    }

    /**
     * A null keyword, or one not matched below, is ignored, and so are the listed keywords that
     * carry no wanted data.
     */
    fun setFileInfo(fileinfoKeyword : String?, fileinfoValue : String) {
        if (fileinfoKeyword == null) return
        when (fileinfoKeyword) {
            "I-node number", "Last status change", "Last file access", "Blocks allocated", "Mode", "Preferred I/O block size", "File type", "Link count", "Ownership" -> {
            }
            "Last file modification" -> try {
                // Runs of whitespace become one space so that a padded day of the month still
                // matches the pattern. A value that fails to parse leaves both dates unchanged.
                val fileinfoValueWithSinglegap = fileinfoValue.replace("\\s+".toRegex(), " ")
                val date = SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US).parse(fileinfoValueWithSinglegap)
                this.lastModificationDate = date
                this.creationDate = date
            } catch (e : ParseException) {
            }
            "File size" -> {
                // Only the number before the first space is kept, and only when something follows
                // it, so "2048 bytes" gives length 2048.
                val components = fileinfoValue.split(" ")
                if (components.size > 1) {
                    this.length = components[0].toLong()
                }
            }
        }
    }

    override fun toString() : String {
        return this.filename
    }

    override fun asThumbnailInputStream(size: Size): InputStream? {
        return TranscendRESTClient.getInstance(getServiceConfiguration()).asThumbnailInputStream(this ,size)
    }

    override fun createAllThumbnails(task: CoroutinesAsyncTask<*, *, *>?): Boolean {
        // Directories have no thumbnails, so they report success without using the client.
        if (isDirectory) return(true)
        return createAllThumbnails(task, TranscendRESTClient.getInstance(getServiceConfiguration()) as AbstractPhotoSyncTransferClient)
    }

    companion object {
        private val TAG = TranscendFile::class.java.simpleName
    }

}
