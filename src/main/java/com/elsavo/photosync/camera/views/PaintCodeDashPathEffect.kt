/*
 * Keeps one DashPathEffect and builds a new one only when the requested dash, gap or phase differs
 * from the values of the last build, so repeated draws reuse one object.
 */
package com.elsavo.photosync.camera.views

import android.graphics.DashPathEffect

/**
 *  Caches DashPathEffect
 *
 */
class PaintCodeDashPathEffect {

    /**
     * Cache variables
     */
    private var effect: DashPathEffect? = null
    private var dash = 0f
    private var gap = 0f
    private var phase = 0f

    /**
     * Returns cached or new DashPathEffect instance
     */
    operator fun get(dash: Float, gap: Float, phase: Float): DashPathEffect? {
        // Each float is compared exactly.
        if (this.dash != dash || this.gap != gap || this.phase != phase) {
            this.dash = dash
            this.gap = gap
            this.phase = phase
            effect = DashPathEffect(floatArrayOf(dash, gap), phase)
        }
        return effect
    }
}
