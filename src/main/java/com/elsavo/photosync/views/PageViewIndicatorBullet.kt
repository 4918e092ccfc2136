/*
 * Circular page-indicator dot whose fill color depends on the current theme, on whether the device
 * is a tablet, and on its bulletSelected flag. onMeasure fixes the circle's diameter to the
 * smaller measured side and adds padding around it, and onDraw centers the circle inside that
 * padding. Saved instance state holds only the superclass state, wrapped in a Bundle.
 */
package com.elsavo.photosync.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class PageViewIndicatorBullet : View {

    /**
     * The flag is read on each draw, so a caller must invalidate the view after changing it before
     * the new color shows.
     */
    var bulletSelected: Boolean = false

    private val paint = Paint()
    private var size = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        paint.isAntiAlias = true
        bulletSelected = false
        setupAttributes(attrs)
    }

    private fun setupAttributes(attrs: AttributeSet?) {
        val a = context.theme.obtainStyledAttributes(
            attrs, R.styleable.EmotionalFaceView, 0, 0
        )
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawFaceBackground(canvas)
    }

    /**
     * In the dark theme on tablets the Light color resources are used, the same as in the light
     * theme; only dark-theme phones use the Dark colors.
     */
    private fun drawFaceBackground(canvas: Canvas) {
        if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
            if (PhotoSyncApp.isTablet()) {
                if (bulletSelected) {
                    paint.color = resources.getColor(R.color.TBPlanSelectionPaginatorSelectedColorLight)
                } else {
                    paint.color = resources.getColor(R.color.TBPlanSelectionPaginatorUnselectedColorLight)
                }
            } else {
                paint.color = resources.getColor(
                    if (bulletSelected) R.color.TBPlanSelectionPaginatorSelectedColorDark else R.color.TBPlanSelectionPaginatorUnselectedColorDark
                )
            }
        } else {
            if (bulletSelected) {
                paint.color = resources.getColor(R.color.TBPlanSelectionPaginatorSelectedColorLight)
            } else {
                paint.color = resources.getColor(R.color.TBPlanSelectionPaginatorUnselectedColorLight)
            }
        }
        paint.style = Paint.Style.FILL
        canvas.drawCircle(
            paddingLeft + size / 2f,
            paddingTop + size / 2f,
            size / 2f,
            paint
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // size becomes the circle's diameter and padding is then added around it; with a 40 by 30
        // measurement and 10 px of left and right padding, size is 30 and the final measured size
        // is 50 by 30.
        size = Math.min(
            measuredWidth, measuredHeight
        )
        setMeasuredDimension(
            size + paddingLeft + paddingRight,
            size + paddingTop + paddingBottom
        )
    }

    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("superState", super.onSaveInstanceState())
        return bundle
    }

    /**
     * The Bundle written by onSaveInstanceState is unwrapped here, so the superclass receives its
     * own state under the "superState" key.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        var state = state
        if (state is Bundle) {
            val bundle = state
            state = bundle.getParcelable("superState")!!
        }
        super.onRestoreInstanceState(state)
    }
}
