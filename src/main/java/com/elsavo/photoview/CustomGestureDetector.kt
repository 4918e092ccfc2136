/*
 * Turns raw touch events on an image view into drag, fling and scale callbacks. onTouchEvent
 * passes each event first to a ScaleGestureDetector, whose listener forwards valid scale factors.
 * It then passes the event to processTouchEvent, which tracks one active pointer and starts a drag
 * once movement passes the touch slop. That method reports per-move deltas and, on release, a
 * fling when the velocity is high enough. During a drag, vertical positions include the view's top
 * screen offset, and the active pointer index is refreshed after every event.
 */
package com.elsavo.photoview

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.ImageView
import com.elsavo.photosync.PhotoSyncApp

class CustomGestureDetector(val imageView: ImageView, listener: OnGestureListener) {
    /**
     * Pointer id being tracked, or INVALID_POINTER_ID between gestures. mActivePointerIndex is
     * derived from it at the end of each event.
     */
    private var mActivePointerId = INVALID_POINTER_ID
    private var mActivePointerIndex = 0
    private var context: Context? = null
    private val mDetector: ScaleGestureDetector

    private val mMinimumVelocity: Float
    private val mTouchSlop: Float
    private val mListener: OnGestureListener
    /**
     * Position the last drag delta was measured from; during a drag, Y includes the view's screen
     * offset.
     */
    private var mLastTouchX = 0f
    private var mLastTouchY = 0f
    var isDragging = false
        private set
    /**
     * Obtained on each down and recycled on cancel or up.
     */
    private var mVelocityTracker: VelocityTracker? = null

    /**
     * findPointerIndex gives -1 when the tracked pointer is absent. getX then throws, and the
     * event's default x is used instead.
     */
    private fun getActiveX(ev: MotionEvent): Float {
        try {
            return ev.getX(mActivePointerIndex)
        } catch (e: Exception) {
            return ev.x
        }
    }

    private fun getActiveY(ev: MotionEvent): Float {
        try {
            return ev.getY(mActivePointerIndex)
        } catch (e: Exception) {
            return ev.y
        }
    }

    val isScaling: Boolean
        get() = mDetector.isInProgress

    /**
     * Returns true even when handling throws IllegalArgumentException, so every event is reported
     * as consumed.
     */
    fun onTouchEvent(ev: MotionEvent): Boolean {
        try {
            mDetector.onTouchEvent(ev)
            return processTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            return true
        }
    }

    private fun processTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                mActivePointerId = ev.getPointerId(0)

                mVelocityTracker = VelocityTracker.obtain()
                mVelocityTracker?.addMovement(ev)

                val downLocation = IntArray(2)
                imageView.getLocationOnScreen(downLocation)
                mLastTouchX = getActiveX(ev)
                // Adding the view's screen top keeps dy in screen terms, so vertical movement of
                // the view itself between events does not count as finger movement.
                mLastTouchY = getActiveY(ev) + downLocation[1] * 1f
                isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val location = IntArray(2)
                imageView?.getLocationOnScreen(location)
                val activeX = getActiveX(ev)
                val activeY = getActiveY(ev) + location[1] * 1f

                val dx = activeX - mLastTouchX
                val dy = activeY - mLastTouchY

                // Last touch is not updated before the drag starts, so distance is measured from
                // the down point. With dx 6 and dy 8 the length is 10, so a slop of 8 starts the
                // drag, and its first delta carries the full 6 and 8.
                if (!isDragging) {
                    // Use Pythagoras to see if drag length is larger than
                    // touch slop
                    isDragging = Math.sqrt((dx * dx + dy * dy).toDouble()) >= mTouchSlop
                }
                if (isDragging) {
                    mListener.onDrag(dx, dy)
                    mLastTouchX = activeX
                    mLastTouchY = activeY

                    mVelocityTracker?.addMovement(ev)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                mActivePointerId = INVALID_POINTER_ID
                // Recycle Velocity Tracker
                mVelocityTracker?.recycle()
                mVelocityTracker = null
            }
            MotionEvent.ACTION_UP -> {
                mActivePointerId = INVALID_POINTER_ID
                if (isDragging) {
                    if (mVelocityTracker != null) {
                        mLastTouchX = getActiveX(ev)
                        // These Y values are the event's own, without the screen offset used while
                        // dragging.
                        mLastTouchY = getActiveY(ev)

                        // Compute velocity in pixels per second
                        mVelocityTracker?.addMovement(ev)
                        // Units of 1000 give velocity in pixels per second.
                        mVelocityTracker?.computeCurrentVelocity(1000)

                        val vX = mVelocityTracker?.xVelocity ?: 0f
                        val vY = mVelocityTracker?.yVelocity ?: 0f

                        // If the velocity is greater than minVelocity, perform a fling
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity) {
                            // Velocity is negated before it is passed on: a finger moving left at
                            // 1500 px/s gives vX of -1500, and the listener gets 1500. Either axis
                            // reaching the minimum fling velocity is enough.
                            mListener.onFling(mLastTouchX, mLastTouchY, -vX, -vY)
                        }
                    }
                    // Drag end is reported after any fling, and only if a drag had started.
                    mListener.onDragEnded()
                }

                // Recycle Velocity Tracker
                mVelocityTracker?.recycle()
                mVelocityTracker = null
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex: Int = Util.getPointerIndex(ev.action)
                val pointerId: Int = ev.getPointerId(pointerIndex)
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    val newPointerIndex: Int = if (pointerIndex == 0) 1 else 0
                    // The replacement is whichever of the first two pointers did not lift. Last
                    // touch is reset to it so the next move does not jump.
                    mActivePointerId = ev.getPointerId(newPointerIndex)
                    val upLocation = IntArray(2)
                    imageView.getLocationOnScreen(upLocation)
                    mLastTouchX = ev.getX(newPointerIndex)
                    mLastTouchY = ev.getY(newPointerIndex) + upLocation[1] * 1f
                }
            }
        }

        // An invalid id falls back to pointer id 0.
        mActivePointerIndex = ev.findPointerIndex(
            if (mActivePointerId != INVALID_POINTER_ID) mActivePointerId else 0
        )
        return true
    }

    companion object {
        private const val INVALID_POINTER_ID = -1
    }

    init {
        context = imageView.getContext()
        // Falls back to the application context when the view's context is null.
        val configuration = ViewConfiguration.get(context ?: PhotoSyncApp.getAppContext())
        mMinimumVelocity = configuration.scaledMinimumFlingVelocity.toFloat()

        mTouchSlop = configuration.scaledTouchSlop.toFloat()

        mListener = listener

        val mScaleListener: ScaleGestureDetector.OnScaleGestureListener =
            object : ScaleGestureDetector.OnScaleGestureListener {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val scaleFactor = detector.scaleFactor

                    // Returning false for NaN or infinite factors tells ScaleGestureDetector the
                    // event was not handled, so it keeps accumulating. Negative factors are
                    // dropped but still reported as handled.
                    if (java.lang.Float.isNaN(scaleFactor) || java.lang.Float.isInfinite(scaleFactor)) {
                        return false
                    }
                    if (scaleFactor >= 0) {
                        mListener.onScale(scaleFactor, detector.focusX, detector.focusY)
                    }
                    return true
                }

                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    // We have to return true; otherwise, we won't get any
                    // subsequent calls to this listener
                    return true
                }

                override fun onScaleEnd(detector: ScaleGestureDetector) {}
            }

        mDetector = ScaleGestureDetector(context ?: PhotoSyncApp.getAppContext(), mScaleListener)
    }
}
