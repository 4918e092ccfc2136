package com.elsavo.photosync.activities

import com.elsavo.photosync.VisualMediaStore

/**
 * Marks the store as initializing first, then runs the rescan.
 */
suspend fun PhotoSyncMainActivity.handleEmptyContentRescan() {
    VisualMediaStore.notifyInitializing()
    VisualMediaStore.rescan()
}
