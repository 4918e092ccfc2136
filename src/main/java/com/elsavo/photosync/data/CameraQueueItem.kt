/*
 * Holds one camera file queued for transfer, stored in ObjectBox and passed between Android
 * components as a Parcelable. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, with created carried as epoch milliseconds. The status setters change
 * transferStatus only in memory, so save() must follow for the change to persist. The display
 * name, key and thumbnail are worked out again on every call from created, mediaType, queueType
 * and fullpath.
 */
package com.elsavo.photosync.data

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Size

import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.settings.PhotoSyncPrefs

import io.objectbox.Box
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

@Entity
data class CameraQueueItem(
    @Id
    var id: Long,
    var fullpath: String,
    var mediaType: Long,
    var queueType: Long,
    var created: Date,
    var size: Long,
    var progress: Float,
    var transferStatus: Long,
    var errorMessage: String,
    var session: String,
): Parcelable {
    /**
     * Id 0 lets put() assign a new id on the first save.
     */
    constructor(): this(0, "", 0, 0, Date(0), 0, -1f, 0, "", "")

    /**
     * Must read in the same order as writeToParcel; reordering either side shifts every later
     * field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong(),
        Date(parcel.readLong()),
        parcel.readLong(),
        parcel.readFloat(),
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!
    ) {

    }

    /**
     * Inserts when id is 0 and updates otherwise, returning the stored id.
     */
    fun save(): Long {
        val box: Box<CameraQueueItem> = ObjectBox.boxStore.boxFor(CameraQueueItem::class.java)
        return box.put(this)
    }

    fun delete(): Boolean {
        val box: Box<CameraQueueItem> = ObjectBox.boxStore.boxFor(CameraQueueItem::class.java)
        return box.remove(this)
    }


    /**
     * Status codes are 0 waiting, 1 started, 2 finished and 99 error.
     */
    fun setStatusWaiting() {
        transferStatus = 0
    }
    fun setStatusStarted() {
        transferStatus = 1
    }
    fun setStatusFinished() {
        transferStatus = 2
    }
    fun setStatusError() {
        transferStatus = 99
    }

    /**
     * The UTC creation time to the millisecond forms the yyyyMMdd_HHmmssSSS key; mediaType 1 gets
     * mp4 and any other value the photo extension from preferences, all behind the configured
     * prefix.
     */
    fun getDisplayName(): String {
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmssSSS")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val key = dateFormat.format(created)
        var extension = "mp4"
        if (mediaType != 1L) {
            extension = PhotoSyncPrefs.getCameraPhotoFileExtension()
        }

        return PhotoSyncPrefs.getCameraFilenamePrefix() + key + "." + extension
    }

    /**
     * The same path yields different keys in the local queue (queueType 0) and in any other queue.
     */
    fun getKey(): String {
        if (queueType == 0L) {
            return "local" + fullpath
        }
        return "remote" + fullpath
    }

    fun getAsFile(): File {
        return File(fullpath)
    }

    /**
     * Builds a thumbnail bounded by 300x300 (file-based ThumbnailUtils on API 29+, otherwise a
     * MediaStore mini thumbnail for video or BitmapUtil for images), then center-crops it to
     * 150x150; returns null if none was made.
     */
    fun getSquareThumbnail(): Bitmap? {
        var thumbnail: Bitmap? = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (mediaType == 1L) {
                    thumbnail = ThumbnailUtils.createVideoThumbnail(getAsFile(), Size(300, 300), null)
                } else {
                    thumbnail = ThumbnailUtils.createImageThumbnail(getAsFile(), Size(300, 300), null)
                }
            } else {
                if (mediaType == 1L) {
                    thumbnail = ThumbnailUtils.createVideoThumbnail(fullpath, MediaStore.Video.Thumbnails.MINI_KIND)
                } else {
                    thumbnail = BitmapUtil.fromFile(fullpath, 300, 300)
                }
            }
        } catch (e: IOException) {
            // a missing or unreadable file just yields no thumbnail
        }
        if (thumbnail != null) {
            return ThumbnailUtils.extractThumbnail(thumbnail, 150, 150)
        }
        return null
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(fullpath)
        parcel.writeLong(mediaType)
        parcel.writeLong(queueType)
        parcel.writeLong(created.time)
        parcel.writeLong(size)
        parcel.writeFloat(progress)
        parcel.writeLong(transferStatus)
        parcel.writeString(errorMessage)
        parcel.writeString(session)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through the name CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<CameraQueueItem> {
        override fun createFromParcel(parcel: Parcel): CameraQueueItem {
            return CameraQueueItem(parcel)
        }

        override fun newArray(size: Int): Array<CameraQueueItem?> {
            return arrayOfNulls(size)
        }
    }

    // The same values in the property form that most callers use.
    val displayName: String
        /**
         * JvmName keeps these getters from clashing with the explicit get methods of the same JVM
         * signature.
         */
        @JvmName("displayNameValue") get() = getDisplayName()
    val key: String
        @JvmName("keyValue") get() = getKey()
    val squareThumbnail: Bitmap?
        @JvmName("squareThumbnailValue") get() = getSquareThumbnail()
}
