/*
 * PhotoView shows its drawable through two matrices: baseMatrix fits the drawable into the view
 * and is rebuilt by update whenever the drawable or the frame changes, while suppMatrix holds the
 * user's zoom and pan on top of it. Touch events go first to CustomGestureDetector, which calls
 * back onDrag, onScale and onFling, and then to a GestureDetector for single and double taps. Each
 * change to suppMatrix is followed by checkAndDisplayMatrix, which pulls the image back into the
 * view and applies base times supp as the image matrix. A fling runs as a FlingRunnable reposted
 * every animation frame until it ends or the next ACTION_DOWN cancels it.
 */
package com.elsavo.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView that fits its drawable into the view and lets the user zoom it (pinch or double
 * tap through the three scale levels), move it while zoomed and fling it.
 */
class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle), OnGestureListener {

    /**
     * Scale levels are relative to the fitted size, so 1.0 means exactly the fit that baseMatrix
     * gives; they bound pinching, double taps and the snap back on release.
     */
    private var minScale = 1.0f
    private var midScale = 1.75f
    private var maxScale = 3.0f

    private val baseMatrix = Matrix()
    /**
     * Reset by update, so any refit drops the user's zoom and pan.
     */
    private val suppMatrix = Matrix()
    /**
     * Rebuilt from baseMatrix and suppMatrix before each use, so it never holds stale state
     * between calls.
     */
    private val drawMatrix = Matrix()
    private val displayRect = RectF()
    private val matrixValues = FloatArray(9)

    private var viewTapListener: OnViewTapListener? = null
    private var flingRunnable: FlingRunnable? = null

    private val scaleDragDetector = CustomGestureDetector(this, this)
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            viewTapListener?.onViewTap(this@PhotoView, e.x, e.y)
            // Consumes the tap only when someone listens for it.
            return viewTapListener != null
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Steps through the scale levels: min -> mid -> max -> min.
            val scale = getScale()
            // Example: at 1.0 the next level is 1.75, at 1.75 it is 3.0 (1.75 is not below
            // midScale), and at 3.0 it returns to 1.0.
            val target = when {
                scale < midScale -> midScale
                scale < maxScale -> maxScale
                else -> minScale
            }
            setScale(target, e.x, e.y)
            return true
        }
    })

    /**
     * False while the ImageView constructor runs (it may already set a drawable from the layout),
     * so the matrices are only used once they exist.
     */
    private var ready = false

    init {
        // MATRIX is needed for the imageMatrix set in checkAndDisplayMatrix to take effect.
        super.setScaleType(ScaleType.MATRIX)
        ready = true
        // Fits a drawable that the ImageView constructor set while ready was still false.
        update()
    }

    /**
     * Sets the minimum, medium and maximum zoom levels; each must be larger than the one before.
     */
    fun setScaleLevels(minimumScale: Float, mediumScale: Float, maximumScale: Float) {
        // Equal levels are rejected as well; the current zoom is not changed here.
        require(minimumScale < mediumScale && mediumScale < maximumScale) { "Scale levels must be ascending" }
        minScale = minimumScale
        midScale = mediumScale
        maxScale = maximumScale
    }

    fun setOnViewTapListener(listener: OnViewTapListener?) {
        viewTapListener = listener
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        update()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        update()
    }

    override fun setImageURI(uri: Uri?) {
        super.setImageURI(uri)
        update()
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val changed = super.setFrame(l, t, r, b)
        if (changed) update()
        return changed
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!ready || drawable == null) return super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Keeps the parent from stealing the gesture from its start and lets a new touch stop
            // a running fling.
            parent?.requestDisallowInterceptTouchEvent(true)
            flingRunnable?.cancel()
            flingRunnable = null
        }
        val wasScaling = scaleDragDetector.isScaling
        val wasDragging = scaleDragDetector.isDragging
        var handled = scaleDragDetector.onTouchEvent(event)
        val didntScale = !wasScaling && !scaleDragDetector.isScaling
        val didntDrag = !wasDragging && !scaleDragDetector.isDragging
        // Only for touches that are neither scale nor drag, before or after this event: the parent
        // may intercept them only while the image is not zoomed in.
        if (didntScale && didntDrag) parent?.requestDisallowInterceptTouchEvent(getScale() > minScale)
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // Snap back into the allowed range when a pinch ended below the minimum.
            if (getScale() < minScale) setScale(minScale, width / 2f, height / 2f)
        }
        // The tap detector sees every event, even one the scale detector handled, so taps and
        // double taps are still found.
        if (gestureDetector.onTouchEvent(event)) handled = true
        return handled
    }

    override fun onDrag(dx: Float, dy: Float) {
        // No panning in the middle of a pinch.
        if (scaleDragDetector.isScaling) return
        suppMatrix.postTranslate(dx, dy)
        checkAndDisplayMatrix()
        // At the edge of an unzoomed or fully scrolled image, the parent (the pager) may take over.
        val rect = getDisplayRect()
        // Example: dx 5 with rect.left 0 means dragging right while the left edge is already
        // shown, so the parent may take the swipe.
        val atEdge = rect == null || getScale() <= minScale ||
            (dx >= 1f && rect.left >= 0f) || (dx <= -1f && rect.right <= width)
        parent?.requestDisallowInterceptTouchEvent(!atEdge)
    }

    override fun onDragEnded() {}

    override fun onFling(startX: Float, startY: Float, velocityX: Float, velocityY: Float) {
        flingRunnable = FlingRunnable().also {
            it.fling(velocityX.toInt(), velocityY.toInt())
            post(it)
        }
    }

    override fun onScale(scaleFactor: Float, focusX: Float, focusY: Float) {
        val scale = getScale()
        // Growing is allowed only below maxScale and shrinking only above half of minScale, so a
        // pinch may dip to half size before the snap back on release; one step may overshoot, as
        // 2.9 times 1.1 gives 3.19.
        if ((scale < maxScale || scaleFactor < 1f) && (scale > minScale * 0.5f || scaleFactor > 1f)) {
            suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY)
            checkAndDisplayMatrix()
        }
    }

    private fun getScale(): Float {
        suppMatrix.getValues(matrixValues)
        val sx = matrixValues[Matrix.MSCALE_X]
        val sy = matrixValues[Matrix.MSKEW_Y]
        // The length of the mapped x unit vector, which stays the zoom under rotation; without
        // rotation it equals MSCALE_X.
        return Math.sqrt((sx * sx + sy * sy).toDouble()).toFloat()
    }

    private fun setScale(scale: Float, focusX: Float, focusY: Float) {
        // The factor is relative to the current zoom: from 1.75 to 1.0 it is about 0.571.
        val factor = scale / getScale()
        suppMatrix.postScale(factor, factor, focusX, focusY)
        checkAndDisplayMatrix()
    }

    private fun getDisplayRect(): RectF? {
        val d = drawable ?: return null
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(suppMatrix)
        displayRect.set(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        // The drawable's bounds as they appear on screen after fit, zoom and pan.
        drawMatrix.mapRect(displayRect)
        return displayRect
    }

    private fun checkAndDisplayMatrix() {
        val rect = getDisplayRect() ?: return
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        // Centres the image on an axis where it is smaller than the view, else keeps it at the edges.
        val deltaX = when {
            // Example: view 1000 wide, image 800 wide at left 50 gives (1000 - 800) / 2 - 50 = 50,
            // which centres it.
            rect.width() <= viewWidth -> (viewWidth - rect.width()) / 2 - rect.left
            // A wider image with a gap at its left edge is moved left by that gap.
            rect.left > 0 -> -rect.left
            rect.right < viewWidth -> viewWidth - rect.right
            else -> 0f
        }
        val deltaY = when {
            rect.height() <= viewHeight -> (viewHeight - rect.height()) / 2 - rect.top
            rect.top > 0 -> -rect.top
            rect.bottom < viewHeight -> viewHeight - rect.bottom
            else -> 0f
        }
        // Post-multiplied so the correction applies after the user's own transform.
        suppMatrix.postTranslate(deltaX, deltaY)
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(suppMatrix)
        imageMatrix = drawMatrix
    }

    /**
     * Fits the drawable into the view (centred) and resets the zoom.
     */
    private fun update() {
        if (!ready) return
        val d = drawable ?: return
        val viewWidth = (width - paddingLeft - paddingRight).toFloat()
        val viewHeight = (height - paddingTop - paddingBottom).toFloat()
        // Before layout the size is zero, and drawables without an intrinsic size report -1; both
        // leave the matrices unchanged.
        if (viewWidth <= 0 || viewHeight <= 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        baseMatrix.reset()
        baseMatrix.setRectToRect(
            RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, viewWidth, viewHeight),
            Matrix.ScaleToFit.CENTER
        )
        suppMatrix.reset()
        checkAndDisplayMatrix()
    }

    private inner class FlingRunnable : Runnable {
        private val scroller = OverScroller(context)
        private var currentX = 0
        private var currentY = 0

        fun cancel() {
            scroller.forceFinished(true)
        }

        fun fling(velocityX: Int, velocityY: Int) {
            val rect = getDisplayRect() ?: return
            // Positions are measured as how far the image is scrolled: rect.left -200 gives 200,
            // with maxX = image width minus view width.
            val startX = Math.round(-rect.left)
            val startY = Math.round(-rect.top)
            val maxX = Math.max(0, Math.round(rect.width() - width))
            val maxY = Math.max(0, Math.round(rect.height() - height))
            currentX = startX
            currentY = startY
            // When the image fits on both axes the scroller never starts, so run returns at once.
            if (maxX > 0 || maxY > 0) {
                scroller.fling(startX, startY, velocityX, velocityY, 0, maxX, 0, maxY, 0, 0)
            }
        }

        override fun run() {
            if (scroller.isFinished) return
            if (scroller.computeScrollOffset()) {
                val newX = scroller.currX
                val newY = scroller.currY
                // The image moves opposite to the scroll offset: currentX 200 and newX 230
                // translate by -30.
                suppMatrix.postTranslate((currentX - newX).toFloat(), (currentY - newY).toFloat())
                checkAndDisplayMatrix()
                currentX = newX
                currentY = newY
                // Reposted for the next frame until computeScrollOffset reports the end.
                postOnAnimation(this)
            }
        }
    }
}
