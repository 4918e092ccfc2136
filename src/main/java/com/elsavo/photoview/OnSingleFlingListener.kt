package com.elsavo.photoview

import android.view.MotionEvent

/**
 * Both events are nullable, so an implementation must cope with a fling reported without its down
 * or move event.
 */
interface OnSingleFlingListener {
    /**
     * A callback to receive a single fling.
     * Can be used to detect a one-finger inwards "swipe" gesture.
     *
     * @param e1 The first down motion event that started the fling.
     * @param e2 The move motion event that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per second along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per second along the y axis.
     * @return true if the event is consumed, false if the event continues to propagation.
     */
    fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean
}
