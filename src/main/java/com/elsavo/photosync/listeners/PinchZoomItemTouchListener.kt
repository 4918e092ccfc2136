package com.elsavo.photosync.listeners

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.fragments.AlbumContentGridSettings

/**
 * Recognises a two-finger pinch on the album grid. When the pinch ends, the listener gets the
 * adapter position under the fingers and true for a pinch that closed the fingers (zoom in), false
 * for one that spread them (zoom out). The list layout has no zoom levels, so it is left alone.
 */
class PinchZoomItemTouchListener private constructor(
    context: Context,
    private val gridSettings: AlbumContentGridSettings,
    private val listener: PinchZoomListener
) : RecyclerView.OnItemTouchListener {

    interface PinchZoomListener {
        fun onPinchZoom(position: Int, zoom: Boolean)
    }

    private var recyclerView: RecyclerView? = null
    private var startSpan = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            startSpan = detector.currentSpan
            return !gridSettings.gridIsListLayout
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            val rv = recyclerView ?: return
            val change = detector.currentSpan - startSpan
            // Small movements of the fingers are no pinch.
            if (Math.abs(change) < MIN_SPAN_CHANGE) return
            val child = rv.findChildViewUnder(detector.focusX, detector.focusY)
            val position = if (child != null) rv.getChildAdapterPosition(child) else RecyclerView.NO_POSITION
            listener.onPinchZoom(position, change < 0)
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        recyclerView = rv
        scaleDetector.onTouchEvent(e)
        // Takes the gesture over from the grid once a second finger is down.
        return e.pointerCount > 1 && !gridSettings.gridIsListLayout
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        recyclerView = rv
        scaleDetector.onTouchEvent(e)
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    companion object {
        private const val MIN_SPAN_CHANGE = 50f

        fun getInstance(context: Context, gridSettings: AlbumContentGridSettings, listener: PinchZoomListener): PinchZoomItemTouchListener {
            return PinchZoomItemTouchListener(context, gridSettings, listener)
        }
    }
}
