package com.elsavo.photosync.settings.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view that draws an outline of strokeWidth pixels in the stroke colour around its text. A
 * width of 0 draws the text alone.
 */
class StrokeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    var strokeWidth: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private var strokeColor: Int = Color.BLACK

    fun setStrokeColor(color: Int) {
        strokeColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val textLayout = layout
        if (strokeWidth > 0f && textLayout != null) {
            // The outline is drawn over the text, then the text is drawn again on top of it in
            // its own colour, so the outline shows only around the letters.
            val textPaint = paint
            val fillColor = textPaint.color
            canvas.save()
            canvas.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())
            textPaint.style = Paint.Style.STROKE
            textPaint.strokeJoin = Paint.Join.ROUND
            textPaint.strokeWidth = strokeWidth
            textPaint.color = strokeColor
            textLayout.draw(canvas)
            textPaint.style = Paint.Style.FILL
            textPaint.color = fillColor
            textLayout.draw(canvas)
            canvas.restore()
        }
    }
}
