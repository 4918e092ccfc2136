/*
 * Horizontal scroll view that forwards every scroll change to a listener and reports when a scroll
 * ends, and that can animate to a given offset. It tracks whether a finger is down and whether a
 * fling is running. A release without a fling reports the end at once. Otherwise the end is
 * reported from onScrollChanged once steps turn tiny or an edge is reached. Touch state is updated
 * in both the intercept and the touch handler.
 */
package com.elsavo.photosync.settings.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.HorizontalScrollView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.abs

class EditablePreferenceScrollview : HorizontalScrollView {

    private var mScrollViewListener: ScrollViewListener? = null
    var stopScrolling = false
    private var mCurrentlyTouching = false
    private var mCurrentlyFling = false
    private var scrolling = false

    /**
     * True from the first scroll change until the end condition is met or the finger lifts.
     */
    val isScrolling: Boolean
        get() = scrolling

    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    private val uiScope = CoroutineScope(Dispatchers.Main)

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
    }

    fun setScrollViewListener(listener: ScrollViewListener) {
        mScrollViewListener = listener
    }

    /**
     * Animates scrollX to pos over 500 ms, easing in and out. When the animation ends, a
     * main-thread scrollTo(pos, 0) lands exactly on pos. A cancelled animation stays where it
     * stopped.
     */
    fun scrollAnimatedTo(pos: Int) {
        val animation = ObjectAnimator.ofInt(this, "scrollX", pos)
        animation.duration = 500L
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                uiScope.launch {
                    scrollTo(pos, 0)
                }
            }
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        animation.start()
    }

    /**
     * Set so that lifting the finger does not report an end while the fling still moves. It is
     * cleared by the end condition in onScrollChanged.
     */
    override fun fling(velocityX: Int) {
        super.fling(velocityX)
        mCurrentlyFling = true
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    /**
     * For example, a step from 120 to 121 is below 2 and ends the scroll, and so does reaching
     * offset 0. While a finger is down the end is not reported, but the scrolling and fling flags
     * are still cleared.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrolling = true
        mScrollViewListener?.onScrollChanged(l, t, oldl, oldt)
        // A tiny step or reaching a boundary counts as the end of the scroll
        if (abs(l-oldl) < 2 || l >= measuredWidth || l == 0) {
            if (!mCurrentlyTouching) {
                mScrollViewListener?.onScrollEnded()
            }
            scrolling = false
            mCurrentlyFling = false
        }
    }

    /**
     * Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL change state. Other actions go straight to the
     * default handling.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                mCurrentlyTouching = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mCurrentlyTouching = false
                scrolling = false
                if (!mCurrentlyFling) {
                    mScrollViewListener?.onScrollEnded()
                }
            }
        }
        return super.onTouchEvent(ev)
    }

    /**
     * Repeats the touch tracking because intercept also sees events headed for child views, so a
     * release over a child still updates the flags.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                mCurrentlyTouching = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mCurrentlyTouching = false
                scrolling = false
                if (!mCurrentlyFling) {
                    mScrollViewListener?.onScrollEnded()
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
