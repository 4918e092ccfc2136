package com.elsavo.photosync.viewer

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * ToolbarAutoHide
 *
 * Class for auto-hiding the toolbars
 * @param currentItem the currently selected item
 * @param viewer the viewer
 */
class ToolbarAutoHide(
    private val currentItem: Ref.IntRef,
    private val viewer: RemoteImageViewer,
) {
    suspend fun hideAfterDelay() {
        delay(PhotoSyncApp.getIntegerDimen(R.dimen.viewerAutoToggleTimeInMS).toLong())
        // Hide only if the user stayed on the same item for the whole delay and the bars are still
        // shown.
        if (currentItem.element == viewer.imageviewer.currentItem) {
            if (viewer.barsVisible) {
                viewer.hideToolbars()
            }
        }
    }
}
