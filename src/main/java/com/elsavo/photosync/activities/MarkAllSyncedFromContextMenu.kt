/*
 * Marks the adapter's items synced and then deselects them, between uiScope coroutines that start
 * the waiting HUD and later end it and redraw.
 */
package com.elsavo.photosync.activities

import kotlinx.coroutines.launch

fun RemoteFileBrowserActivity.markAllSyncedFromContextMenu() {
    uiScope.launch { startWaitingHUD() }
    remoteFileAdapter?.markAllSynced()
    remoteFileAdapter?.deselectAll()
    uiScope.launch {
        endWaitingHUD()
        redraw()
    }
}
