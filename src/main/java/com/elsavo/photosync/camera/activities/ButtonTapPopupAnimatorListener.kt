/*
 * Hides the activity's button-tap popup when the animation ends; start, repeat and cancel do
 * nothing, though a cancelled Animator still calls onAnimationEnd.
 */
package com.elsavo.photosync.camera.activities

import android.animation.Animator

class ButtonTapPopupAnimatorListener(private val activity: CameraActivity) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        activity.hideButtonTapPopup()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }

}
