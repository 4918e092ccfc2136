package com.elsavo.photoview

/**
 * Receives the drag, fling and scale gestures that CustomGestureDetector recognises.
 */
interface OnGestureListener {
    fun onDrag(dx: Float, dy: Float)
    fun onDragEnded()
    fun onFling(startX: Float, startY: Float, velocityX: Float, velocityY: Float)
    fun onScale(scaleFactor: Float, focusX: Float, focusY: Float)
}
