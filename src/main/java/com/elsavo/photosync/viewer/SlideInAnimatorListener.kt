/*
 * Shows the system bars once a slide-in animation ends normally. Start, cancel and repeat do
 * nothing, so a cancelled animation leaves the bars unchanged.
 */
package com.elsavo.photosync.viewer

import android.animation.Animator

import com.elsavo.extensions.showSystemBars

class SlideInAnimatorListener(private val viewer: ImageViewer) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        viewer.showSystemBars()
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }
}
