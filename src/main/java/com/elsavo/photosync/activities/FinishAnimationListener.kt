package com.elsavo.photosync.activities

import android.app.Activity
import android.view.animation.Animation

/**
 * Closes the Activity once the animation has ended.
 */
class FinishAnimationListener(private val activity: MediaContextActivity) : Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation?) {
        // nothing to do here
    }

    /**
     * Reports RESULT_CANCELED to the caller, and finishing only at the end keeps the animation
     * from being cut short.
     */
    override fun onAnimationEnd(animation: Animation?) {
        // Close the activity
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }

    override fun onAnimationStart(animation: Animation?) {
        // nothing to do here
    }

}
