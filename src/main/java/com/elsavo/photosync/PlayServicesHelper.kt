/*
 * Checks once whether Google Play services is present and caches the answer. It also runs AdMob
 * ads: a banner placed in the activity's adcontainer layout, and an interstitial shown as soon as
 * it loads. View work is launched on the main-thread scope, so it runs later in queue order rather
 * than inside the call. The banner, its activity and the loaded flag are shared across calls:
 * initAdView builds them, hideAdView disables and detaches the banner, and showAdView reloads it
 * or falls back to initAdView. While a banner is loading or after it fails, showAdReplacement
 * shows an upgrade panel in its place, and slideInAd undoes that when an ad arrives.
 */
package com.elsavo.photosync

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.elsavo.photosync.activities.AddOnPurchaseActivity
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.settings.PhotoSyncPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

object PlayServicesHelper {

    val TAG = PlayServicesHelper::class.java.simpleName

    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    /**
     * Every view change below goes through this scope because Android views may only be touched on
     * the main thread.
     */
    val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Null means not checked yet. Once set, the value is returned for the life of the process,
     * including a false caused by an exception.
     */
    private var googlePlayServicesAvailable : Boolean? = null
    fun hasGooglePlayServices() : Boolean {

        // Return cached result
        googlePlayServicesAvailable?.let { return it }

        try {
            val apiAvailability = GoogleApiAvailability.getInstance()
            // Uses the application context, so this check needs no activity.
            val code = apiAvailability.isGooglePlayServicesAvailable(PhotoSyncApp.appContext)
            // Any result code other than SUCCESS counts as unavailable and is cached as false, so
            // a later install or update is not seen until the process restarts.
            if (code == ConnectionResult.SUCCESS) {
                Logger.getLogger(PhotoSyncApp.TAG)?.debug(PhotoSyncApp.logInfo + "Google Play services is available.")
                googlePlayServicesAvailable = true
                return true
            } else {
                // Google Play services is not available or not supported
                Logger.getLogger(PhotoSyncApp.TAG)?.error(PhotoSyncApp.logInfo + "Google Play services not available: Error " + code)
                googlePlayServicesAvailable = false
            }
        } catch (e: SecurityException) {
            Logger.getLogger(PhotoSyncApp.TAG)?.error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "A security exception occured checking for Google Play Services"))
            googlePlayServicesAvailable = false
        } catch (e: Exception) {
            Logger.getLogger(PhotoSyncApp.TAG)?.error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "An exception occured checking for Google Play Services"))
            googlePlayServicesAvailable = false
        }

        return false
    }

    /**
     * Holds the most recent interstitial that loaded, and is cleared when a load fails.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private var adView: AdView? = null
    /**
     * The activity whose layout holds the banner. Only initAdView sets it, and the other banner
     * methods look up adcontainer and the replacement view through it.
     */
    private var ad_activity: AppCompatActivity? = null

    /**
     * Reset at the start of each initAdView and showAdView pass and set once an ad has been slid
     * in. It stops a later load failure from replacing an ad that already showed.
     */
    private var adWasLoaded = false

    /**
     * Each call makes a fresh load request and shows the ad the moment it loads. Nothing here
     * limits how often that happens.
     */
    fun showIntersticialAd(activity: Activity) {

        val adRequest = AdRequest.Builder().build()

        uiScope.launch {
            InterstitialAd.load(
                activity,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        mInterstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                        // The interstitial index in prefs is updated only after a successful load,
                        // so failed loads are not recorded.
                        PhotoSyncPrefs.updateLastInterstitialIndex()
                        mInterstitialAd?.show(activity)
                    }
                })
        }
    }

    /**
     * The completion listener is empty, so the initialisation status is never checked.
     */
    fun mobileAdsInitialise(context: Context) {
        // Initiate Mobile Ad
        MobileAds.initialize(context) {}
    }

    /**
     * Works through ad_activity, stored by initAdView, and swaps the banner area for the upgrade
     * panel. The AdView itself is not destroyed here.
     */
    fun deinitAdView(activity: AppCompatActivity?) {
        if (!PhotoSyncPrefs.hasAdvertising()) { return }
        uiScope.launch {
            showAdReplacement()
        }
    }

    fun hideAdContainer(activity: AppCompatActivity?) {
        if (!PhotoSyncPrefs.hasAdvertising()) { return }
        uiScope.launch {
            activity?.let {
                // The layout must contain adcontainer as a RelativeLayout, or this cast throws on
                // the main thread.
                val adContainer = it.findViewById<View>(R.id.adcontainer) as RelativeLayout
                adContainer.visibility = View.INVISIBLE
            }
        }
    }

    fun showAdContainer(activity: AppCompatActivity?) {
        if (!PhotoSyncPrefs.hasAdvertising()) { return }
        uiScope.launch {
            activity?.let {
                val adContainer = it.findViewById<View>(R.id.adcontainer) as RelativeLayout
                adContainer.visibility = View.VISIBLE
            }
        }
    }

    fun initAdView(activity: AppCompatActivity?) {
        if (!PhotoSyncPrefs.hasAdvertising()) { return }

        uiScope.launch {
            adWasLoaded = false
            activity?.let {
                ad_activity = activity
                // Load an AdView
                // Hide the ad container until the ad loads to prevent "blinking"
                val adContainer = it.findViewById<View>(R.id.adcontainer) as RelativeLayout
                adContainer?.visibility = View.INVISIBLE
                // The previous banner is destroyed before a new one is created, so only one AdView
                // is ever held.
                adView?.destroy()
                adView = AdView(it)

                // SMART_BANNER sizes the ad to the screen width; the layout params below let it
                // fill the container's width.
                adView?.adSize = AdSize.SMART_BANNER
                adView?.adUnitId = "YOUR_BANNER_AD_UNIT_ID"

                adView?.let { view ->
                    adView?.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    adView?.setAdListener(object : AdListener() {
                        // Only a successful load makes the container visible and marks the banner
                        // as loaded.
                        override fun onAdLoaded() {
                            adContainer?.let {
                                // Code to be executed when an ad finishes loading.
                                slideInAd(it, view)
                                adWasLoaded = true
                            }
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            // Example: the first load fails, so adWasLoaded is false and the
                            // upgrade panel shows. If an ad had loaded and a later refresh fails,
                            // the visible ad is kept.
                            if (!adWasLoaded) {
                                uiScope.launch {
                                    showAdReplacement()
                                }
                            }
                            // Code to be executed when an ad request fails.
                        }

                        override fun onAdOpened() {
                            // Code to be executed when an ad opens an overlay that
                            // covers the screen.
                        }

                        override fun onAdClicked() {
                            // Code to be executed when the user clicks on an ad.
                        }

                        override fun onAdClosed() {
                            // Code to be executed when the user is about to return
                            // to the app after tapping on an ad.
                        }

                        override fun onAdImpression() {
                            // Code to be executed when the user views an ad.
                        }
                    })


                    // Dispatchers.Main queues this block until the current one finishes, so the
                    // banner is attached after loadAd is called and before the replacement
                    // launched by showAdReplacement runs.
                    uiScope.launch {
                        adContainer?.removeAllViews()
                        adContainer?.addView(view)
                    }

                    // Start loading the ad in the background.
                    val adRequest = AdRequest.Builder().build()
                    Log.d(TAG, "${PhotoSyncApp.logInfo}load Ad")
                    adView?.loadAd(adRequest)
                    // The upgrade panel shows and the container is gone until onAdLoaded slides
                    // the banner in.
                    showAdReplacement()
                }
            }
        }
    }

    /**
     * Clears the container first, so it only ever holds this banner.
     */
    private fun slideInAd(adContainer : RelativeLayout, adView : View) {
        uiScope.launch {
            adContainer?.removeAllViews()
            // The ad view may still be attached to another container, so detach it first.
            val adParent = adView.parent
            if (adParent != null) {
                (adParent as ViewGroup).removeView(adView)
            }
            adContainer?.addView(adView)
            // Hiding the replacement view here reverses what showAdReplacement did, so only one of
            // the two is visible.
            adContainer?.visibility = View.VISIBLE

            ad_activity?.let { activity ->
                // View to be replaced by an ad
                activity.findViewById<View?>(R.id.remove_ads_replacement_view)?.visibility = View.GONE
            }
        }
    }

    /**
     * The banner is disabled and detached, not destroyed. showAdView reads isEnabled == false as
     * "hidden" and reloads that same AdView. This method does not check hasAdvertising.
     */
    fun hideAdView() {
        uiScope.launch {
            ad_activity?.let { activity ->
                activity.findViewById<RelativeLayout?>(R.id.adcontainer)?.let { container ->
                    adView?.isEnabled = false

                    container.removeAllViews()
                    container.visibility = View.GONE
                }

            }
        }
    }

    /**
     * Has three outcomes. With no stored activity or no banner, it rebuilds through initAdView.
     * With a disabled banner, it reattaches and reloads it. With an enabled banner, it only resets
     * adWasLoaded.
     */
    fun showAdView(activity: AppCompatActivity) {
        if (!PhotoSyncPrefs.hasAdvertising()) { return }

        uiScope.launch {
            adWasLoaded = false
            ad_activity?.let {
                adView?.let { view ->
                    if (!view.isEnabled) {
                        // Hide the ad container until the ad loads to prevent "blinking"
                        val adContainer = it.findViewById<View>(R.id.adcontainer) as RelativeLayout
                        adContainer.visibility = View.INVISIBLE

                        // Marking the view enabled again means another showAdView call will not
                        // reload it until hideAdView runs.
                        view.isEnabled = true

                        uiScope.launch {
                            adContainer.removeAllViews()
                            adContainer.addView(view)
                        }

                        // Start loading the ad in the background.
                        val adRequest = AdRequest.Builder().build()
                        Log.d(TAG, "${PhotoSyncApp.logInfo}load Ad")
                        view.loadAd(adRequest)
                        showAdReplacement()
                    }
                } ?: run {
                    // initAdView launches its own coroutine, so the rebuild runs after this block
                    // finishes.
                    initAdView(activity)
                }
            } ?: run {
                // (re)initialise ad view
                initAdView(activity)
            }
        }
    }

    /**
     * Does nothing unless ad_activity is set and its layout has adcontainer. upgrade_button must
     * be a Button inside the replacement view, or the cast throws.
     */
    private fun showAdReplacement() {
        uiScope.launch {
            ad_activity?.let { activity ->
                activity.findViewById<View?>(R.id.adcontainer)?.let { adContainer ->
                    activity.findViewById<View?>(R.id.remove_ads_replacement_view)?.let { replacementView ->
                        (replacementView.findViewById<View>(R.id.upgrade_button) as Button).let { upgradeButton ->
                            upgradeButton.setOnClickListener {
                                // The isRelease40 flag decides which upgrade screen the button
                                // opens: the add-on purchase screen or the feature level screen.
                                if (PhotoSyncPrefs.isRelease40) {
                                    PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity, AddOnPurchaseActivity::class.java, null)
                                } else {
                                    PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity, FeatureLevelActivity::class.java, null)
                                }
                            }

                            upgradeButton.setTextColor(PhotoSyncApp.buttonColorStateList())
                            upgradeButton.setText(R.string.upgrade)
                        }
                        replacementView.visibility = View.VISIBLE
                    }

                    // The container is hidden whenever it exists, even when the layout has no
                    // replacement view to show instead.
                    adContainer.visibility = View.GONE
                }
            }
        }
    }
}
