package com.elsavo.photosync.viewer

import android.view.View
import android.view.ViewTreeObserver

/**
 * DecorPreDrawListener
 *
 * Listener for starting postponed transition animation
 *
 * @param decor the view
 * @param viewer the viewer
 */
class DecorPreDrawListener(
    private val decor: View,
    private val viewer: RemoteImageViewer
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Unregister before starting so the postponed transition starts only once; returning true
        // lets this frame draw.
        decor.viewTreeObserver.removeOnPreDrawListener(this)
        viewer.supportStartPostponedEnterTransition()
        return true
    }
}
