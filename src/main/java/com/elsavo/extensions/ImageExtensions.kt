/*
 * Looks up a color resource in the view's context and tints the image with it; SRC_IN keeps the
 * color only where the image has pixels.
 */
package com.elsavo.extensions

import android.graphics.PorterDuff
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

fun AppCompatImageView.setTintColor(@ColorRes colorResource: Int) {
    setColorFilter(ContextCompat.getColor(context, colorResource), PorterDuff.Mode.SRC_IN)
}
