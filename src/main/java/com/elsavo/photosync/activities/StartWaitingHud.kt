/*
 * Shows the activity's waiting HUD; EndWaitingHudAndRedraw is what hides it.
 */
package com.elsavo.photosync.activities

class StartWaitingHud(
    private val activity: RemoteFileBrowserActivity
) {
    fun execute() {
        activity.startWaitingHUD()
    }
}
