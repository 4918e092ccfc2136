/*
 * Text view that draws its text normally and then paints a horizontal line across the full view
 * width at half the view's height, in a settable color and thickness.
 */
package com.elsavo.photosync.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class StrikeThruTextView : AppCompatTextView {
    var strikeThroughColor: Int = Color.argb(255, 255, 0, 0)
    var strikeThroughStrokeWidth: Float = 2f

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override
    fun onDraw(canvas: Canvas) {
        val p = Paint()
        p.color = strikeThroughColor
        p.style = Paint.Style.FILL
        p.isStrikeThruText = true
        p.strokeWidth = strikeThroughStrokeWidth
        p.flags = Paint.ANTI_ALIAS_FLAG
        // The text is drawn first so the line sits on top of it, and the line spans the whole view
        // rather than only the text bounds.
        super.onDraw(canvas)
        canvas.drawLine(0f, height * 1f / 2, width * 1f, height * 1f / 2, p)
    }
}
