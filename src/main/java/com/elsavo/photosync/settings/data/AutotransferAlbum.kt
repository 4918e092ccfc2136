/*
 * Describes which albums are chosen for auto-transfer: either all albums, or a list of selected
 * album identifiers. fromString parses a stored string into an instance, and toJSON or toString
 * writes it back as an object with "albumtype" and "albums" keys. Identifiers take the form "p:"
 * plus a bucket path; legacy bare bucket ids are turned into that form while parsing when
 * VisualMediaStore knows the bucket, and are dropped when it does not. displayName and
 * mediaBucketForAutotransferAlbumIdentifier resolve identifiers back to buckets through
 * VisualMediaStore.
 */
package com.elsavo.photosync.settings.data

import android.text.TextUtils
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.media.MediaBucket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AutotransferAlbum {

    companion object {
        private val TAG: String = "AutotransferAlbum"
        private const val KEY_ALBUMTYPE: String = "albumtype"
        private const val KEY_ALBUMS: String = "albums"
        private const val PREFIX_IDENTIFIER: String = "p:"
        @JvmField
        var ALBUM_TYPE_ALL: Int = 0
        var ALBUM_TYPE_SELECTED: Int = 1

        @JvmStatic
        fun mediaBucketForAutotransferAlbumIdentifier(mediaBucketId: String?): MediaBucket? {
            if (mediaBucketId != null) {
                if (mediaBucketId.startsWith("p:")) {
                    val bucketPath = mediaBucketId.substring("p:".length)
                    return VisualMediaStore.getBucketWithBucketPath(bucketPath)
                } else {
                    return VisualMediaStore.getBucketWithId(mediaBucketId)
                }
            } else {
                return null
            }
        }

        /**
         * Builds the path form that mediaBucketForAutotransferAlbumIdentifier reads back, e.g. a
         * bucket with path "/DCIM/Camera" gives "p:/DCIM/Camera".
         */
        fun identifierFromMediaBucket(b: MediaBucket?): String? {
            if (b == null) {
                return null
            }
            return "p:" + b.bucketPath
        }

        @JvmStatic
        fun fromString(albumStr: String?): AutotransferAlbum {
            val albumObjectStr = if ((albumStr == null || albumStr.isEmpty())) "all" else albumStr
            try {
                val albumObject = JSONObject(albumObjectStr)
                val album = AutotransferAlbum()
                // A stored object without "albumtype" counts as all albums.
                val albumType = albumObject.optInt(KEY_ALBUMTYPE, ALBUM_TYPE_ALL)
                album.autotransferAlbumType = albumType
                val albumIds = CopyOnWriteArrayList<String>()
                val albumsArray = albumObject.optJSONArray(KEY_ALBUMS)
                if (albumsArray != null) {
                    val numItems = albumsArray.length()
                    for (idx in 0 until numItems) {
                        val albumIdOrPath = albumsArray.optString(idx)
                        var albumIdentifier: String? = null
                        // Entries without the prefix are legacy bucket ids; they are kept only if
                        // the bucket still exists, and are stored in path form, so a later toJSON
                        // writes the converted list.
                        if (!albumIdOrPath.startsWith(PREFIX_IDENTIFIER)) {
                            // legacy identifier: bucketId
                            val bucket = VisualMediaStore.getBucketWithId(albumIdOrPath)
                            if (bucket != null) {
                                albumIdentifier = PREFIX_IDENTIFIER + bucket.bucketPath
                            }
                        } else {
                            // new identifier: p:<path>
                            albumIdentifier = albumIdOrPath
                        }
                        if (albumIdentifier != null) {
                            albumIds.add(albumIdentifier)
                        }
                    }
                }
                album.albumIdentifiers = albumIds
                return album
            } catch (e: JSONException) {
                val album = AutotransferAlbum()
                album.autotransferAlbumType =
                    if (albumObjectStr == "all") ALBUM_TYPE_ALL else ALBUM_TYPE_SELECTED
                val albumIds = CopyOnWriteArrayList<String>()
                if (albumObjectStr != "all") {
                    // fallback: string is legacy bucketId
                    val bucket = VisualMediaStore.getBucketWithId(albumObjectStr)
                    if (bucket != null) {
                        albumIds.add(PREFIX_IDENTIFIER + bucket.bucketPath)
                    }
                }
                album.albumIdentifiers = albumIds
                return album
            }
        }
    }

    /**
     * Iterating a CopyOnWriteArrayList works on a snapshot, so toggling identifiers while toJSON
     * or displayName loops does not throw ConcurrentModificationException.
     */
    var autotransferAlbumType: Int = ALBUM_TYPE_ALL
    var albumIdentifiers: CopyOnWriteArrayList<String> = CopyOnWriteArrayList()

    /**
     * Writes the type and every identifier in list order, which fromString reads back unchanged
     * because each identifier already carries the prefix; if put throws, the object is returned as
     * filled so far.
     */
    fun toJSON(): JSONObject {
        val json = JSONObject()
        try {
            json.put(KEY_ALBUMTYPE, autotransferAlbumType)
            val albums = JSONArray()
            for (identifier in albumIdentifiers) {
                albums.put(identifier)
            }
            json.put(KEY_ALBUMS, albums)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    override fun toString(): String {
        return toJSON().toString()
    }

    /**
     * Removes the identifier if present and adds it otherwise; while identifiers change only
     * through this method, each one appears at most once.
     */
    fun toggleIdentifier(identifier: String) {
        if (albumIdentifiers.contains(identifier)) {
            albumIdentifiers.remove(identifier)
        } else {
            albumIdentifiers.add(identifier)
        }
    }

    fun containsIdentifier(identifier: String): Boolean {
        return albumIdentifiers.contains(identifier)
    }

    /**
     * For ALL this is the display name of VisualMediaStore.mediaBucketAll, both asserted non-null;
     * otherwise it joins the names of the buckets that still resolve, e.g. "Camera, Screenshots",
     * skipping unknown ones, and an empty string results if none resolve.
     */
    val displayName: String
        get() {
        if (autotransferAlbumType == ALBUM_TYPE_ALL) {
            return VisualMediaStore.mediaBucketAll!!.displayName!!
        } else {
            val displayNames = ArrayList<String?>()
            for (identifier in albumIdentifiers) {
                if (identifier.startsWith(PREFIX_IDENTIFIER)) {
                    val bucketPath = identifier.substring(PREFIX_IDENTIFIER.length)
                    val bucket = VisualMediaStore.getBucketWithBucketPath(bucketPath)
                    bucket?.let {
                        displayNames.add(it.displayName)
                    }
                } else {
                    // fallback: identifier is legacy bucketId
                    val bucket = VisualMediaStore.getBucketWithId(identifier)
                    bucket?.let {
                        displayNames.add(it.displayName)
                    }
                }
            }
            return TextUtils.join(", ", displayNames)
        }
    }
}
