/*
 * Starts the waiting HUD directly, without launching a coroutine on uiScope.
 */
package com.elsavo.photosync.activities

fun RemoteFileBrowserActivity.startWaitingHudFromContextMenu() {
    startWaitingHUD()
}
