/*
 * Flags the visual media store as initializing, then calls its rescan.
 */
package com.elsavo.photosync.activities

import com.elsavo.photosync.VisualMediaStore

suspend fun mediaAccessOnlyWasGrantedRescan() {
    VisualMediaStore.notifyInitializing()
    VisualMediaStore.rescanAsync()
}
