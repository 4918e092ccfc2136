/*
 * Keeps one StaticLayout and rebuilds it when none exists yet or when the width, alignment, text
 * or paint changes, so repeated draws of unchanged text reuse one layout.
 */
package com.elsavo.photosync.camera.views

import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * Caches StaticLayout
 *
 */
class PaintCodeStaticLayout {

    /**
     * Cache variables
     */
    private var layout: StaticLayout? = null
    private var width = 0
    private var alignment: Layout.Alignment? = null
    private var source: CharSequence? = null
    private var paint: TextPaint? = null

    /**
     * Returns cached or new StaticLayout instance
     */
    operator fun get(width: Int, alignment: Layout.Alignment, source: CharSequence, paint: TextPaint): StaticLayout {
        // Alignment is compared by identity, which is enough for enum constants, while text and
        // paint are compared with equals.
        if (layout == null ||
            this.width != width ||
            this.alignment !== alignment ||
            this.source != source ||
            this.paint != paint
        ) {
            this.width = width
            this.alignment = alignment
            this.source = source
            this.paint = paint
            // Uses line spacing multiplier 1, no extra spacing and no font padding.
            layout = StaticLayout(source, paint, width, alignment, 1f, 0f, false)
        }
        return layout!!
    }
}
