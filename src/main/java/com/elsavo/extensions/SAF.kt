/*
 * isSAF is worked out again on every read as the negation of isNotForPlayStore.
 */
package com.elsavo.extensions

import com.elsavo.photosync.settings.PhotoSyncPrefs

class SAF {
    companion object {
        val isSAF: Boolean get() = !PhotoSyncPrefs.isNotForPlayStore
    }
}
