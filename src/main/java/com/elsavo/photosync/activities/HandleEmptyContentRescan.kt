package com.elsavo.photosync.activities

import com.elsavo.photosync.VisualMediaStore

/**
 * Marks the store as initializing first, then runs the rescan that tells the observers (album list and
 * content) when it is done.
 */
suspend fun PhotoSyncMainActivity.handleEmptyContentRescan() {
    VisualMediaStore.notifyInitializing()
    VisualMediaStore.rescanAsync()
}
