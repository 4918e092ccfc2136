/*
 * Click listener that drops a click on a view if it comes within minClickInterval milliseconds
 * (1200 by default) of that view's last accepted click. Times come from elapsedRealtime and are
 * stored per view in the shared ThrottleClickTime.data. Accepted clicks are passed on to
 * onSingleClick.
 */
package com.elsavo.photosync.listeners

import android.os.Build
import android.os.SystemClock
import android.view.View

abstract class OnThrottleClickListener(private val minClickInterval: Long = 1200) :
    View.OnClickListener {

    abstract fun onSingleClick(v: View?)
    override fun onClick(v: View?) {
        val elapsedRealtime = SystemClock.elapsedRealtime()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val previousClickTimestamp = ThrottleClickTime.data.get(v?.uniqueDrawingId ?: 0)
            // A rejected click leaves the stored time unchanged; with clicks at 10000 and 11000 ms
            // the second is dropped, but one at 11300 ms passes.
            if (elapsedRealtime - (previousClickTimestamp?:0) <= minClickInterval) {
                return
            } else {
                ThrottleClickTime.data.put(v?.uniqueDrawingId ?: 0, elapsedRealtime)
            }
        }else {
            // Below Q, hashCode serves as the view key, and a null view uses key 0.
            val previousClickTimestamp = ThrottleClickTime.data.get(v?.hashCode()?.toLong() ?: 0)
            if (elapsedRealtime - (previousClickTimestamp?:0)  <= minClickInterval) {
                return
            } else {
                ThrottleClickTime.data.put(v?.hashCode()?.toLong() ?: 0, elapsedRealtime)
            }
        }
        onSingleClick(v)
    }

}
