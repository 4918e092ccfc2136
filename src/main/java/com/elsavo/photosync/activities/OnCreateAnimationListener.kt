/*
 * Animation listener whose three callbacks all do nothing, for animations that need no follow-up.
 */
package com.elsavo.photosync.activities

import android.view.animation.Animation

class OnCreateAnimationListener : Animation.AnimationListener {
    override fun onAnimationEnd(arg0: Animation) {}
    override fun onAnimationRepeat(arg0: Animation) {}
    override fun onAnimationStart(arg0: Animation) {}

}
