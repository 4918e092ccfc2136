package com.elsavo.photosync.camera.views

import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint

/**
 * Cached drawing objects for the progress indicator.
 */

object CacheForProgressIndicator {
    /**
     * Held in an object, so every caller shares these same instances instead of each view getting
     * its own.
     */
    val paint: Paint = Paint()
    /**
     * Fixed reference size of 140 by 133; the separate resizedFrame leaves it unchanged.
     */
    val originalFrame = RectF(0f, 0f, 140f, 133f)
    val resizedFrame = RectF()

    // Oval Drawing
    val ovalRect = RectF()
    val ovalPath = Path()

    // Oval 3 Drawing
    val oval3Rect = RectF()
    val oval3Path = Path()
    val oval3PathDashEffect = PaintCodeDashPathEffect()

    // X Drawing
    val xRect = RectF()
    val xPath = Path()

    // Tick Drawing
    val tickRect = RectF()
    val tickPath = Path()

    // Arrow 3 Drawing
    val arrow_3Rect = RectF()
    val arrow_3Path = Path()

    // Oval 2 Drawing
    val oval2Rect = RectF()
    val oval2Path = Path()

    // Text Drawing
    val textRect = RectF()
    val textTextPaint = TextPaint()
    val textStaticLayout = PaintCodeStaticLayout()
}
