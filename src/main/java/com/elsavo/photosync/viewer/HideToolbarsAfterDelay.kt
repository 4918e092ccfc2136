/*
 * Suspends for the viewer's configured auto-toggle time, then hides the toolbars if they are
 * visible. It does this only if the pager still shows the page stored in the shared currentItem
 * ref.
 */
package com.elsavo.photosync.viewer

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

class HideToolbarsAfterDelay(private val currentItem: Ref.IntRef, private val viewer: ImageViewer) {
    suspend fun run() {
        delay(PhotoSyncApp.INSTANCE.getIntegerDimen(R.dimen.viewerAutoToggleTimeInMS).toLong())

        // A page change during the delay turns this call into a no-op.
        if (currentItem.element == viewer.imageviewer.currentItem) {
            if (viewer.barsVisible) {
                viewer.hideToolbars()
            }
        }
    }
}
