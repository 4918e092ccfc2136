/*
 * Hides the activity's waiting HUD and then redraws the screen, in that order.
 */
package com.elsavo.photosync.activities

class EndWaitingHudAndRedraw(
    private val activity: RemoteFileBrowserActivity
) {
    fun execute() {
        activity.endWaitingHUD()
        activity.redraw()
    }
}
