/*
 * Keeps the identifiers of albums marked hidden as a list of strings, loaded from and saved to a
 * JSON array string. fromJSON drops identifiers that match no bucket in
 * VisualMediaStore.allMediaBucketsIncludingHidden, but keeps them all when that bucket list is
 * empty. The visibility helpers treat presence in the list as hidden and absence as visible, and
 * toggleVisibility switches between hideAlbum and showAlbum.
 */
package com.elsavo.photosync.settings.data

import com.elsavo.photosync.VisualMediaStore
import org.json.JSONArray
import org.json.JSONException

class HiddenAlbums : ArrayList<String?>() {

    companion object {
        @JvmStatic
        fun fromJSON(albumsJSONStr: String?): HiddenAlbums {
            val hiddenAlbums = HiddenAlbums()
            val albumBuckets = VisualMediaStore.allMediaBucketsIncludingHidden
            try {
                val jsonArr = JSONArray(albumsJSONStr)
                val numItems = jsonArr.length()
                for (idx in 0 until numItems) {
                    // Non-string entries are turned into strings by optString, so only their text
                    // form is compared against bucket identifiers.
                    val identifier = jsonArr.optString(idx, "")
                    // only keep identifiers of known buckets, unless no buckets are available
                    if (albumBuckets.size > 0) {
                        // An identifier is kept only if some bucket's identifier equals it
                        // exactly; e.g. a stored id for an album that no longer exists is dropped
                        // here and disappears on the next save.
                        val matchingResults = albumBuckets.filter { identifier == it.identifier }
                        if (matchingResults.size > 0) {
                            hiddenAlbums.add(identifier)
                        }
                    } else {
                        hiddenAlbums.add(identifier)
                    }
                }
            } catch (e: JSONException) {
                // nothing to do
            }
            return hiddenAlbums
        }

        /**
         * Writes the entries in list order as a JSON array string, which fromJSON reads back.
         */
        fun toJSON(hiddenAlbums: HiddenAlbums): String {
            val arr = JSONArray()
            for (a in hiddenAlbums) {
                arr.put(a)
            }
            return arr.toString()
        }
    }

    /**
     * These overrides only pass through to ArrayList, using the nullable String element type.
     */
    override val size: Int
        get() {
            return super.size
        }

    override fun indexOf(element: String?): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: String?): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: String?): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): String? {
        return super.removeAt(index)
    }

    override fun contains(element: String?): Boolean {
        return super.contains(element)
    }

    fun isVisible(identifier: String?): Boolean {
        return !contains(identifier)
    }

    fun isHidden(identifier: String?): Boolean {
        return contains(identifier)
    }

    /**
     * Adds only when absent, but showAlbum removes just the first match, so a duplicate read from
     * stored JSON leaves the album hidden after one showAlbum call.
     */
    fun hideAlbum(identifier: String?) {
        if (!contains(identifier)) {
            add(identifier)
        }
    }

    fun showAlbum(identifier: String?) {
        remove(identifier)
    }

    /**
     * A null identifier is handled like any other element, since contains, add and remove all
     * accept null.
     */
    fun toggleVisibility(identifier: String?) {
        if (isVisible(identifier)) {
            hideAlbum(identifier)
        } else {
            showAlbum(identifier)
        }
    }
}
