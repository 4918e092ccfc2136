package com.elsavo.extensions

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan

/**
 * Indents a list item by gap for each level of indentation plus one, and draws its label (a
 * bullet or "3.") in the margin of the item's first line.
 */
class TextLeadingMarginSpan(private val gap: Int, private val indentation: Int, private val text: String) : LeadingMarginSpan {

    override fun getLeadingMargin(first: Boolean): Int {
        return gap * (indentation + 1)
    }

    override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
                                   text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?) {
        // The label is drawn only on the line where this span begins.
        if (first && (text as Spanned).getSpanStart(this) == start) {
            val labelWidth = p.measureText(this.text)
            val labelX = x + dir * (gap * indentation + (gap - labelWidth.toInt()) / 2) - (if (dir < 0) labelWidth.toInt() else 0)
            c.drawText(this.text, labelX.toFloat(), baseline.toFloat(), p)
        }
    }
}
