package com.elsavo.photosync.listeners

import android.view.View

/**
 * In case a button click is triggered too often, we will solve this here
 */
fun View.setThrottleClickListener(action: (view: View) -> Unit, millis: Long=1200) {
    // The millis window, 1200 by default, goes to OnThrottleClickListener, which decides when
    // onSingleClick runs.
    setOnClickListener(object: OnThrottleClickListener(millis) {
        override fun onSingleClick(v: View?) {
            // The listener is set on this view, so the clicked view is this one.
            action(v ?: this@setThrottleClickListener)
        }

    })
}
