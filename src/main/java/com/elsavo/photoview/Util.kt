package com.elsavo.photoview

import android.view.MotionEvent

internal object Util {
    /**
     * The index of the pointer that went up or down, taken from a pointer action.
     */
    fun getPointerIndex(action: Int): Int {
        return action and MotionEvent.ACTION_POINTER_INDEX_MASK shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
    }
}
