/*
 * Text view that paints its text twice, first as a stroked outline and then as a filled body,
 * using two paints set up once in the constructor from styled attributes and from the view's own
 * text settings.
 */
package com.elsavo.photosync.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.elsavo.photosync.R

class OutlineTextView : AppCompatTextView {
    var outlineColor = Color.BLACK
    var outlineWidth = 5f
    private val textPaint = Paint()
    private val outlinePaint = Paint()

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Load attributes
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.OutlineTextView
        )
        // Indices 0 and 1 are positions in the OutlineTextView styleable array; when an attribute
        // is absent, black and 3 are used.
        outlineColor = a.getColor(
            0,
            Color.BLACK
        )
        outlineWidth = a.getDimension(
            1, 3f
        )
        a.recycle()

        //setup paints
        textPaint.setAntiAlias(true)
        // The paints take the text color, typeface and size that the view has at this point in
        // construction.
        textPaint.setColor(currentTextColor)
        textPaint.setStyle(Paint.Style.FILL)
        textPaint.setTypeface(typeface)
        textPaint.setTextSize(textSize)
        outlinePaint.setAntiAlias(true)
        outlinePaint.setColor(outlineColor)
        outlinePaint.setStyle(Paint.Style.STROKE)
        outlinePaint.setStrokeWidth(outlineWidth)
        outlinePaint.setTypeface(typeface)
        outlinePaint.setTextSize(textSize)
    }

    /**
     * The outline is drawn before the fill, so the fill covers the inner half of the stroke; both
     * start at x 0 with the baseline at half the height, and super.onDraw is not called.
     */
    override fun onDraw(canvas: Canvas) {
        val text = text.toString()
        canvas.drawText(
            text, 0f,
            height / 2.toFloat(), outlinePaint
        )
        canvas.drawText(
            text, 0f,
            height / 2.toFloat(), textPaint
        )
    }
}
