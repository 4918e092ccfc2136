package com.elsavo.photosync.activities

import android.view.View
import android.view.animation.Animation
import kotlinx.coroutines.launch

/**
 * Set the visibility of the animation thumbnail to be GONE. This operation is executed on the UI thread.
 */
class PreviewAnimationListener(private val activity: MediaContextActivity) : Animation.AnimationListener  {

    override fun onAnimationRepeat(animation: Animation?) {
        // nothing to do here
    }

    /**
     * Hiding is queued on uiScope; GONE also removes the thumbnail from layout, not just from
     * view.
     */
    override fun onAnimationEnd(animation: Animation?) {
        // Hide thumbnail
        activity.uiScope.launch {
            activity.animationThumbnail.visibility = View.GONE
        }
    }
    override fun onAnimationStart(animation: Animation?) {
        // nothing to do here
    }

}
