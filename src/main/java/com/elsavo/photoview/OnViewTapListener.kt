/*
 * Single-method tap callback with view and position; usable as a lambda.
 */
package com.elsavo.photoview

import android.view.View

fun interface OnViewTapListener {
    fun onViewTap(view: View?, x: Float, y: Float)
}
