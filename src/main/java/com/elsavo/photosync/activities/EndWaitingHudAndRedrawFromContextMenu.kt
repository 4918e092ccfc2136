/*
 * Hides the waiting HUD and then redraws, directly on the calling thread.
 */
package com.elsavo.photosync.activities

fun RemoteFileBrowserActivity.endWaitingHudAndRedrawFromContextMenu() {
    endWaitingHUD()
    redraw()
}
