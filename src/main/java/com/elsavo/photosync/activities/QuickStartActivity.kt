/*
 * Shows a paged quick-start guide in a ViewPager, either as a floating window (on tablets when not
 * opened with the "fullscreen" extra) or as a full-screen activity whose enter transition is
 * postponed until first draw. onCreate picks the theme, layout and transitions, then initContent
 * finds the views and wires the pager adapter, circle indicator and continue/skip buttons. Taps on
 * the indicator and the continue button page through animatePagerTransition, which plays an
 * animator from getPagerTransitionAnimation as a fake drag. currentPosition is the shared page
 * index that initContent restores, so the floating layout can be rebuilt on configuration change
 * without losing the page.
 */
package com.elsavo.photosync.activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.res.Configuration
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.styleSystemBars
import com.elsavo.extensions.windowToFullSize
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.QuickStartPageFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Date
import java.util.HashMap
import kotlinx.coroutines.launch
import me.relex.circleindicator.CircleIndicator

class QuickStartActivity : PhotoSyncAppCompatActivity() {

    private var dragging = -1
    private var oldDragPosition = 0
    private var pageAnimation: Animator? = null
    private var animationRunning = false
    private var mPager: ViewPager? = null
    private var listener: ViewPager.OnPageChangeListener? = null
    private var mPagerAdapter: ScreenSlidePagerAdapter? = null
    /**
     * Stays -1 until onCreate sets it to 0; page selection and the continue button update it, and
     * initContent moves the pager to it.
     */
    private var currentPosition = -1
    var next: AppCompatButton? = null
    private var skip: AppCompatButton? = null
    private var mIndicator: CircleIndicator? = null
    /**
     * Read from the boolean "fullscreen" extra; stays false when the intent has no extras.
     */
    private var calledOnStartup = false
    /**
     * Decided once in onCreate and read by every exit path, the layout choice and the page
     * fragments.
     */
    private var isFloating = false

    private var screen: ConstraintLayout? = null
    private var fullscreenBackground: ConstraintLayout? = null
    private var container: LinearLayoutCompat? = null
    private var cardView: CardView? = null

    private var startDate = Date()

    companion object {
        private const val TAG = "QuickStartActivity"

        // Evaluated once when the companion is initialized: 5 pages when isRelease40 is true, else
        // 6; feeds getCount and the last-page checks.
        private val NUM_PAGES = if (PhotoSyncPrefs.isRelease40) 5 else 6
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val extras = intent.extras
        if (extras != null) {
            calledOnStartup = extras.getBoolean("fullscreen", false);
        }
        // Example: a tablet opened with fullscreen=true gets isFloating false and the full-screen
        // layout; without the extra it floats.
        isFloating = PhotoSyncApp.isTablet && !calledOnStartup
        if (isFloating) {
            // The theme is set before super.onCreate so it applies to the views inflated by
            // setContentView afterward.
            setTheme(PhotoSyncApp.getThemeStyle(21))
        } else {
            setTheme(PhotoSyncApp.getThemeStyle(20))
        }
        super.onCreate(savedInstanceState);
        if (isFloating) {
            setContentView(R.layout.quickstart_tablet_floating)
        } else {
            setContentView(R.layout.quickstart)
            val window = window
            // Prepare a fade-in transition to reveal this activity's content (set below)
            val fadeIn = TransitionInflater.from(this).inflateTransition(R.transition.fade_in)
            // The fade is used when opened at startup, the slide from the bottom otherwise.
            val slideIn = TransitionInflater.from(this).inflateTransition(R.transition.slide_in_from_bottom)
            // Prepare context based slide interaction
            if (calledOnStartup) {
                if (PhotoSyncApp.isTablet) {
                    window.enterTransition = fadeIn
                } else {
                    window.enterTransition = fadeIn
                }
            } else {
                if (PhotoSyncApp.isTablet) {
                    window.enterTransition = slideIn
                } else {
                    window.enterTransition = slideIn
                }
            }

            // Exclude the status bar and navigation bar from the enter transition
            window.enterTransition.excludeTarget(android.R.id.statusBarBackground, true)
            window.enterTransition.excludeTarget(android.R.id.navigationBarBackground, true)
            window.allowEnterTransitionOverlap = true
            window.allowReturnTransitionOverlap = true

            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
                styleSystemBars(false, false)
            } else {
                styleSystemBars(true, true)
            }

            // The enter transition waits until the decor view is about to draw, so it starts with
            // laid-out content.
            supportPostponeEnterTransition()

            // Start the postponed enter transition right before the first draw
            val decor = window.decorView
            decor.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // The listener removes itself so the transition is started once; returning
                    // true lets this first frame draw.
                    decor.viewTreeObserver.removeOnPreDrawListener(this)
                    supportStartPostponedEnterTransition()
                    return true
                }
            })
        }

        // Starts at the first page; initContent applies this at its end.
        currentPosition = 0

        initContent()
    }

    private fun initContent() {
        screen = findViewById(R.id.quickstart_screen)

        fullscreenBackground = findViewById(R.id.fullscreen_background)
        if (fullscreenBackground != null) {
            // Each view may be missing from the inflated layout, hence the null checks before
            // styling.
            fullscreenBackground!!.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBQuickstartWindowBackgroundColorLight, R.color.TBQuickstartWindowBackgroundColorDark))
        }

        container = findViewById(R.id.container)
        if (container != null) {
            container!!.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBQuickstartWindowBackgroundColorLight, R.color.TBQuickstartWindowBackgroundColorDark))
        }

        cardView = findViewById(R.id.contentArea)
        if (cardView != null) {
            cardView!!.setCardBackgroundColor(ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(R.color.TBQuickstartWindowBackgroundColorLight, R.color.TBQuickstartWindowBackgroundColorDark), null))
        }

        if (isFloating) {
            if (container != null) {
                // In floating mode this drawable replaces the plain color given to the container
                // just above.
                container!!.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.quickstart_tablet_background_light, R.drawable.quickstart_tablet_background_dark))
            }
            windowToFullSize(true, true)
        }

        next = findViewById(R.id.continueButton)
        skip = findViewById(R.id.skipButton)

        mPager = findViewById(R.id.pager)

        // Runs only when initContent is repeated; the previous adapter's fragments are removed
        // synchronously, with state loss allowed, before a new adapter replaces it.
        mPagerAdapter?.mPageReferenceMap?.values?.let { oldPages ->
            val transaction = supportFragmentManager.beginTransaction()
            oldPages.forEach { transaction.remove(it) }
            transaction.commitNowAllowingStateLoss()
        }
        mPagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
        mPager?.adapter = mPagerAdapter
        // onPageSelected keeps currentPosition in step with swipes; scrollStarted and
        // checkDirection are raised on the first dragging state, scrollStarted drops on any other
        // state and checkDirection is cleared by the next onPageScrolled.
        mPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                val thresholdOffset = 0.5f
                private var scrollStarted = false
                private var checkDirection = false

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                if ( checkDirection ) {
                    checkDirection = false
                }
            }

            override fun onPageSelected(position: Int) {
                currentPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {
                if ( !scrollStarted && state == ViewPager.SCROLL_STATE_DRAGGING ) {
                    scrollStarted = true
                    checkDirection = true
                }
                else {
                    scrollStarted = false
                }
            }
        } )

        mIndicator = findViewById(R.id.pager_view)
        mIndicator?.setViewPager(mPager)
        if (mIndicator != null && mPagerAdapter != null)
            // Registering the indicator's observer lets its dots follow changes in the adapter's
            // data set.
            mPagerAdapter?.registerDataSetObserver(mIndicator!!.getDataSetObserver());

        // Only ACTION_UP pages: a release in the left half goes back, the right half goes forward;
        // e.g. on a 200 px wide indicator, x=80 goes back. Returning true consumes every event.
        mIndicator?.setOnTouchListener { view, motionEvent ->
            if (motionEvent.actionMasked != MotionEvent.ACTION_UP) {
                // Only the end of a touch pages the pager.
            } else if (motionEvent.x < view.width / 2f) {
                animatePagerTransition(/*forward=*/false)
            } else {
                animatePagerTransition(/*forward=*/true)
            }
            true
        }

        mIndicator?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                uiScope.launch {
                    // Example with 6 pages: position 5 gives 5+1 == 6, so the button reads finish;
                    // positions 0 to 4 read continue.
                    if (position + 1 == numPages) {
                        next?.text = resourceTranslation(R.string.finish)
                    } else {
                        next?.text = resourceTranslation(R.string.text_continue)
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                positionOffset: Int,
                positionOffsetFraction: Float,
                positionOffsetPixels: Int
            ) {
            }
        })

        next?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The last-page check uses the pager's own currentItem; on the last page the
                // button closes the activity the same way as skip.
                if (mPager?.currentItem == numPages - 1) {
                    if (isFloating) {
                        finish()
                    } else {
                        supportFinishAfterTransition()
                    }
                } else {
                    animatePagerTransition(true)
                    currentPosition = currentPosition + 1
                }
            }
        })

        skip?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isFloating) {
                    finish()
                } else {
                    supportFinishAfterTransition()
                }
            }
        })

        mPager?.currentItem = currentPosition
    }

    /**
     * A running animation is cancelled first, and its cancel listener ends any fake drag; the new
     * animation only starts if beginFakeDrag succeeds, which it does not while the user is
     * dragging.
     */
    private fun animatePagerTransition(forward: Boolean) {
        mPager?.let { viewPager ->
            pageAnimation?.cancel()
            pageAnimation = getPagerTransitionAnimation(viewPager, forward)
            if (viewPager.beginFakeDrag()) {
                pageAnimation?.start()
            }
        }
    }

    private fun getPagerTransitionAnimation(viewPager: ViewPager, forward: Boolean): Animator {
        // Animates 0 to width-1, so the drag covers just under one page width; e.g. a 1080 px
        // pager is dragged 1079 px in total, and endFakeDrag lets the pager settle on the adjacent
        // page.
        val animator = ValueAnimator.ofInt(0, viewPager.width - 1)

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) = Unit
            override fun onAnimationEnd(animation: Animator) {
                // Ending the drag on end or cancel hands the pager back to its settling logic.
                if (viewPager.isFakeDragging) viewPager.endFakeDrag()
            }

            override fun onAnimationCancel(animation: Animator) {
                if (viewPager.isFakeDragging) viewPager.endFakeDrag()
            }

            override fun onAnimationRepeat(animation: Animator) = Unit
        })

        animator.interpolator = AccelerateInterpolator()

        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            // Per-animator baseline starting at 0, so the summed offsets equal the full animated
            // range.
            private var oldDragPosition = 0
            override fun onAnimationUpdate(animation: ValueAnimator) {
                try {
                    val dragPosition = animation.animatedValue as Int
                    val dragOffset = dragPosition - oldDragPosition
                    oldDragPosition = dragPosition
                    // Dragging by a negative amount moves content left, toward the next page; e.g.
                    // a value step 0 to 300 drags by -300 forward or +300 backward.
                    viewPager.fakeDragBy((dragOffset * (if (forward) -1 else 1)).toFloat())
                } catch (e: IllegalStateException) {
                    // fakeDragBy throws when no fake drag is in progress
                }
            }
        })

        // 600 ms, eased by the accelerate interpolator set above.
        animator.duration = 600

        return animator
    }

    override fun finish() {
        super.finish()

        // Only the floating window gets the fade animations, applied after super.finish.
        if (isFloating) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only the floating layout is re-inflated; initContent then rebuilds the adapter and
        // returns to currentPosition.
        if (isFloating) {
            setContentView(R.layout.quickstart_tablet_floating);
            initContent()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            android.R.id.home ->
            {
                // The home button closes the guide exactly like the skip button.
                if (isFloating) {
                    finish()
                } else {
                    supportFinishAfterTransition()
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The FragmentManager is asserted non-null when handed to FragmentStatePagerAdapter.
     */
    private inner class ScreenSlidePagerAdapter(fm: FragmentManager?) :
        FragmentStatePagerAdapter(fm!!) {

        /**
         * Maps page position to its live fragment: filled by getItem, emptied by destroyItem, and
         * read by initContent to remove old pages.
         */
        var mPageReferenceMap: HashMap<Int, Fragment> = HashMap()

        fun getFragment(key: Int): Fragment? {
            return mPageReferenceMap[key]
        }

        override fun getItem(position: Int): Fragment {
            // Each page fragment is told its position and whether the window floats.
            val fragment = QuickStartPageFragment.create(position, isFloating)
            mPageReferenceMap[position] = fragment
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
            mPageReferenceMap.remove(position)
        }

        override fun getCount(): Int {
            return numPages
        }
    }

    /**
     * Exposes the companion's page count to the adapter and the button and indicator listeners.
     */
    val numPages: Int
        get() = NUM_PAGES
}
