/*
 * Draws a themed separator drawable just below each laid-out child of a RecyclerView. Each
 * constructor loads the drawable once through PhotoSyncApp.getResourceForTheme, which chooses
 * between a light and a dark resource. onDrawOver then reuses that one drawable for every child on
 * every frame. No item offsets are added, so each separator is painted over whatever lies just
 * beneath its child.
 */
package com.elsavo.photosync.widgets

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class DeviceScannerItemDecoration : RecyclerView.ItemDecoration {

    /**
     * Set by each constructor; a null value here makes onDrawOver throw at the !! below.
     */
    protected var mDivider: Drawable? = null

    /**
     * The one- and two-argument constructors always load the GPU-blur separator pair.
     */
    constructor(resources: Resources) {
        mDivider = ResourcesCompat.getDrawable(
                resources,
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.hud_device_scanner_list_separator_gpu_blur_light,
                    R.drawable.hud_device_scanner_list_separator_gpu_blur_dark
                ),
                null)
    }

    constructor(resources: Resources, theme: Int) {
        mDivider = ResourcesCompat.getDrawable(
                resources,
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.hud_device_scanner_list_separator_gpu_blur_light,
                    R.drawable.hud_device_scanner_list_separator_gpu_blur_dark
                ),
                null)
    }

    /**
     * @param supportsHardwareBlur selects the separator variant used with GPU blur
     */
    constructor(resources: Resources, theme: Int, supportsHardwareBlur: Boolean) {
        // Passing false selects the plain separator pair instead.
        if (supportsHardwareBlur) {
            mDivider = ResourcesCompat.getDrawable(
                    resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.hud_device_scanner_list_separator_gpu_blur_light,
                        R.drawable.hud_device_scanner_list_separator_gpu_blur_dark
                    ),
                    null)

        } else {
            mDivider = ResourcesCompat.getDrawable(
                    resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.hud_device_scanner_list_separator_light,
                        R.drawable.hud_device_scanner_list_separator_dark
                    ),
                    null)
        }
    }

    override
    /**
     * onDrawOver runs after the children are drawn, so the separators appear on top of item
     * content.
     */
    fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount

        // Every laid-out child, including the last visible one, gets a separator.
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams
            // The separator starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height; for example, a child bottom of 200, margin 0 and height
            // 2 gives 200 to 202. Its left and right edges follow the parent's padding.
            val top = child.bottom + params.bottomMargin
            val bottom = top + mDivider!!.intrinsicHeight

            mDivider?.setBounds(left, top, right, bottom)
            mDivider?.draw(c)
        }
    }

}
