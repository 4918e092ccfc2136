package com.elsavo.photosync.viewer

import android.animation.AnimatorSet

/**
 * SlideInAnimationRunner
 *
 * A class that runs an AnimatorSet
 * @param animatorSet the animation
 */
class SlideInAnimationRunner(private val animatorSet: AnimatorSet) {
    suspend fun start() {
        // start() returns immediately, so this does not wait for the animation to end.
        animatorSet.start()
    }
}
