/*
 * Limits a frame layout's measured height to a cap of 350 passed through PhotoSyncApp.px, leaving
 * the width spec unchanged.
 */
package com.elsavo.photosync.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.elsavo.photosync.PhotoSyncApp

class AlertListFrameLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = View.MeasureSpec.makeMeasureSpec(PhotoSyncApp.px(350), View.MeasureSpec.AT_MOST)

        //limit height
        val finalHeight = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED ||
            View.MeasureSpec.getSize(maxHeight) <= View.MeasureSpec.getSize(heightMeasureSpec)) {
            maxHeight
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, finalHeight)
    }
}
