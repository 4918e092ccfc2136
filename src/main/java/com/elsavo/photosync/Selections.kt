/*
 * Keeps one app-wide, insertion-ordered set of selected media, keyed by each item's selection
 * identifier, with a small map of id, path, size and uri stored per entry. Select, deselect and
 * toggle all lead into the two setSelected overloads, which add only when the key is absent and
 * remove only when it is present, so repeated calls change nothing. Readers either filter the
 * active album's media against the keys, or read the stored fields directly, as selectionUris and
 * writeProtectedItemExists do. Nothing here synchronizes access to the map.
 */
package com.elsavo.photosync

import android.net.Uri
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.util.FileUtil
import java.io.File

object Selections {
    /**
     * Keys may be null, because setSelected(mf, ...) stores a file whose selection identifier is
     * null under a null key. The LinkedHashMap keeps the order in which items were first selected,
     * and that order is what the fallback in selections and selectionUris return.
     */
    private var objects: LinkedHashMap<String?, Any?> = LinkedHashMap<String?, Any?>()

    fun clear() {
        objects.clear()
    }

    fun size(): Int {
        return objects.size
    }

    fun select(mf: MediaFile?) {
        if (mf != null) {
            setSelected(mf, true)
        }
    }

    fun deselect(mf: MediaFile?) {
        if (mf != null) {
            setSelected(mf, false)
        }
    }

    fun setSelected(id: String?, selected: Boolean) {
        if (id != null) {
            // Selecting by id alone stores null path, size and uri, so selectionUris skips such
            // entries and writeProtectedItemExists checks them without a real path.
            val requiredFields: HashMap<String?, Any?> =
                hashMapOf("id" to id, "path" to null, "size" to null, "uri" to null)
            try {
                if (selected) {
                    // Adding only when absent keeps the fields stored the first time, so selecting
                    // an item again does not refresh its path, size or uri.
                    if (!objects.containsKey(id)) {
                        objects[id] = requiredFields
                    }
                } else {
                    if (objects.containsKey(id)) {
                        objects.remove(id)
                    }
                }
            } catch (npe: NullPointerException) {
                // silently ignore exception
            }
        }
    }

    fun setSelected(mf: MediaFile?, selected: Boolean) {
        if (mf != null) {
            val identifier = mf.getSelectionIdentifier()
            // Unlike the id-only overload, this captures the file's path, size and uri when it is
            // selected, and later readers see those captured values.
            val requiredFields: HashMap<String?, Any?> =
                hashMapOf("id" to identifier, "path" to mf.filePath, "size" to mf.size, "uri" to mf.uri)
            try {
                if (selected) {
                    if (!objects.containsKey(identifier)) {
                        objects[identifier] = requiredFields
                    }
                } else {
                    if (objects.containsKey(identifier)) {
                        objects.remove(identifier)
                    }
                }
            } catch (npe: NullPointerException) {
                // silently ignore exception
            }
        }
    }

    fun toggle(objectID: String?) {
        if (objectID != null) {
            // Flips by current membership: a present id is removed, and an absent one is added
            // with only its id field filled in.
            setSelected(objectID, !objects.containsKey(objectID))
        }
    }

    fun toggle(mf: MediaFile?) {
        if (mf == null) {
            return
        }
        val identifier = mf.getSelectionIdentifier()
        // Unlike select, this returns on a null identifier, so toggling never creates the null-key
        // entry.
        if (identifier == null) {
            return
        }
        try {
            setSelected(mf, !objects.containsKey(identifier))
        } catch (npe: NullPointerException) {
            // silently ignore exception
        }
    }

    fun isSelected(mf: MediaFile?): Boolean {
        if (mf == null) {
            return false
        }
        val identifier = mf.getSelectionIdentifier() ?: return false
        var retval = false
        try {
            retval = objects.containsKey(identifier)
        } catch (npe: NullPointerException) {
            // silently ignore exception
        }
        return retval
    }

    fun isSelected(objectId: String?): Boolean {
        var retval = false
        if (objectId == null) {
            return retval
        }
        try {
            retval = objects.containsKey(objectId)
        } catch (npe: NullPointerException) {
            // silently ignore exception
        }
        return retval
    }

    fun writeProtectedItemExists(): Boolean {
        // Returns true on the first selected file that lies on the external SD card and has no
        // stored write permission for its absolute path. It returns false when no file does,
        // including when nothing is selected.
        for (key in objects.keys) {
            val value = objects[key] as HashMap<String?, Any?>?
            if (value != null) {
                val path = value["path"] as String?
                val file = File(path ?: "")
                if (FileUtil.isOnExtSdCard(file, PhotoSyncApp.appContext)) {
                    if (!PhotoSyncPrefs.hasWritePermissionForSDCardPath(file.getAbsolutePath())) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Lists only the selected media items found in the active album's bucket, in the bucket's
     * order, so selections made in other albums are dropped.
     */
    val selectedMediaFiles: MutableList<MediaFile>
        get() {
            val mediafiles: MutableList<MediaFile> = ArrayList<MediaFile>()
            if (objects.size > 0) {
                val selectednames = HashSet<String?>(objects.keys)
                val bucket = VisualMediaStore.getBucketWithId(PhotoSyncApp.activeAlbumID)
                for (f in VisualMediaStore.getMediaForBucket(bucket)) {
                    if (f != null && f.isMedia && selectednames.contains(f.getSelectionIdentifier())) {
                        mediafiles.add(f)
                    }
                }
            }
            return mediafiles
        }

    /**
     * Filters the same way as selectedMediaFiles but returns identifiers. If no key matches the
     * active album, it falls back to every non-null key in insertion order. For example, with keys
     * a and b and an album holding only c, the filter finds nothing and the result is [a, b].
     */
    val selections: ArrayList<String>
        get() {
            val selected = ArrayList<String>()
            if (objects.size > 0) {
                val selectednames = HashSet<Any?>(objects.keys)
                val bucket = VisualMediaStore.getBucketWithId(PhotoSyncApp.activeAlbumID)
                for (f in VisualMediaStore.getMediaForBucket(bucket)) {
                    if (f != null && f.isMedia) {
                        val identifier = f.getSelectionIdentifier()
                        if (identifier != null && selectednames.contains(identifier)) {
                            selected.add(identifier)
                        }
                    }
                }
            }
            if (selected.size == 0) {
                val identifiers = objects.keys
                selected.addAll(identifiers.filterNotNull())
            }
            return selected
        }

    /** The same as selections, for callers that use the function form. */
    @JvmName("getSelectionsFun")
    fun getSelections(): ArrayList<String> = selections

    /**
     * Reads the stored uri of every entry in insertion order without consulting the album, so
     * entries selected by id alone are left out.
     */
    val selectionUris: ArrayList<Uri?>
        get() {
            val uris = ArrayList<Uri?>()
            objects.forEach { _, o ->
                val uri = (o as HashMap<String, Any?>)["uri"]
                if (uri != null) {
                    uris.add(uri as Uri?)
                }
            }
            return uris
        }
}
