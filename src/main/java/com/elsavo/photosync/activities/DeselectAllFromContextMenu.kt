/*
 * Deselects the adapter's items between two uiScope coroutines: one starts the waiting HUD, the
 * other ends it and redraws.
 */
package com.elsavo.photosync.activities

import kotlinx.coroutines.launch

fun RemoteFileBrowserActivity.deselectAllFromContextMenu() {
    uiScope.launch { startWaitingHUD() }
    remoteFileAdapter?.deselectAll()
    uiScope.launch {
        endWaitingHUD()
        redraw()
    }
}
