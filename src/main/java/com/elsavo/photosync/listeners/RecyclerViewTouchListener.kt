package com.elsavo.photosync.listeners

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * This class listens for touch and click events
 */
class RecyclerViewTouchListener(context: Context,
                                private val recyclerView: RecyclerView,
                                private val singleTapListener: (view: View, position: Int) -> Unit,
                                private val doubleTapListener: (view: View, position: Int) -> Unit,
                                private val longPressListener: (view: View, position: Int) -> Unit
) : RecyclerView.OnItemTouchListener {

    // Create an instance of GestureDetector
    private val gestureDetector =
        GestureDetector(context,object  : GestureDetector.SimpleOnGestureListener() {

            // If a single tap call the single tap callback
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // findChildViewUnder returns null for touches between or outside items, so no
                // callback fires then. The position may be RecyclerView.NO_POSITION.
                recyclerView.findChildViewUnder(e.x, e.y)?.let {
                    singleTapListener(it, recyclerView.getChildAdapterPosition(it))
                }
                // onSingleTapConfirmed waits out the double-tap timeout, so a single tap is not
                // reported when a double tap follows.
                return true
            }

            // If a double tap call the double tap callback
            override fun onDoubleTap(e: MotionEvent): Boolean {
                recyclerView.findChildViewUnder(e.x, e.y)?.let {
                    doubleTapListener(it, recyclerView.getChildAdapterPosition(it))
                }
                return true
            }

            // If a long press call the long press callback
            override fun onLongPress(e: MotionEvent) {
                recyclerView.findChildViewUnder(e.x, e.y)?.let {
                    longPressListener(it, recyclerView.getChildAdapterPosition(it))
                }
            }
        })

    /**
     * Override the onInterceptTouchEvent method to delegate the touch events
     * to the GestureDetector.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Every event goes to the detector so it can follow taps and long presses across the whole
        // gesture.
        gestureDetector.onTouchEvent(e);
        // Returning false never intercepts, so scrolling and the child views still receive each
        // event.
        return false;
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        // Not in use
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // Not in use
    }

}
