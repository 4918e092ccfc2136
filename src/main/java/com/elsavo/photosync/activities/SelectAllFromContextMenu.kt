/*
 * Selects the adapter's items, between uiScope coroutines that start the waiting HUD and later end
 * it and redraw.
 */
package com.elsavo.photosync.activities

import kotlinx.coroutines.launch

fun RemoteFileBrowserActivity.selectAllFromContextMenu() {
    uiScope.launch { startWaitingHUD() }
    // With a null adapter, nothing is selected, but the HUD still starts and ends.
    remoteFileAdapter?.selectAll()
    uiScope.launch {
        endWaitingHUD()
        redraw()
    }
}
