/*
 * Models one Flickr album as a directory-like remote entry so it can be listed next to files. Each
 * of the three constructors builds from a different source: a parsed PhotosetInfo, a raw JSON
 * object, or explicit values. All three store the same state: the id as the path, the photo and
 * video counts, the title in fn, a thumbnail string and the last-update time in milliseconds. The
 * two display-line methods and the placeholder method turn that state into list text and
 * drawables. The two thumbnail-path methods build nested cache paths from getUniqueIdentifier.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class FlickrPhotoset : FlickrFile {
    // The displayed name of an album is always its title
    override var filename: String = ""
        get() = fn

    constructor(photoset: PhotosetInfo) {
        creationDate = Date()
        lastModificationDate = Date(0L)
        contentType = "image/jpg"
        length = 0L
        isDirectory = true
        fullpath = photoset.id ?: ""
        serviceIdentifier = "flickr"

        photoCount = photoset.photos ?: 0
        videoCount = photoset.videos ?: 0

        // thumbnail ends up holding either the square preview URL or, when there is none, the
        // title text.
        thumbnail = photoset.primaryPhotoExtras?.url_q ?: ""
        if (thumbnail.isEmpty()) {
            thumbnail = photoset.title?.content ?: ""
        }
        val name: String = photoset.title?.content ?: ""
        this.fn = name
        // lastupdate is in seconds and is scaled to milliseconds, so 1500 becomes 1,500,000 ms. A
        // missing value gives epoch 0, which getLine1Content shows as "no date".
        val date = Date(photoset.primaryPhotoExtras?.lastupdate?.toLong()?.times(1000L)?:0)
        this.lastModificationDate = date
        isNew = false
    }

    constructor(photoset: JSONObject) {
        val jsonContent = photoset.optJSONObject("title")
        val jsonPhoto = photoset.optJSONObject("primary_photo_extras")
        creationDate = Date()
        lastModificationDate = Date(0L)
        contentType = "image/jpg"
        length = 0L
        isDirectory = true
        // optString returns an empty string for a missing key, so the id path is never null.
        fullpath = photoset.optString("id")
        serviceIdentifier = "flickr"

        // optInt returns 0 when the key is missing, so a missing count shows as zero.
        photoCount = photoset.optInt("photos")
        videoCount = photoset.optInt("videos")
        val thumbnail = jsonPhoto?.optString("url_q")
        if (thumbnail.isNullOrEmpty()) {
            this.thumbnail = jsonContent?.optString("_content") ?: ""
        } else {
            this.thumbnail = thumbnail
        }
        this.fn = jsonContent?.optString("_content") ?: ""
        // A missing or non-numeric lastupdate becomes 0, for example "abc" gives 0 × 1000 = epoch
        // 0. A value of "1500" gives 1,500,000 ms.
        val date = Date((jsonPhoto?.optString("lastupdate")?.toLongOrNull() ?: 0L) * 1000L)
        this.lastModificationDate = date
        isNew = false
    }

    constructor(
        id: String,
        photos: Int,
        videos: Int,
        title: String,
        thumbSquare: String?,
        lastUpdate: Long
    ) {
        creationDate = Date()
        lastModificationDate = Date(0L)
        contentType = "image/jpg"
        length = 0L
        isDirectory = true
        fullpath = id
        serviceIdentifier = "flickr"

        photoCount = photos
        videoCount = videos
        // With no square URL this falls back to the id, whereas the other two constructors fall
        // back to the title.
        this.thumbnail = thumbSquare ?: id
        this.fn = title
        val date = Date(lastUpdate * 1000L)
        this.lastModificationDate = date
        isNew = false
    }

    override fun getLine1Content(): String {
            val sdf: DateFormat =
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
            // Epoch 0 marks "no update time known", and the placeholder text is shown instead of a
            // formatted date.
            if (lastModificationDate.time == Date(0).time) {
                return String.format(PhotoSyncApp.appContext.getString(R.string.last_update), "-,,,,,")
            } else {
                return String.format(
                    PhotoSyncApp.appContext.getString(R.string.last_update),
                    sdf.format(lastModificationDate)
                )
            }
        }

    override fun getLine2Content(): String {
            // Each count picks its own plural form, for example 1 photo and 3 videos, and both
            // phrases are then inserted into the combined string.
            val photos = String.format(
                PhotoSyncApp.appContext.resources.getQuantityString(R.plurals.n_photos, photoCount),
                photoCount
            )
            val videos = String.format(
                PhotoSyncApp.appContext.resources.getQuantityString(R.plurals.n_videos, videoCount),
                videoCount
            )

            return String.format(
                PhotoSyncApp.appContext.getString(R.string.photos_and_videos),
                photos,
                videos
            )
        }

    /**
     * The list layout uses the same drawables on tablet and phone. Only the grid layout differs,
     * using large art on tablets and small art elsewhere. Each choice then follows the dark or
     * light theme.
     */
    override fun getRemoteFilePlaceholderDrawable(isTablet: Boolean, isList: Boolean): Int {
        if (isTablet) {
            if (isList) {
                if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK)
                    return R.drawable.album_list_dark
                else
                    return R.drawable.album_list_light
            }
            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK)
                return R.drawable.album_grid_large_dark
            else
                return R.drawable.album_grid_large_light
        } else {
            if (isList) {
                if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK)
                    return R.drawable.album_list_dark
                else
                    return R.drawable.album_list_light
            }
            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK)
                return R.drawable.album_grid_small_dark
            else
                return R.drawable.album_grid_small_light
        }

    }

    override fun getCustomSquareThumbnailPath(): File {
        // An album that has a parent reuses the parent's cached thumbnail path instead of its own.
        if (parent != null) {
            return parent!!.getCustomSquareThumbnailPath()
        }

        var hashedIdentifier = encode(getUniqueIdentifier())
        hashedIdentifier += "-square"
        // The first three and the next three characters of the encoded id become two directory
        // levels. For example, "abcdef…-square" goes under abc/def/, so the encoded id needs at
        // least 6 characters or substring throws.
        var path = File(PhotoSyncApp.customImageCacheDir, hashedIdentifier.substring(0, 3))

        path = File(path, hashedIdentifier.substring(3, 6))
        // Only the directories are created. The returned file itself may not exist yet.
        if (!path.exists()) {
            path.mkdirs()
        }
        path = File(path, hashedIdentifier)

        return path
    }

    override fun getCustomAspectThumbnailPath(): File {
        if (parent != null) {
            return parent!!.getCustomAspectThumbnailPath()
        }

        var hashedIdentifier = encode(getUniqueIdentifier())
        // The "-aspect" suffix keeps this file apart from the square one even though both share
        // the same directories.
        hashedIdentifier += "-aspect"
        var path = File(PhotoSyncApp.customImageCacheDir, hashedIdentifier.substring(0, 3))

        path = File(path, hashedIdentifier.substring(3, 6))
        if (!path.exists()) {
            path.mkdirs()
        }
        path = File(path, hashedIdentifier)

        return path
    }

    override fun getUniqueIdentifier(): String {
        // Built from the thumbnail's hash and the service name. Two albums with the same thumbnail
        // string therefore share one identifier and one cache path.
        return String.format("%1\$s-%2\$s", thumbnail.hashCode().toString(), serviceIdentifier)
    }
}
