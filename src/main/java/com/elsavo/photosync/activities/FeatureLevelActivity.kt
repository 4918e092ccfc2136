/*
 * Shows a horizontally paged carousel of feature levels when the device is online, and otherwise
 * an error dialog that closes the activity once it is dismissed. onCreate picks the theme and
 * window colours, registers the result launchers, reads the feature flags from the launching
 * intent and hands them to FeatureLevelAdapter together with the page indicator. The indicator and
 * the snap helper keep each other in step: tapping an indicator scrolls the list, and a settled
 * scroll selects the matching indicator page. The three public error methods open alert dialogs
 * through launchers that onCreate must have registered first, and each dialog's result code
 * decides whether the activity finishes or the adapter rebinds. On phones the system bars are
 * hidden again on every resume.
 */
package com.elsavo.photosync.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.View
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.OnSnapPositionChangeListener
import com.elsavo.extensions.SnapOnScrollListener
import com.elsavo.extensions.attachSnapHelperWithListener
import com.elsavo.extensions.fixOrientation
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.adapters.FeatureLevelAdapter
import com.elsavo.photosync.decorations.CarouselDecorator
import com.elsavo.photosync.views.RecyclerViewPageIndicator
import kotlinx.coroutines.launch

class FeatureLevelActivity : PhotoSyncAppCompatActivity() {

    /**
     * Overlap between neighbouring cards in dp; it is converted to pixels and passed to both the
     * adapter and CarouselDecorator, so both work from the same figure.
     */
    private val overLapInDP = 12
    /**
     * Spacing in dp used only by CarouselDecorator.
     */
    private val marginInDP = 3

    /**
     * Assigned only in the online branch of onCreate, so it stays uninitialised when the activity
     * starts without a connection.
     */
    lateinit var recyclerView: RecyclerView
    /**
     * Also assigned only in the online branch; the snap listener and the adapter both drive it.
     */
    private lateinit var paginator: RecyclerViewPageIndicator
    /**
     * Nullable, so the background calls below use ?. and do nothing if the layout has no such
     * view.
     */
    private var container: LinearLayoutCompat? = null

    // Feature extras
    private var upgradeToPremium = false
    /**
     * Becomes true only when the "target" extra equals "premiumcross"; a missing extra leaves it
     * false.
     */
    private var targetPremiumCross = false
    /**
     * Each flag is read from a boolean intent extra that defaults to false, and all of them are
     * passed unchanged to FeatureLevelAdapter.
     */
    private var isBundle = false
    private var isNAS = false
    private var isCloud = false
    private var isAutotransfer = false
    private var isPro = false
    private var isNoAds = false

    // Debug params
    private var hasDebugParams: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tablets and phones use different theme styles
        if (PhotoSyncApp.isTablet()) {
            // setTheme runs ahead of super.onCreate so that the views inflated later use the
            // chosen style.
            this.setTheme(PhotoSyncApp.getThemeStyle(9))
        } else {
            this.setTheme(PhotoSyncApp.getThemeStyle(10))
        }
        super.onCreate(savedInstanceState)

        val inflater = TransitionInflater.from(this)
        val transition = inflater.inflateTransition(R.transition.slide_in_from_bottom)
        // The status and navigation bar backgrounds are excluded so that only the content slides
        // up from the bottom.
        transition.excludeTarget(android.R.id.statusBarBackground, true)
        transition.excludeTarget(android.R.id.navigationBarBackground, true)
        window.enterTransition = transition
        window.exitTransition = null
        // Lets the entering content start its slide while the previous window is still leaving.
        window.allowEnterTransitionOverlap = true

        // Result launchers must be registered before the activity starts. They are registered
        // here, ahead of the offline branch below, because that branch launches a dialog straight
        // away.
        emptyResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

        // Result code 11 closes this screen, and 10 makes the adapter rebind every item on the UI
        // scope; any other code is ignored.
        noConnectionResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val resultCode = result.resultCode
            when (resultCode) {
                11 -> {
                    finish()
                }
                10 -> {
                    val rv = recyclerView
                    uiScope.launch { rv.adapter?.notifyDataSetChanged() }
                }
            }
        }

        // Only code 10 is handled, by rebinding every item; any other result leaves the screen as
        // it is.
        purchaseQueryErrorResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val resultCode = result.resultCode
            when (resultCode) {
                10 -> {
                    val rv = recyclerView
                    uiScope.launch { rv.adapter?.notifyDataSetChanged() }
                }
            }
        }

        // Runs only on phones; tablets keep the bar colours their theme provides.
        if (!PhotoSyncApp.isTablet()) {

            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                // Dark theme
                window.statusBarColor = resources.getColor(R.color.TBPlanSelectionFrameColorDark)
                window.navigationBarColor = resources.getColor(R.color.TBPlanSelectionFrameColorDark)
            } else {
                // Light/default theme
                // Dark status and navigation bar icons on the light background
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                window.statusBarColor = resources.getColor(R.color.TBPlanSelectionFrameColorLight)
                window.navigationBarColor = resources.getColor(R.color.TBPlanSelectionFrameColorLight)
            }


        }

        // Connectivity is checked only once, here; losing the connection later does not bring up
        // this branch's dialog.
        if (PhotoSyncApp.isConnectedToInternet()) {
            setContentView(R.layout.feature_level)

            // Scroll to the page whose indicator was tapped
            paginator = findViewById(R.id.pager_view)
            // A tap scrolls smoothly to that card, and the snap listener below then reports the
            // settled position back to the indicator.
            paginator.listener = (object : RecyclerViewPageIndicator.IPageIndicatorEventListener {
                override fun onIndicatorClicked(position: Int) {
                    recyclerView.smoothScrollToPosition(position)
                }
            })


            container = findViewById(R.id.container)

            // Depending on the theme selected
            if (PhotoSyncApp.isTablet()) {
                // Only on tablet use custom floating background
                container?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.purchasegui_floating_background_light, R.drawable.purchasegui_floating_background_dark))
            } else {
                // On phones the container uses the plain frame colour that also fills the status
                // and navigation bars, so the screen reads as a single surface.
                container?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBPlanSelectionFrameColorLight, R.color.TBPlanSelectionFrameColorDark))
            }

            upgradeToPremium = intent.getBooleanExtra("request_upgrade_to_premium", false)
            val target = intent.getStringExtra("target")
            if (target != null) {
                targetPremiumCross = target == "premiumcross"
            }

            isBundle = intent.getBooleanExtra("bundle", false)
            isNAS = intent.getBooleanExtra("nas", false)
            isCloud = intent.getBooleanExtra("cloud", false)
            isAutotransfer = intent.getBooleanExtra("autotransfer", false)
            isPro = intent.getBooleanExtra("pro", false)
            isNoAds = intent.getBooleanExtra("no_ads", false)

            intent.extras

            recyclerView = findViewById(R.id.featurelevelrecyclerview)
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            // The adapter gets the activity, the overlap in pixels, the indicator and all the
            // flags; hasDebugParams is passed as it stands.
            recyclerView.adapter = FeatureLevelAdapter(this, PhotoSyncApp.px(overLapInDP), paginator,
                    upgradeToPremium, hasDebugParams,
                    isBundle, isNAS, isCloud, isAutotransfer, isPro, isNoAds)
            recyclerView.addItemDecoration(CarouselDecorator(this, PhotoSyncApp.px(overLapInDP), PhotoSyncApp.px(marginInDP)))

            // The snap helper settles on one card per swipe, and NOTIFY_ON_SCROLL_STATE_IDLE
            // reports a position only once scrolling stops, not while the user is dragging.
            val pagerSnapHelper = PagerSnapHelper()
            pagerSnapHelper.attachToRecyclerView(recyclerView)
            recyclerView.attachSnapHelperWithListener(pagerSnapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE, object : OnSnapPositionChangeListener {
                override fun onSnapPositionChange(position: Int) {
                    uiScope.launch { paginator.selectPage(position) }
                }
            })
            recyclerView.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBPlanSelectionFrameColorLight, R.color.TBPlanSelectionFrameColorDark))

            // Closing returns RESULT_CANCELED to the caller before finishing.
            val closeButton = findViewById<ImageButton>(R.id.close_button)
            closeButton.setOnClickListener {
                setResult(RESULT_CANCELED)
                finish()
            }
            closeButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBPlanSelectionCloseButtonColorLight, R.color.TBPlanSelectionCloseButtonColorDark)

        } else {
            // No internet connection
            val extras = Bundle()
            extras.putString("ttitle", R.string.error.resourceTranslation())
            extras.putString("tmessage", R.string.no_internet_connection_message.resourceTranslation())
            extras.putString("tpositive", R.string.close.resourceTranslation())
            extras.putInt("dialogtype", 2)
            // This launcher exists only in the offline case and finishes the activity whatever the
            // dialog returns, so the carousel is never shown without a connection.
            val offlineResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                finish()
            }
            startAlertDialogFor(offlineResultContract, extras)
        }

        fixOrientation()
    }

    // Support mail no intent
    fun openSupportMailError() {
        // A single Cancel button; its result goes to emptyResultContract, whose callback does
        // nothing.
        val extras = Bundle()
        extras.putString("ttitle", R.string.error.resourceTranslation())
        extras.putString("tmessage", R.string.error_no_email_intent.resourceTranslation())
        extras.putString("tpositive", R.string.cancel.resourceTranslation())
        extras.putInt("dialogtype", 2)
        startAlertDialogFor(emptyResultContract, extras)
    }

    // No internet connection
    fun showNoConnectionError() {
        // Create bundle with translations
        val extras = Bundle()
        // Retry and Close buttons; the dialog's result code is handled by the
        // noConnectionResultContract callback set up in onCreate.
        extras.putString("ttitle", R.string.error.resourceTranslation())
        extras.putString("tmessage", R.string.no_internet_connection_message.resourceTranslation())
        extras.putString("tpositive", R.string.retry.resourceTranslation())
        extras.putString("tnegative", R.string.close.resourceTranslation())
        extras.putInt("dialogtype", 2)
        startAlertDialogFor(noConnectionResultContract, extras)
    }


    /**
     * Set in onCreate, so calling showNoConnectionError before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var noConnectionResultContract: ActivityResultLauncher<Intent>

    // Purchase query error
    fun showPurchaseQueryError() {
        // Retry and Close buttons; only a result of 10 has an effect, through
        // purchaseQueryErrorResultContract.
        val extras = Bundle()
        extras.putString("ttitle", R.string.error.resourceTranslation())
        extras.putString("tmessage", R.string.error_retrieving_purchase_data_message.resourceTranslation())
        extras.putString("tpositive", R.string.retry.resourceTranslation())
        extras.putString("tnegative", R.string.close.resourceTranslation())
        extras.putInt("dialogtype", 2)
        startAlertDialogFor(purchaseQueryErrorResultContract, extras)
    }

    /**
     * Used only by openSupportMailError, where the dialog's outcome needs no handling.
     */
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>

    /**
     * Set in onCreate alongside the other launchers; its callback rebinds the adapter only on
     * result 10.
     */
    lateinit var purchaseQueryErrorResultContract: ActivityResultLauncher<Intent>

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val orientation = newConfig.orientation
    }

    override fun onResume() {
        super.onResume()

        // Hiding is reapplied on every resume because Android clears the non-immersive
        // hide-navigation flag as soon as the user touches the screen.
        if (!PhotoSyncApp.isTablet()) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // Without an immersive flag, the first touch brings the navigation bar back.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // Hide navigation bar
                View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar

        val ab = actionBar
        // actionBar is null when the theme has no framework action bar, in which case this step
        // does nothing.
        ab?.hide()
    }

    // Shows the system bars by removing all the flags
    // except for the ones that make the content appear under the system bars.
    private fun showSystemUI() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}
