/*
 * Wraps an AnimatorSet so starting it can be passed around as run().
 */
package com.elsavo.photosync.viewer

import android.animation.AnimatorSet

class SlideOutStarter(private val animatorSet: AnimatorSet) {
    fun run() {
        animatorSet.start()
    }
}
