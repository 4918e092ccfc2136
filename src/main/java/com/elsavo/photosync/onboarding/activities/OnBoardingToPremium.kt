/*
 * Shows a promotional screen that sells premium licenses, picking its layout, texts and prices
 * from the user's current purchases and from intent extras. onCreate sets the theme and bar
 * colors, reads the "target" extra and the feature extras, and then, when online, inflates one
 * content layout into the floating container and asks the billing helper for in-app offerings. The
 * query listener looks up SKU objects by ID, fills the lifetime, yearly and monthly rows with
 * price text, and binds each row's click to a purchase of its SKU, using null-safe calls so a view
 * absent from the inflated layout is skipped. Three private helpers add bold, color and size spans
 * to text, and two dialog helpers report errors through a result launcher that onCreate must
 * register before they can run.
 */
package com.elsavo.photosync.onboarding.activities

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.ImageViewCompat
import com.elsavo.extensions.fixOrientation
import com.elsavo.extensions.resourceColor
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.stripUnderlines
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.activities.PhotoSyncAppCompatActivity
import com.elsavo.photosync.inapp.InAppOfferingsQueryListener
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.views.StrikeThruTextView
import me.saket.bettermovementmethod.BetterLinkMovementMethod

/**
 * The activity does all its setup in onCreate. onResume hides the system bars again on phones each
 * time the screen returns to the foreground.
 */
class OnBoardingToPremium : PhotoSyncAppCompatActivity() {

    /**
     * Set to true when the "target" extra equals "premiumcross". It then selects the
     * cross-platform content layout, the purchase heading, the cross SKUs and the extra passed on
     * by the learn-more link.
     */
    internal var targetPremiumCross: Boolean = false
    /**
     * This flag and the five below it record the matching boolean extras in onCreate. They are
     * only ever set to true, so each stays false when its extra is missing or false.
     */
    private var isBundle: Boolean = false
    private var isPro: Boolean = false
    private var isNAS: Boolean = false
    private var isAutotransfer: Boolean = false
    private var isCloud: Boolean = false
    private var isNoAds: Boolean = false

    /**
     * Launcher that both error dialogs start through. Its callback is empty, so whatever the
     * dialog returns is ignored. It is lateinit, so it must be assigned in onCreate before
     * showErorWithMessage or showConnectionError is called.
     */
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>

    /**
     * This getter and the ones below it ask the billing helper on every read instead of caching a
     * value. Each read therefore reflects the purchase state at that moment, including inside the
     * asynchronous query callback.
     */
    private val hasPurchase: Boolean
        get() = PhotoSyncPrefs.billingHelper().hasPurchase()

    private val hasPro: Boolean
        get() = PhotoSyncPrefs.billingHelper().hasPro

    private val hasNASSupport: Boolean
        get() = PhotoSyncPrefs.billingHelper().hasNASSupport

    private val hasBundleSupport: Boolean
        get() = PhotoSyncPrefs.billingHelper().hasBundleSupport

    private val hasNoAdsPurchase: Boolean
        get() = PhotoSyncPrefs.billingHelper().hasAdFree

    /**
     * True when either the bundle or the autotransfer entitlement is present, so a bundle owner
     * also counts as having autotransfer.
     */
    private val hasAutotransferSupport: Boolean
        get() = PhotoSyncPrefs.billingHelper().hasBundleSupport || PhotoSyncPrefs.billingHelper().hasAutotransferSupport

    /**
     * Order matters here: theme, then super.onCreate, then bar colors, then launcher registration,
     * then reading extras, then the online or offline branch, and fixOrientation last on both
     * paths.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme must be applied before super.onCreate and before any layout is inflated, or
        // the views pick up the manifest theme instead. Tablets and phones get different style
        // indices.
        if (PhotoSyncApp.isTablet()) {
            setTheme(PhotoSyncApp.getThemeStyle(14))
        } else {
            setTheme(PhotoSyncApp.getThemeStyle(15))
        }
        super.onCreate(savedInstanceState)
        // Only phones tint the status and navigation bars to the onboarding frame color. Tablets
        // keep the theme's defaults because their content sits in a floating background instead.
        if (!PhotoSyncApp.isTablet()) {
            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) { // dark
                window.statusBarColor = resources.getColor(R.color.TBOnBoardingFrameColorDark)
                window.navigationBarColor = resources.getColor(R.color.TBOnBoardingFrameColorDark)
            } else { // light
                // On the light theme, the light-bar flags make the system draw dark icons so they
                // stay visible on the light frame color. hideSystemUI later assigns new flags in
                // onResume, which replaces these.
                val flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                val decorView = window.decorView
                decorView.systemUiVisibility = flag

                window.statusBarColor = resources.getColor(R.color.TBOnBoardingFrameColorLight)
                window.navigationBarColor = resources.getColor(R.color.TBOnBoardingFrameColorLight)
            }
        }

        // AndroidX requires activity-result launchers to be registered before the activity reaches
        // STARTED, so this must stay in onCreate. Moving it into a click handler or the query
        // callback would throw.
        emptyResultContract = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
        ) {

        }

        val intent = intent
        // Any target value other than "premiumcross", or a missing extra, leaves
        // targetPremiumCross false, and the Android-only layouts and SKUs are used.
        val target = intent.getStringExtra("target")
        if (target != null) {
            if (target == "premiumcross") {
                targetPremiumCross = true
            }
        }

        // Each extra defaults to false, so a caller that sends none of them leaves all six flags
        // false.
        intent?.run {

            val bIsBundle = getBooleanExtra("bundle", false)
            if (bIsBundle) {
                isBundle = true
            }

            val bisNAS = getBooleanExtra("nas", false)
            if (bisNAS) {
                isNAS = true
            }

            val bIsCloud = getBooleanExtra("cloud", false)
            if (bIsCloud) {
                isCloud = true
            }

            val bisAutotransfer = getBooleanExtra("autotransfer", false)
            if (bisAutotransfer) {
                isAutotransfer = true
            }

            val bIsPro = getBooleanExtra("pro", false)
            if (bIsPro) {
                isPro = true
            }

            val bIsNoAds = getBooleanExtra("no_ads", false)
            if (bIsNoAds) {
                isNoAds = true
            }
        }

        // Connectivity is checked only once, here. When offline, no content view is set at all and
        // only the connection dialog is shown.
        if (PhotoSyncApp.isConnectedToInternet()) {

            // Users with no purchase get the "new" window, and everyone else gets the upgrade
            // window. The same hasPurchase test again decides the inner content below and the
            // first pricing branch in the query callback.
            if (!hasPurchase) {
                setContentView(R.layout.window_promo_premium_new)
            } else {
                setContentView(R.layout.window_promo_premium)
            }

            // Both window layouts must contain R.id.floatingContainer, since this non-null lookup
            // is used without a check. On tablets it gets a themed floating drawable, and on
            // phones a flat themed color.
            val floatingContainerPre: LinearLayoutCompat = findViewById(R.id.floatingContainer)
            if (PhotoSyncApp.isTablet()) {
                floatingContainerPre.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.onboarding_floating_background_light, R.drawable.onboarding_floating_background_dark))
            } else {
                floatingContainerPre.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingBackgroundColorLight, R.color.TBOnBoardingBackgroundColorDark))
            }

            // The branches form a priority chain, and the first match wins. With no purchase, the
            // new-user content is used. Otherwise Pro comes first, then legacy bundle, then NAS
            // with autotransfer, then NAS alone, then autotransfer alone, then no-ads. Each match
            // picks the cross or Android variant from targetPremiumCross.
            if (!hasPurchase) {
                val contentView = layoutInflater.inflate(R.layout.content_promo_premium_new, null)
                floatingContainerPre.addView(contentView)
            } else {
                if (hasPro) {
                    if (targetPremiumCross) {
                        val contentView = layoutInflater.inflate(R.layout.content_promo_pro_to_premium_cross, null)
                        floatingContainerPre.addView(contentView)
                    } else {
                        val contentView = layoutInflater.inflate(R.layout.content_promo_pro_to_premium_android, null)
                        floatingContainerPre.addView(contentView)
                    }
                } else {
                    if (hasBundleSupport) {
                        if (targetPremiumCross) {
                            val contentView = layoutInflater.inflate(R.layout.content_promo_legacy_bundle_to_premium_cross, null)
                            floatingContainerPre.addView(contentView)
                        } else {
                            val contentView = layoutInflater.inflate(R.layout.content_promo_legacy_bundle_to_premium_android, null)
                            floatingContainerPre.addView(contentView)
                        }
                    } else {
                        // Example: a user with NAS and autotransfer but no bundle lands here and
                        // gets the combined layout, not the NAS-only one below. Because a bundle
                        // owner has already been handled above, hasAutotransferSupport here can
                        // only be true through the separate autotransfer entitlement.
                        if (!hasBundleSupport && hasNASSupport && hasAutotransferSupport) {
                            if (targetPremiumCross) {
                                val contentView = layoutInflater.inflate(R.layout.content_promo_legacy_nas_autotransfer_to_premium_cross, null)
                                floatingContainerPre.addView(contentView)
                            } else {
                                val contentView = layoutInflater.inflate(R.layout.content_promo_legacy_nas_autotransfer_to_premium_android, null)
                                floatingContainerPre.addView(contentView)
                            }
                        } else {
                            if (!hasBundleSupport && hasNASSupport) {
                                if (targetPremiumCross) {
                                    val contentView = layoutInflater.inflate(R.layout.content_promo_legacy_nas_to_premium_cross, null)
                                    floatingContainerPre.addView(contentView)
                                } else {
                                    val contentView = layoutInflater.inflate(R.layout.content_promo_legacy_nas_to_premium_android, null)
                                    floatingContainerPre.addView(contentView)
                                }
                            } else {
                                if (!hasBundleSupport && hasAutotransferSupport) {
                                    if (targetPremiumCross) {
                                        val contentView = layoutInflater.inflate(R.layout.content_promo_legacy_autotransfer_to_premium_cross, null)
                                        floatingContainerPre.addView(contentView)
                                    } else {
                                        val contentView = layoutInflater.inflate(R.layout.content_promo_legacy_autotransfer_to_premium_android, null)
                                        floatingContainerPre.addView(contentView)
                                    }
                                } else {
                                    // If the user has a purchase that matches none of these cases,
                                    // no content view is added. The query callback then finds no
                                    // rows and leaves the container empty.
                                    if (!hasBundleSupport && hasNoAdsPurchase) {
                                        if (targetPremiumCross) {
                                            val contentView = layoutInflater.inflate(R.layout.content_promo_legacy_no_ads_to_premium_cross, null)
                                            floatingContainerPre.addView(contentView)
                                        } else {
                                            val contentView = layoutInflater.inflate(R.layout.content_promo_legacy_no_ads_to_premium_android, null)
                                            floatingContainerPre.addView(contentView)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }



            // Keeps a reference to the activity for use inside the anonymous listener objects
            // below, where `this` refers to the listener.
            val context = this
            val closeButton: ImageButton = findViewById(R.id.close_button)
            // Closing reports RESULT_CANCELED to the caller, so a launching screen can tell that
            // no purchase flow finished here.
            closeButton.setOnClickListener {
                setResult(RESULT_CANCELED)
                finish()
            }

            // The query is asynchronous. Every view lookup, price text and purchase click binding
            // happens only when onQueryResult runs, so until then the rows show only what the
            // layout defines.
            PhotoSyncPrefs.billingHelper().queryInAppPurchases(object : InAppOfferingsQueryListener {

                override fun onQueryResult(skuDetails: List<SkuObject>) {

                    // An empty offering list returns without touching any views. The layout then
                    // keeps its static text, and no row gets a click listener.
                    if (skuDetails.size == 0) {
                        return
                    }

                    // skuObjectForId searches the list returned by the query. Any ID that is
                    // absent yields null, and every later use of these values sits behind a null
                    // check or an apply block.
                    val proSkuObject = PhotoSyncPrefs.billingHelper().skuObjectForId("com.elsavo.photosync.pro", skuDetails)
                    val premiumCrossSkuObject = PhotoSyncPrefs.billingHelper().skuObjectForId("com.elsavo.photosync.premiumcross", skuDetails)
                    val premiumSkuObject = PhotoSyncPrefs.billingHelper().skuObjectForId("com.elsavo.photosync.premium", skuDetails)
                    val premiumSkuObjectUpgraders = PhotoSyncPrefs.billingHelper().skuObjectForId("com.elsavo.photosync.premiumupgraders", skuDetails)
                    val premiumCrossSkuObjectUpgraders = PhotoSyncPrefs.billingHelper().skuObjectForId("com.elsavo.photosync.premiumcrossupgraders", skuDetails)
                    val premiumCrossMonthlySkuUpgraders = PhotoSyncPrefs.billingHelper().skuObjectForId("com.elsavo.photosync.premium.cross.monthly.upgraders", skuDetails)
                    val premiumCrossYearlySkuUpgraders = PhotoSyncPrefs.billingHelper().skuObjectForId("com.elsavo.photosync.premium.cross.yearly.upgraders", skuDetails)
                    val premiumCrossMonthlySku = PhotoSyncPrefs.billingHelper().skuObjectForId("com.elsavo.photosync.premium.cross.monthly", skuDetails)
                    val premiumCrossYearlySku = PhotoSyncPrefs.billingHelper().skuObjectForId("com.elsavo.photosync.premium.cross.yearly", skuDetails)

                    // All lookups go through the activity. Whichever views exist depend on the
                    // content layout inflated earlier, so each one is used only with `?.`.
                    val include_premium_title = context.findViewById<LinearLayoutCompat>(R.id.include_premium_title)
                    val include_premium_new_title = context.findViewById<LinearLayoutCompat>(R.id.include_premium_new_title)
                    val premium_subtitle_first = context.findViewById<AppCompatTextView>(R.id.premium_subtitle_first)
                    val premium_subtitle_second = context.findViewById<AppCompatTextView>(R.id.premium_subtitle_second)
                    val premium_title_new_badge = context.findViewById<AppCompatImageView>(R.id.premium_title_new_badge)
                    // getResourceForTheme receives the light resource first and the dark one
                    // second. The same argument order holds for every themed drawable and color in
                    // this callback.
                    premium_title_new_badge?.apply {
                        setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.premium_titlebadge_new_light, R.drawable.premium_titlebadge_new_dark))
                    }

                    val premium_title_badge = context.findViewById<AppCompatImageView>(R.id.premium_title_badge)
                    premium_title_badge?.apply {
                        setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.premium_titlebadge_light, R.drawable.premium_titlebadge_dark))
                    }
                    // Screens shorter than 568 dp drop the title badge to save vertical space.
                    // This runs after the badge image is set, so the image is assigned even when
                    // the badge is then hidden.
                    if (PhotoSyncApp.screenHeightDP() < 568) {
                        premium_title_badge?.apply {
                            visibility = View.GONE
                        }
                    }

                    val purchase_area_heading = context.findViewById<AppCompatTextView>(R.id.purchase_area_heading)

                    val include_feature_unlimited_transfers = context.findViewById<LinearLayoutCompat>(R.id.include_feature_unlimited_transfers)
                    // Each feature icon in this run of blocks gets the same themed tint, applied
                    // through ImageViewCompat so it also works on older API levels. A feature row
                    // whose icon is not in the layout is simply skipped.
                    val feature_unlimited_transfers_icon: AppCompatImageView? = context.findViewById(R.id.feature_unlimited_transfers_icon)
                    feature_unlimited_transfers_icon?.apply {
                        val tintList = ColorStateList.valueOf(resourceColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingFeatureIconTintColorLight, R.color.TBOnBoardingFeatureIconTintColorDark)))
                        ImageViewCompat.setImageTintList(this, tintList)
                    }

                    val include_feature_autotransfer = context.findViewById<LinearLayoutCompat>(R.id.include_feature_autotransfer)
                    val feature_autotransfer_icon: AppCompatImageView? = context.findViewById(R.id.feature_autotransfer_icon)
                    feature_autotransfer_icon?.apply {
                        val tintList = ColorStateList.valueOf(resourceColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingFeatureIconTintColorLight, R.color.TBOnBoardingFeatureIconTintColorDark)))
                        ImageViewCompat.setImageTintList(this, tintList)
                    }

                    val include_feature_photosync_camera = context.findViewById<LinearLayoutCompat>(R.id.include_feature_photosync_camera)
                    val feature_photosync_camera_icon: AppCompatImageView? = context.findViewById(R.id.feature_photosync_camera_icon)
                    feature_photosync_camera_icon?.apply {
                        val tintList = ColorStateList.valueOf(resourceColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingFeatureIconTintColorLight, R.color.TBOnBoardingFeatureIconTintColorDark)))
                        ImageViewCompat.setImageTintList(this, tintList)
                    }

                    val include_feature_s3 = context.findViewById<LinearLayoutCompat>(R.id.include_feature_s3)
                    val feature_s3_icon: AppCompatImageView? = context.findViewById(R.id.feature_s3_icon)
                    feature_s3_icon?.apply {
                        val tintList = ColorStateList.valueOf(resourceColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingFeatureIconTintColorLight, R.color.TBOnBoardingFeatureIconTintColorDark)))
                        ImageViewCompat.setImageTintList(this, tintList)
                    }

                    val include_feature_client_side_encryption = context.findViewById<LinearLayoutCompat>(R.id.include_feature_client_side_encryption)
                    val feature_client_side_encryption_icon: AppCompatImageView? = context.findViewById(R.id.feature_client_side_encryption_icon)
                    feature_client_side_encryption_icon?.apply {
                        val tintList = ColorStateList.valueOf(resourceColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingFeatureIconTintColorLight, R.color.TBOnBoardingFeatureIconTintColorDark)))
                        ImageViewCompat.setImageTintList(this, tintList)
                    }

                    val include_feature_wifi_camera = context.findViewById<LinearLayoutCompat>(R.id.include_feature_wifi_camera)
                    val feature_wifi_camera_icon: AppCompatImageView? = context.findViewById(R.id.feature_wifi_camera_icon)
                    feature_wifi_camera_icon?.apply {
                        val tintList = ColorStateList.valueOf(resourceColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingFeatureIconTintColorLight, R.color.TBOnBoardingFeatureIconTintColorDark)))
                        ImageViewCompat.setImageTintList(this, tintList)
                    }

                    val include_feature_flashair = context.findViewById<LinearLayoutCompat>(R.id.include_feature_flashair)
                    val feature_flashair_icon: AppCompatImageView? = context.findViewById(R.id.feature_flashair_icon)
                    feature_flashair_icon?.apply {
                        val tintList = ColorStateList.valueOf(resourceColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingFeatureIconTintColorLight, R.color.TBOnBoardingFeatureIconTintColorDark)))
                        ImageViewCompat.setImageTintList(this, tintList)
                    }

                    val include_feature_cross_platform_license = context.findViewById<LinearLayoutCompat>(R.id.include_feature_cross_platform_license)
                    val feature_cross_platform_license_icon: AppCompatImageView? = context.findViewById(R.id.feature_cross_platform_license_icon)
                    feature_cross_platform_license_icon?.apply {
                        val tintList = ColorStateList.valueOf(resourceColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingFeatureIconTintColorLight, R.color.TBOnBoardingFeatureIconTintColorDark)))
                        ImageViewCompat.setImageTintList(this, tintList)
                    }

                    val include_feature_raw_heic = context.findViewById<LinearLayoutCompat>(R.id.include_feature_raw_heic)
                    val feature_raw_heic_icon: AppCompatImageView? = context.findViewById(R.id.feature_raw_heic_icon)
                    feature_raw_heic_icon?.apply {
                        val tintList = ColorStateList.valueOf(resourceColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingFeatureIconTintColorLight, R.color.TBOnBoardingFeatureIconTintColorDark)))
                        ImageViewCompat.setImageTintList(this, tintList)
                    }

                    val include_feature_exclusive_features = context.findViewById<LinearLayoutCompat>(R.id.include_feature_exclusive_features)
                    val feature_exclusive_features_icon: AppCompatImageView? = context.findViewById(R.id.feature_exclusive_features_icon)
                    feature_exclusive_features_icon?.apply {
                        val tintList = ColorStateList.valueOf(resourceColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingFeatureIconTintColorLight, R.color.TBOnBoardingFeatureIconTintColorDark)))
                        ImageViewCompat.setImageTintList(this, tintList)
                    }

                    val include_feature_cross_platform = context.findViewById<LinearLayoutCompat>(R.id.include_feature_cross_platform)
                    val feature_cross_platform_icon: AppCompatImageView? = context.findViewById(R.id.feature_cross_platform_icon)
                    feature_cross_platform_icon?.apply {
                        val tintList = ColorStateList.valueOf(resourceColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingFeatureIconTintColorLight, R.color.TBOnBoardingFeatureIconTintColorDark)))
                        ImageViewCompat.setImageTintList(this, tintList)
                    }

                    val include_feature_future_upgrades = context.findViewById<LinearLayoutCompat>(R.id.include_feature_future_upgrades)
                    val feature_future_upgrades_icon: AppCompatImageView? = context.findViewById(R.id.feature_future_upgrades_icon)
                    feature_future_upgrades_icon?.apply {
                        val tintList = ColorStateList.valueOf(resourceColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingFeatureIconTintColorLight, R.color.TBOnBoardingFeatureIconTintColorDark)))
                        ImageViewCompat.setImageTintList(this, tintList)
                    }

                    val premium_learn_more_text = context.findViewById<AppCompatTextView>(R.id.premium_learn_more_text)
                    premium_learn_more_text?.apply {
                        // The link color is set before the text, so the URL spans created from the
                        // HTML draw in the themed link color rather than the default accent.
                        setLinkTextColor(PhotoSyncApp.appContext.resources.getColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingLinkColorLight, R.color.TBOnBoardingLinkColorDark)))
                    }

                    premium_learn_more_text?.apply {

                        // fromHtml returns an immutable Spanned. Copying it into a SpannableString
                        // gives stripUnderlines a mutable span set to work on, while keeping the
                        // URL spans from the HTML.
                        var spanned = HtmlCompat.fromHtml(resourceTranslation(R.string.onboarding_premium_learn_more), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        spanned = SpannableString(spanned)
                        spanned.stripUnderlines()
                        text = spanned
                        // linkifyHtml attaches the library's movement method to this view so taps
                        // on URL spans reach the listener. The URL itself is ignored, and every
                        // link opens the feature-level screen.
                        BetterLinkMovementMethod.linkifyHtml(this@apply).setOnLinkClickListener(object : BetterLinkMovementMethod.OnLinkClickListener {
                            override fun onClick(textView: TextView, url: String): Boolean {
                                val hashMap = HashMap<String, Any>()
                                hashMap["request_upgrade_to_premium"] = true
                                if (targetPremiumCross) {
                                    hashMap["target"] = "premiumcross"
                                }
                                // The map tells the feature-level screen that an upgrade to
                                // premium was requested. It passes "premiumcross" on only when
                                // this screen was opened with that target, so the next screen
                                // keeps the same platform choice.
                                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(context, FeatureLevelActivity::class.java, hashMap)
                                return true
                            }
                        })
                    }

                    val premium_terms_conditions_text = context.findViewById<AppCompatTextView>(R.id.premium_terms_conditions_text)
                    premium_terms_conditions_text?.apply {
                        // Bolds the configured phrase inside the terms text. See
                        // termsAndConditionsSpannable for how the range is found.
                        this.text = termsAndConditionsSpannable(resourceTranslation(R.string.onboarding_premium_tc))
                    }

                    val premium_terms_conditions_agreement_text = context.findViewById<AppCompatTextView>(R.id.premium_terms_conditions_agreement_text)
                    premium_terms_conditions_agreement_text?.apply {
                        setLinkTextColor(PhotoSyncApp.appContext.resources.getColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingLinkColorLight, R.color.TBOnBoardingLinkColorDark)))
                    }

                    premium_terms_conditions_agreement_text?.apply {
                        // The HTML keeps its URL spans, and agreementSpannable then adds bold and
                        // color spans on top of them.
                        val spanned: Spanned = HtmlCompat.fromHtml(resourceTranslation(R.string.onboarding_premium_tc_buy_warning), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        val agreementSpannable = agreementSpannable(spanned)
                        agreementSpannable.stripUnderlines()
                        text = agreementSpannable
                        BetterLinkMovementMethod.linkifyHtml(this).setOnLinkClickListener(object : BetterLinkMovementMethod.OnLinkClickListener {
                            // A null URL does nothing. The method still returns true, which marks
                            // the tap as handled so no default link handling follows.
                            override fun onClick(textView: TextView, url: String?): Boolean {
                                if (url != null) {
                                    // Opens the tapped link in a Custom Tab with default styling,
                                    // launched from the activity context.
                                    val customTabsIntent = CustomTabsIntent.Builder().build()
                                    customTabsIntent.launchUrl(context, Uri.parse(url))
                                }
                                return true
                            }
                        })
                    }


                    //LIFETIME
                    val buy_lifetime = context.findViewById<LinearLayoutCompat>(R.id.buy_lifetime)
                    // The same color and stroke setup is repeated for the yearly and monthly
                    // strikethrough views below. Only their visibility and text differ later.
                    val buy_lifetime_line_1_strikethrough = context.findViewById<StrikeThruTextView>(R.id.buy_lifetime_line_1_strikethrough)
                    buy_lifetime_line_1_strikethrough?.apply {
                        strikeThroughColor = ResourcesCompat.getColor(context.resources, R.color.TBPromoStrikeThroughColor, null)
                    }
                    buy_lifetime_line_1_strikethrough?.apply {
                        // The dimen is read as a float and truncated by toInt before the
                        // dp-to-pixel conversion. For example, a value of 1.5 would become 1 dp
                        // before it is scaled to pixels.
                        val strokeWeightPx = PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.TBPromoStrikeThroughStrokeWidthInDp).toInt()) // Convert dp to pixels
                        strikeThroughStrokeWidth = strokeWeightPx.toFloat()
                    }
                    val buy_lifetime_line_1 = context.findViewById<AppCompatTextView>(R.id.buy_lifetime_line_1)
                    val buy_lifetime_line_2 = context.findViewById<AppCompatTextView>(R.id.buy_lifetime_line_2)

                    //YEARLY
                    val buy_yearly_subscription = context.findViewById<LinearLayoutCompat>(R.id.buy_yearly_subscription)
                    val buy_yearly_subscription_line_1_strikethrough = context.findViewById<StrikeThruTextView>(R.id.buy_yearly_subscription_line_1_strikethrough)
                    buy_yearly_subscription_line_1_strikethrough?.apply {
                        strikeThroughColor = ResourcesCompat.getColor(context.resources, R.color.TBPromoStrikeThroughColor, null)
                    }
                    buy_yearly_subscription_line_1_strikethrough?.apply {
                        val strokeWeightPx = PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.TBPromoStrikeThroughStrokeWidthInDp).toInt()) // Convert dp to pixels
                        strikeThroughStrokeWidth = strokeWeightPx.toFloat()
                    }
                    val buy_yearly_subscription_line_1 = context.findViewById<AppCompatTextView>(R.id.buy_yearly_subscription_line_1)
                    val buy_yearly_subscription_line_2 = context.findViewById<AppCompatTextView>(R.id.buy_yearly_subscription_line_2)

                    //MONTHLY
                    val buy_monthly_subscription = context.findViewById<LinearLayoutCompat>(R.id.buy_monthly_subscription)
                    val buy_monthly_subscription_line_1_strikethrough = context.findViewById<StrikeThruTextView>(R.id.buy_monthly_subscription_line_1_strikethrough)
                    buy_monthly_subscription_line_1_strikethrough?.apply {
                        strikeThroughColor = ResourcesCompat.getColor(context.resources, R.color.TBPromoStrikeThroughColor, null)
                    }
                    buy_monthly_subscription_line_1_strikethrough?.apply {
                        val strokeWeightPx = PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.TBPromoStrikeThroughStrokeWidthInDp).toInt()) // Convert dp to pixels
                        strikeThroughStrokeWidth = strokeWeightPx.toFloat()
                    }
                    val buy_monthly_subscription_line_1 = context.findViewById<AppCompatTextView>(R.id.buy_monthly_subscription_line_1)
                    val buy_monthly_subscription_line_2 = context.findViewById<AppCompatTextView>(R.id.buy_monthly_subscription_line_2)


                    // The heading depends only on the target, not on the user's purchases, so it
                    // is set before any pricing branch is chosen.
                    if (targetPremiumCross) {
                        purchase_area_heading?.apply {
                            this.text = resourceTranslation(R.string.promo_license_cross)
                        }
                    } else {
                        purchase_area_heading?.apply {
                            this.text = resourceTranslation(R.string.promo_license_android)
                        }
                    }

                    // New users asking for cross-platform see only the subscription rows. The
                    // lifetime row is hidden, and each subscription shows introductory text with
                    // its price highlighted.
                    if (!hasPurchase && targetPremiumCross) {

                        premium_subtitle_first?.apply {
                            this.text = resourceTranslation(R.string.onboarding_try_out_for_free)
                        }

                        buy_lifetime?.apply {
                            visibility = View.GONE
                        }

                        // The `license@` label names the SKU receiver, so nested apply blocks,
                        // which rebind `this` to a view, can still reach the SKU as this@license.
                        premiumCrossYearlySku?.apply license@{
                            buy_yearly_subscription_line_1_strikethrough?.apply {
                                visibility = View.GONE
                            }
                            buy_yearly_subscription_line_1?.apply {
                                this.text = subscriptionIntroductionInfoSpannableIncludes(true)
                            }
                            buy_yearly_subscription_line_2?.apply {
                                // highlightPrice looks for the SKU's own price string inside the
                                // detail text. If the text does not contain that exact string, it
                                // is returned without extra spans.
                                this.text = highlightPrice(subscriptionDetailInfoSpannable(SkuObject.PRICE_PER_TIMEUNIT_MEDIUM, true, true), this@license)
                            }
                            buy_yearly_subscription?.apply {
                                this.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        // Each click starts a purchase for the SKU captured by the
                                        // enclosing block. If that SKU was absent from the query,
                                        // the block never runs and the row has no click listener.
                                        PhotoSyncPrefs.billingHelper().makePurchase(this@license, context)
                                    }
                                })
                            }
                        }

                        premiumCrossMonthlySku?.apply license@{
                            buy_monthly_subscription_line_1_strikethrough?.apply {
                                visibility = View.GONE
                            }
                            buy_monthly_subscription_line_1?.apply {
                                this.text = subscriptionIntroductionInfoSpannableIncludes(true)
                            }
                            buy_monthly_subscription_line_2?.apply {
                                this.text = highlightPrice(subscriptionDetailInfoSpannable(SkuObject.PRICE_PER_TIMEUNIT_MEDIUM, true, true), this@license)
                            }
                            buy_monthly_subscription?.apply {
                                this.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        PhotoSyncPrefs.billingHelper().makePurchase(this@license, context)
                                    }
                                })
                            }
                        }


                        // Returning here keeps the upgrade branches below from overwriting these
                        // texts or rebinding these rows.
                        return

                    }

                    // Android-only targets never offer subscriptions, so both subscription rows
                    // are hidden for every user who reaches this point.
                    if (!targetPremiumCross) {
                        buy_yearly_subscription?.apply {
                            visibility = View.GONE
                        }

                        buy_monthly_subscription?.apply {
                            visibility = View.GONE
                        }
                    }


                    // it is existing pro user
                    if (hasPro) {

                        // Existing Pro users get the limited-upgrade subtitles. The row setup that
                        // follows matches the non-Pro branch except for these two texts.
                        premium_subtitle_first?.apply {
                            this.text = resourceTranslation(R.string.onboarding_limited_upgrade_offer)
                        }
                        premium_subtitle_second?.apply {
                            this.text = resourceTranslation(R.string.onboarding_for_existing_pro_users)
                        }
                        if (targetPremiumCross) {
                            premiumCrossSkuObjectUpgraders?.apply license@{

                                buy_lifetime_line_1_strikethrough?.apply {
                                    // This reads the regular cross SKU found by its own ID, not
                                    // the upgrader SKU that this block is applied to.
                                    this.text = premiumCrossSkuObject!!.price
                                }

                                buy_lifetime_line_1?.apply {
                                    this.text = spannablePricePerTimeUnit
                                }

                                buy_lifetime_line_2?.apply {
                                    this.text = resourceTranslation(R.string.feature_one_time_purchase)
                                }

                                buy_lifetime?.apply {
                                    this.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            PhotoSyncPrefs.billingHelper().makePurchase(this@license, context)
                                        }
                                    })
                                }

                            }

                            premiumCrossYearlySkuUpgraders?.apply license@{

                                buy_yearly_subscription_line_1_strikethrough?.apply {
                                    this.text = this@license.price
                                }

                                buy_yearly_subscription_line_1?.apply {
                                    this.text = subscriptionIntroductionInfoSpannableIncludesCurrentPrice(false)
                                }

                                buy_yearly_subscription_line_2?.apply {
                                    this.text = subscriptionDetailInfoSpannable(SkuObject.PRICE_PER_TIMEUNIT_LONG, false, false)
                                }

                                buy_yearly_subscription?.apply {
                                    this.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            PhotoSyncPrefs.billingHelper().makePurchase(this@license, context)
                                        }
                                    })
                                }

                            }

                            // The monthly upgrader hides its strikethrough and shows only the
                            // introductory and detail texts, using the long time-unit format.
                            premiumCrossMonthlySkuUpgraders?.apply license@{

                                buy_monthly_subscription_line_1_strikethrough?.apply {
                                    visibility = View.GONE
                                }

                                buy_monthly_subscription_line_1?.apply {
                                    this.text = subscriptionIntroductionInfoSpannableIncludes(true)
                                }

                                buy_monthly_subscription_line_2?.apply {
                                    this.text = subscriptionDetailInfoSpannable(SkuObject.PRICE_PER_TIMEUNIT_LONG, true, false)
                                }

                                buy_monthly_subscription?.apply {
                                    this.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            PhotoSyncPrefs.billingHelper().makePurchase(this@license, context)
                                        }
                                    })
                                }

                            }

                        } else {
                            // Android-only Pro upgrade: only the lifetime row is filled. The
                            // subscription rows were already hidden above.
                            premiumSkuObjectUpgraders?.apply license@{

                                buy_lifetime_line_1_strikethrough?.apply {
                                    this.text = premiumSkuObject?.price
                                }

                                buy_lifetime_line_1?.apply {
                                    this.text = spannablePricePerTimeUnit
                                }

                                buy_lifetime_line_2?.apply {
                                    this.text = resourceTranslation(R.string.feature_one_time_purchase)
                                }

                                buy_lifetime?.apply {
                                    this.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            PhotoSyncPrefs.billingHelper().makePurchase(this@license, context)
                                        }
                                    })
                                }

                            }
                        }

                    } else { // it is existing non pro user

                        // Users with a purchase but without Pro reach this branch, and so do users
                        // without any purchase when the target is Android-only, since the earlier
                        // return catches only the cross target.
                        premium_subtitle_first?.apply {
                            this.text = resourceTranslation(R.string.onboarding_upgrade_offer)
                        }
                        premium_subtitle_second?.apply {
                            this.text = resourceTranslation(R.string.onboarding_for_existing_users)
                        }

                        if (targetPremiumCross) {

                            // The cross-platform rows here are set up the same way as in the Pro
                            // branch: the upgrader lifetime price against the regular cross price,
                            // plus yearly and monthly upgrader subscriptions.
                            premiumCrossSkuObjectUpgraders?.apply license@{

                                buy_lifetime_line_1_strikethrough?.apply {
                                    this.text = premiumCrossSkuObject!!.price
                                }

                                buy_lifetime_line_1?.apply {
                                    this.text = spannablePricePerTimeUnit
                                }

                                buy_lifetime_line_2?.apply {
                                    this.text = resourceTranslation(R.string.feature_one_time_purchase)
                                }

                                buy_lifetime?.apply {
                                    this.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            PhotoSyncPrefs.billingHelper().makePurchase(this@license, context)
                                        }
                                    })
                                }

                            }

                            premiumCrossYearlySkuUpgraders?.apply license@{

                                buy_yearly_subscription_line_1_strikethrough?.apply {
                                    this.text = this@license.price
                                }

                                buy_yearly_subscription_line_1?.apply {
                                    this.text = subscriptionIntroductionInfoSpannableIncludesCurrentPrice(false)
                                }

                                buy_yearly_subscription_line_2?.apply {
                                    this.text = subscriptionDetailInfoSpannable(SkuObject.PRICE_PER_TIMEUNIT_LONG, false, false)
                                }

                                buy_yearly_subscription?.apply {
                                    this.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            PhotoSyncPrefs.billingHelper().makePurchase(this@license, context)
                                        }
                                    })
                                }

                            }

                            premiumCrossMonthlySkuUpgraders?.apply license@{

                                buy_monthly_subscription_line_1_strikethrough?.apply {
                                    visibility = View.GONE
                                }

                                buy_monthly_subscription_line_1?.apply {
                                    this.text = subscriptionIntroductionInfoSpannableIncludes(true)
                                }

                                buy_monthly_subscription_line_2?.apply {
                                    this.text = subscriptionDetailInfoSpannable(SkuObject.PRICE_PER_TIMEUNIT_LONG, true, false)
                                }

                                buy_monthly_subscription?.apply {
                                    this.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            PhotoSyncPrefs.billingHelper().makePurchase(this@license, context)
                                        }
                                    })
                                }

                            }


                        } else {
                            // The subscription rows are hidden a second time. The result is the
                            // same as at the earlier check, because the target is Android-only in
                            // this branch.
                            buy_yearly_subscription?.apply {
                                visibility = View.GONE
                            }
                            buy_monthly_subscription?.apply {
                                visibility = View.GONE
                            }

                            // The lifetime row sells the Android upgrader SKU, with the regular
                            // premium price shown struck through above its price per time unit.
                            premiumSkuObjectUpgraders?.apply license@{

                                buy_lifetime_line_1_strikethrough?.apply {
                                    this.text = premiumSkuObject!!.price
                                }

                                buy_lifetime_line_1?.apply {
                                    this.text = spannablePricePerTimeUnit
                                }

                                buy_lifetime_line_2?.apply {
                                    this.text = resourceTranslation(R.string.feature_one_time_purchase)
                                }

                                buy_lifetime?.apply {
                                    this.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            PhotoSyncPrefs.billingHelper().makePurchase(this@license, context)
                                        }
                                    })
                                }

                            }

                        }

                    }
                }

                // When the failure comes with the device offline, the generic connection dialog is
                // shown instead of the billing error text.
                override fun onQueryError(error: Error) {

                    if (!PhotoSyncApp.isConnectedToInternet()) {
                        showConnectionError()
                        return
                    }

                    // A query error without a message also falls back to the connection dialog, so
                    // the user always sees some dialog.
                    val message = error.message
                    if (message != null) {
                        showErorWithMessage(message)
                    } else {
                        showConnectionError()
                    }
                }
            })
        } else {
            // The offline path shows only the dialog. No layout is set and no query is started, so
            // reopening the screen is the only way to load offerings.
            showConnectionError()
        }


        // Runs on both the online and offline paths, after any content view has been set.
        fixOrientation()
    }

    /**
     * Builds a copy of the text with the configured phrase in bold. The pattern is
     * "(.*?)(phrase)(.*$)", matched case-insensitively, and group 2 marks the phrase. For example,
     * "Read the Terms now" with phrase "terms" gives group 2 range 9..13, so the span covers 9 to
     * 14. If there is no match, the text comes back unstyled.
     */
    private fun termsAndConditionsSpannable(para: String): Spannable {

        // The resource text is placed into the pattern as it stands, so any characters in it count
        // as regex syntax. highlightPrice, by contrast, escapes its price.
        val regex = ("(.*?)(" + PhotoSyncApp.getString(R.string.onboarding_premium_tc_spannable_text) + ")(.*$)").toRegex(RegexOption.IGNORE_CASE)
        val matchResult = regex.find(para)

        val spannableString: SpannableString = SpannableString(para)
        if (matchResult != null) {
            val arr = matchResult.groups

            // On a match, groups holds four entries: the whole match followed by the three
            // captures. Index 2 is the phrase, and it can be null only if its group did not take
            // part in the match.
            if (arr != null && arr.size >= 3) {
                arr[2]?.let {
                    // IntRange.last is inclusive while setSpan takes an exclusive end, which is
                    // why 1 is added.
                    spannableString.setSpan(StyleSpan(Typeface.BOLD), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        return spannableString
    }

    /**
     * Applies up to three independent passes to the agreement text: bold on the buy phrase, then
     * the themed link color on the privacy-policy phrase and on the terms-of-use phrase. A phrase
     * that is not found gets no span, and the other passes still run.
     */
    private fun agreementSpannable(agreement: Spanned): Spannable {

        val regex = ("(.*?)(" + resourceTranslation(R.string.onboarding_premium_tc_buy_warning_buy_spannable_text) + ")(.*$)").toRegex(RegexOption.IGNORE_CASE)
        // The regex runs on the original Spanned, and the spans go on a SpannableString copy of
        // it. Both share the same characters, so the match offsets line up, and the copy keeps the
        // URL spans from the HTML.
        val matchResult = regex.find(agreement)

        val spannableString: SpannableString = SpannableString(agreement)
        if (matchResult != null) {
            val arr = matchResult.groups

            if (arr != null && arr.size >= 3) {
                arr[2]?.let {
                    spannableString.setSpan(StyleSpan(Typeface.BOLD), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

        }

        // The color here matches the link color set on the view. This keeps the phrase the same
        // color as the tappable links.
        val regex2 = ("(.*?)(" + resourceTranslation(R.string.onboarding_premium_tc_buy_warning_privacy_policy_spannable_text) + ")(.*$)").toRegex(RegexOption.IGNORE_CASE)
        val matchResult2 = regex2.find(agreement)

        if (matchResult2 != null) {
            val arr = matchResult2.groups

            if (arr != null && arr.size >= 3) {
                arr[2]?.let {
                    spannableString.setSpan(ForegroundColorSpan(PhotoSyncApp.appContext.resources.getColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingLinkColorLight, R.color.TBOnBoardingLinkColorDark))), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }


        // The terms-of-use phrase gets the same link color as the privacy-policy phrase. Each pass
        // searches the original text on its own, so overlapping phrases would each still get their
        // spans.
        val regex3 = ("(.*?)(" + resourceTranslation(R.string.onboarding_premium_tc_buy_warning_terms_of_use_spannable_text) + ")(.*$)").toRegex(RegexOption.IGNORE_CASE)
        val matchResult3 = regex3.find(agreement)

        if (matchResult3 != null) {
            val arr = matchResult3.groups

            if (arr != null && arr.size >= 3) {
                arr[2]?.let {
                    spannableString.setSpan(ForegroundColorSpan(PhotoSyncApp.appContext.resources.getColor(PhotoSyncApp.getResourceForTheme(R.color.TBOnBoardingLinkColorLight, R.color.TBOnBoardingLinkColorDark))), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }


        }

        return spannableString
    }

    /**
     * Styles the first occurrence of the SKU's price string in the source, giving it the price
     * color, normal style, the sans-serif-medium family and an absolute size. For example, in
     * "then $9.99 per year" with price "$9.99", the range is 5..9, so the spans cover 5 to 10.
     */
    private fun highlightPrice(source: Spannable, sku: SkuObject): Spannable {
        val str = source.toString()
        // the price is matched literally, it may contain characters like '$' or '.'
        val regex = ("(.*?)(" + Regex.escape(sku.price) + ")(.*$)").toRegex(RegexOption.IGNORE_CASE)
        // The search runs on the plain string form. Its indices are the same as in the Spannable,
        // so the match range can be used for setSpan directly.
        val matchResult = regex.find(str)

        if (matchResult != null) {
            val arr = matchResult.groups

            if (arr != null && arr.size >= 3) {
                arr[2]?.let {
                    source.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(PhotoSyncApp.appContext.resources, R.color.TBPromoBuyButtonPriceColor, null)), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The span order matters. The NORMAL style span comes after any bold from the
                    // source text, so the price does not render bold, and the medium font family
                    // gives it its weight instead.
                    source.setSpan(StyleSpan(Typeface.NORMAL), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    source.setSpan(TypefaceSpan("sans-serif-medium"), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The second argument true makes the size count in density-independent pixels,
                    // so the price keeps its visual size across screen densities.
                    source.setSpan(AbsoluteSizeSpan(PhotoSyncApp.getFloatDimen(R.dimen.TBPromoBuyButtonPriceFontSize).toInt(), true), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        // The same Spannable that was passed in is returned, now with the added spans.
        return source
    }

    /**
     * Called in place of recreation only for configuration changes the activity declares it
     * handles. The orientation is read, but no layout work is done here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val newOrientation = newConfig.orientation
    }

    /**
     * Opens the shared alert dialog with the given message and a single button labeled with the
     * cancel text. Any result is dropped by the empty launcher callback.
     */
    fun showErorWithMessage(msg: String) {
        val extras = Bundle()
        extras.putString("ttitle", resourceTranslation(R.string.error))
        extras.putString("tmessage", msg)
        extras.putString("tpositive", resourceTranslation(R.string.cancel))
        extras.putInt("dialogtype", 2)
        startAlertDialogFor(this.emptyResultContract, extras)
    }

    /**
     * Like showErorWithMessage, but with the fixed no-connection message. It is used both when
     * starting offline and for query errors that happen offline.
     */
    fun showConnectionError() {
        val extras = Bundle()
        extras.putString("ttitle", resourceTranslation(R.string.error))
        extras.putString("tmessage", resourceTranslation(R.string.no_internet_connection_message))
        extras.putString("tpositive", resourceTranslation(R.string.cancel))
        extras.putInt("dialogtype", 2)
        startAlertDialogFor(this.emptyResultContract, extras)
    }

    /**
     * Runs after onCreate and after every return to the foreground. The system clears the
     * hide-navigation flag on user interaction, so reapplying it here hides the bars again.
     */
    override fun onResume() {
        super.onResume()
        if (!PhotoSyncApp.isTablet()) {
            hideSystemUI()
        }
    }

    // This snippet hides the system bars.
    private fun hideSystemUI() {
        // Assigning the flags replaces the whole visibility value, so the light status and
        // navigation bar flags set in onCreate are cleared from this point on.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN) // hide status bar
        // Hides the framework action bar only when one exists. With no action bar, this does
        // nothing.
        actionBar?.apply {
            hide()
        }
    }

    // This snippet shows the system bars. It does this by removing all the flags
    // except for the ones that make the content appear under the system bars.
    private fun showSystemUI() {
        // Only layout flags are set, with no hide flags, so the bars become visible while the
        // content keeps its full-screen layout and does not jump.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

    }


}
