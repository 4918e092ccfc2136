/*
 * At the decor view's first pre-draw, unregisters itself and starts the viewer's postponed enter
 * transition.
 */
package com.elsavo.photosync.viewer

import android.view.View
import android.view.ViewTreeObserver

class PreDrawListener(private val decor: View, private val viewer: ImageViewer) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Unregistering first means the transition is started only once, not again before each
        // later frame.
        decor.viewTreeObserver.removeOnPreDrawListener(this)
        viewer.supportStartPostponedEnterTransition()
        return true
    }
}
