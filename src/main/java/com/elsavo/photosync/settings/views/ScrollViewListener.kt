/*
 * Callback for scroll position changes, with new and old offsets, and for the end of a scroll.
 */
package com.elsavo.photosync.settings.views

interface ScrollViewListener {
    fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    fun onScrollEnded()
}
