/*
 * Builds the pages of a horizontally paged plan picker from the user's purchase state. It shows
 * either one page (a thank-you page for Premium owners, or the Premium upgrade page) or three
 * pages (feature comparison, Plus, Premium). Entitlement checks read the billing helper, except
 * when hasDebugParams is true; then the constructor flags decide instead. Binding a page sets its
 * width and asks the billing helper for store offerings; the callback picks SKU objects by id,
 * launches view updates on the main-thread scope and wires buy buttons to a direct purchase or to
 * the terms screen. parentRecyclerView, kept from attachment, serves page scrolling and link
 * opening, while compareFeaturesIsPlusSelected carries the comparison page's plan choice to its
 * pricing button.
 */
package com.elsavo.photosync.adapters

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.activities.TermsAndConditionsActivity
import com.elsavo.photosync.inapp.InAppOfferingsQueryListener
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.CompareFeaturesViewHolder
import com.elsavo.photosync.inapp.views.PlusPlanViewHolder
import com.elsavo.photosync.inapp.views.PremiumPlanViewHolder
import com.elsavo.photosync.inapp.views.ThankYouPremiumSubscriptionViewHolder
import com.elsavo.photosync.inapp.views.ThankYouPremiumUserViewHolder
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.views.RecyclerViewPageIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Takes the hosting activity, the overlap in pixels trimmed from each side of every page, and the
 * page indicator it fills in init. upgradeToPremium is only forwarded to PageIndicatorUpdater. The
 * six purchase flags, isBundle through isNoAds, are read only by the entitlement helpers and only
 * when hasDebugParams is true; otherwise the billing helper answers. The adapter also implements
 * the comparison page's plan-change callback so it can remember which plan the user picked there.
 */
class FeatureLevelAdapter(ctx: FragmentActivity, overlap: Int, pageindicator: RecyclerViewPageIndicator,
                          private val upgradeToPremium: Boolean, private val hasDebugParams: Boolean, private val isBundle: Boolean,
                          private val isNAS: Boolean, private val isCloud: Boolean,
                          private val isAutotransfer: Boolean, private val isPro: Boolean, private val isNoAds: Boolean
                          ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), CompareFeaturesViewHolder.CompareFeaturesPlanChangeListener {

    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    /**
     * Every coroutine launched in this class uses this scope, so the bind helpers and the
     * indicator updater run on the main thread, where views may be changed.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Subtracted twice from each page width in onBindViewHolder, once per side; e.g. a 1080 px
     * screen with an overlap of 60 gives 960 px pages.
     */
    private var overlapInPixels: Int
    /**
     * Also cast to FeatureLevelActivity in the query error callbacks and in openSupportMail, so
     * those paths expect the adapter to be hosted by that activity; any other FragmentActivity
     * would throw a ClassCastException there.
     */
    internal var context: FragmentActivity
    internal var pageIndicator: RecyclerViewPageIndicator
    /**
     * Null until onAttachedToRecyclerView runs; the pricing button and the learn-more links reach
     * it through ?., so taps before attachment do nothing.
     */
    internal var parentRecyclerView: RecyclerView? = null
    /**
     * Starts true, so the comparison page's pricing button scrolls to the Plus page until
     * onPlanSelectionChanged reports another choice.
     */
    private var compareFeaturesIsPlusSelected: Boolean = true

    /**
     * View type ids returned by getItemViewType and matched by onCreateViewHolder and
     * onBindViewHolder; in the three-page layout positions 0, 1 and 2 map to types 0, 1 and 2.
     */
    companion object {
        val VIEW_TYPE_COMPARE_FEATURES = 0
        val VIEW_TYPE_PLUS_PLAN = 1
        val VIEW_TYPE_PREMIUM_PLAN = 2
        val VIEW_TYPE_THANK_YOU_PREMIUM_USER = 3
        val VIEW_TYPE_THANK_YOU_PREMIUM_SUBSCRIBER = 4
    }

    /**
     * Decides between the one-page and three-page layout for init, getItemCount and
     * getItemViewType. Under debug parameters any one of the six flags counts as a purchase; e.g.
     * only isNoAds true still yields a single page.
     */
    private fun hasPurchase() : Boolean {
        return if (hasDebugParams) {
            isNoAds || isPro || isBundle || isNAS || isCloud || isAutotransfer
        } else {
            PhotoSyncPrefs.billingHelper().hasPurchase()
        }
    }
    /**
     * Always false under debug parameters, as are hasPremiumCross and hasSubscription, so a debug
     * run with any purchase flag reaches the Premium plan page rather than a thank-you page.
     */
    private fun hasPremium() : Boolean {
        return if (hasDebugParams) {
            false
        } else {
            PhotoSyncPrefs.billingHelper().hasPremium
        }
    }
    private fun hasPremiumCross() : Boolean {
        return if (hasDebugParams) {
            false
        } else {
            PhotoSyncPrefs.billingHelper().hasPremiumCross
        }
    }
    /**
     * Always true under debug parameters, so the Pro branch of the Premium page then shows and
     * sells the upgrader SKUs and keeps the discount badges visible.
     */
    private fun isPlusToPremiumPromoActive() : Boolean {
        return if (hasDebugParams) {
            true
        } else {
            PhotoSyncPrefs.billingHelper().isPlusToPremiumPromoActive
        }
    }
    private fun hasSubscription() : Boolean {
        return if (hasDebugParams) {
            false
        } else {
            PhotoSyncPrefs.billingHelper().hasSubscription
        }
    }
    /**
     * True when the user holds any of the autotransfer, photo-service, NAS or bundle entitlements.
     * Kotlin's infix or is not short-circuiting, so all four getters are called. In debug mode
     * hasAutotransferSupport already includes isBundle, so isBundle alone makes the user legacy.
     * Legacy users get upgrader SKUs on the comparison page and the legacy branch of the Premium
     * page.
     */
    private fun isLegacy() : Boolean {
        return if (hasDebugParams) {
            hasAutotransferSupport() or hasPhotoServiceSupport() or hasNASSupport() or hasBundleSupport()
        } else {
            PhotoSyncPrefs.billingHelper().hasAutotransferSupport or
                    PhotoSyncPrefs.billingHelper().hasPhotoServiceSupport or
                    PhotoSyncPrefs.billingHelper().hasNASSupport or
                    PhotoSyncPrefs.billingHelper().hasBundleSupport
        }
    }
    /**
     * Selects the middle branch of the Premium page, which is reached only when isLegacy is false;
     * inside the legacy branch it only swaps the description text.
     */
    private fun hasPro() : Boolean {
        return if (hasDebugParams) {
            isPro
        } else {
            PhotoSyncPrefs.billingHelper().hasPro
        }
    }
    /**
     * Read by isLegacy and by the Premium page's rule for hiding feature rows; in debug mode it
     * follows isCloud.
     */
    private fun hasPhotoServiceSupport() : Boolean {
        return if (hasDebugParams)
            isCloud
        else
            PhotoSyncPrefs.billingHelper().hasPhotoServiceSupport
    }
    /**
     * When true, the legacy Premium page hides its flashair feature row.
     */
    private fun hasNASSupport() : Boolean {
        return if (hasDebugParams)
            isNAS
        else
            PhotoSyncPrefs.billingHelper().hasNASSupport
    }
    /**
     * Bundle ownership hides both the autotransfer and flashair rows on the legacy Premium page
     * and switches it to the legacy description.
     */
    private fun hasBundleSupport() : Boolean {
        return if (hasDebugParams) isBundle else
            PhotoSyncPrefs.billingHelper().hasBundleSupport
    }
    private fun hasNoAdsPurchase() : Boolean {
        return if (hasDebugParams) isNoAds else PhotoSyncPrefs.billingHelper().hasAdFree
    }
    /**
     * Bundle ownership counts as autotransfer support in both modes, so a bundle owner also has
     * the autotransfer row hidden by the separate autotransfer check on the Premium page.
     */
    private fun hasAutotransferSupport() : Boolean {
        return if (hasDebugParams) isAutotransfer || isBundle else
            PhotoSyncPrefs.billingHelper().hasBundleSupport || PhotoSyncPrefs.billingHelper().hasAutotransferSupport
    }

    /**
     * Adds one indicator page per adapter item, so the counts here must match getItemCount: one
     * page when hasPurchase is true, otherwise three.
     */
    init {
        this.context = ctx
        this.overlapInPixels = overlap
        this.pageIndicator = pageindicator
        if(hasPurchase()) {
            pageIndicator.addPage(false)
            // With a single page there is nothing to page through, so the indicator is hidden.
            pageIndicator.visibility = View.GONE
        }
        else {
            pageIndicator.addPage(false)
            pageIndicator.addPage(false)
            pageIndicator.addPage(false)
            // Launched on the main thread; PageIndicatorUpdater receives the upgradeToPremium flag
            // and this adapter.
            uiScope.launch{
                PageIndicatorUpdater(upgradeToPremium, this@FeatureLevelAdapter).update()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_COMPARE_FEATURES) {
            var view: View
            // Chooses by the longer screen side in dp, so rotation does not change the choice: a
            // 640x360 dp phone gets the small comparison layout (640 < 720), a 1280x800 dp tablet
            // the regular one.
            if (PhotoSyncApp.INSTANCE.screenHeightDP().coerceAtLeast(PhotoSyncApp.INSTANCE.screenWidthDP()) < 720) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.feature_level_compare_features_small, parent, false)
                CompareFeaturesViewHolder(view)
            } else {
                view = LayoutInflater.from(parent.context).inflate(R.layout.feature_level_compare_features, parent, false)
                CompareFeaturesViewHolder(view)
            }
        } else if (viewType == VIEW_TYPE_PLUS_PLAN) {
            // The Plus plan page has a single layout for all screen sizes.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.feature_level_pro_plan, parent, false)
            PlusPlanViewHolder(view)
        } else if (viewType == VIEW_TYPE_PREMIUM_PLAN) {
            if (isLegacy()) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.feature_level_premium_plan, parent, false)
                PremiumPlanViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.feature_level_premium_plan, parent, false)
                PremiumPlanViewHolder(view)
            }
        } else if (viewType == VIEW_TYPE_THANK_YOU_PREMIUM_USER) {
            // Thank-you page for users whose getItemViewType result marks them as Premium owners
            // without a cross subscription.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.thank_you_premium_user, parent, false)
            ThankYouPremiumUserViewHolder(view)
        } else if (viewType == VIEW_TYPE_THANK_YOU_PREMIUM_SUBSCRIBER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.thank_you_premium_subscriber, parent, false)
            ThankYouPremiumSubscriptionViewHolder(view)
        } else {
            var view: View
            if (PhotoSyncApp.INSTANCE.screenHeightDP().coerceAtLeast(PhotoSyncApp.INSTANCE.screenWidthDP()) < 720) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.feature_level_compare_features_small, parent, false)
                CompareFeaturesViewHolder(view)
            } else {
                view = LayoutInflater.from(parent.context).inflate(R.layout.feature_level_compare_features, parent, false)
                CompareFeaturesViewHolder(view)
            }
        }
    }

    /**
     * Must stay in step with the indicator pages added in init and with the positions handled by
     * getItemViewType.
     */
    override fun getItemCount(): Int {
        return if(hasPurchase()) 1 else 3
    }

    /**
     * Keeps the RecyclerView so click handlers can scroll it and use its context.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        parentRecyclerView = recyclerView
    }

    override fun getItemViewType(position: Int): Int {
        return if(hasPurchase()) {
            // && binds tighter than ||, so this reads hasPremium or (hasPremiumCross and no
            // subscription). Example: premium false, cross true, subscription true fails here and
            // lands on the subscriber page below.
            if (hasPremium() || hasPremiumCross() && !hasSubscription()) {
                VIEW_TYPE_THANK_YOU_PREMIUM_USER
            } else if (hasPremiumCross() && hasSubscription()) {
                VIEW_TYPE_THANK_YOU_PREMIUM_SUBSCRIBER
            } else {
                // A purchase without Premium, such as Plus or a legacy entitlement, shows only the
                // Premium plan page; with a single item only position 0 occurs.
                if (position == 0)
                    VIEW_TYPE_PREMIUM_PLAN
                else
                    VIEW_TYPE_PREMIUM_PLAN
            }
        } else {
            // Without a purchase the pages run comparison, Plus, Premium; the pricing button
            // scrolls by these positions.
            when (position) {
                0 -> VIEW_TYPE_COMPARE_FEATURES
                1 -> VIEW_TYPE_PLUS_PLAN
                2 -> VIEW_TYPE_PREMIUM_PLAN
                else -> VIEW_TYPE_COMPARE_FEATURES
            }
        }
    }

    /**
     * Linear scan that returns the first object whose sku equals identifier, or null when none
     * matches; with duplicate ids the earliest wins. Callers treat null as an unavailable offering
     * and skip the matching view update or purchase action.
     */
    private fun skuObjectForId(identifier: String, list: List<SkuObject>): SkuObject? {
        for (s in list) {
            if (s.sku == identifier) {
                return s
            }
        }
        return null
    }

    /**
     * Called by CompareFeaturesViewHolder through the listener set in onBindViewHolder; only the
     * pricing button reads the stored value.
     */
    override fun onPlanSelectionChanged(plusSelected: Boolean) {
        this.compareFeaturesIsPlusSelected = plusSelected
    }

    /**
     * Bolds the first occurrence of the highlight phrase inside the optional-tier description; the
     * legacy Premium page shows the result.
     */
    fun optionalTierSpannable() : Spannable {
        val text = PhotoSyncApp.INSTANCE.getString(R.string.feature_description_optional_tier)
        // Group 1 lazily takes the text before the phrase, group 2 is the phrase itself and group
        // 3 the rest. The phrase is inserted into the pattern unescaped, so any regex characters
        // in its translation act as pattern syntax.
        val pattern = "(.*?)(${PhotoSyncApp.INSTANCE.getString(R.string.feature_optional_tier_text)})(.*$)"
        val regex = Regex(pattern, RegexOption.IGNORE_CASE)
        val matchResult = regex.find(text)
        val spannable = SpannableString(text)
        matchResult?.let { result ->
            if (result.groups.size >= 3) {
                val group2 = result.groups[2]
                group2?.let {
                    // Group ranges are inclusive, hence the +1 for setSpan's exclusive end.
                    // Example: text "Add an optional tier" with the phrase "optional tier" gives
                    // range 7..19 and a span from 7 to 20.
                    val startIndex = it.range.first
                    val endIndex = it.range.last + 1
                    spannable.setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return spannable
    }

    /**
     * Formats a lifetime price with the per-time-unit label and the lifetime caption. Equal prices
     * give plain text; otherwise both prices are joined with a space and the first one is struck
     * through.
     */
    fun spannableLifetimePrice(defaultObject: SkuObject, currentObject: SkuObject?) : Spannable {
        val lifetimeCaps = PhotoSyncApp.INSTANCE.resources.getString(R.string.feature_lifetime_caps)
        // Compares the price strings exactly, so the same amount written differently counts as a
        // different price.
        return if(defaultObject.price == currentObject?.price) {
            val lifetimePriceLabel = PhotoSyncApp.INSTANCE.resources.getString(R.string.feature_price_per_timeunit)
            val lifetimePriceFinal = String.format(lifetimePriceLabel, defaultObject.price, lifetimeCaps)
            SpannableString(lifetimePriceFinal)
        } else {
            val lifetimePriceLabel = PhotoSyncApp.INSTANCE.resources.getString(R.string.feature_price_per_timeunit)
            val lifetimePriceFinal = String.format(lifetimePriceLabel,defaultObject.price+" "+currentObject?.price, lifetimeCaps)
            val spannableLifetimePrice = SpannableString(lifetimePriceFinal)
            // Example: prices "9.99" and "4.99" pass "9.99 4.99" as the price argument, and the
            // span covers indices 0 to 4, the length of "9.99". It starts at 0, so it lands on the
            // old price only when the label's format begins with that argument.
            spannableLifetimePrice.setSpan(StrikethroughSpan(), 0, defaultObject.price.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableLifetimePrice
        }
    }

    /**
     * Dispatches on getItemViewType, recomputed from purchase state for each branch test. Each
     * page branch sizes the holder's root layout, then binds data that arrives through an
     * asynchronous offerings query; click listeners are set again on every bind, replacing those
     * left on a recycled holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == VIEW_TYPE_COMPARE_FEATURES) {
            // Tablets use a fixed floating-window width from dimens; phones use the activity's
            // current screen width in pixels.
            val screenWidth = if (PhotoSyncApp.INSTANCE.isTablet()) {
                PhotoSyncApp.INSTANCE.resources.getDimension(R.dimen.tablet_gui_floating_window_width)
            } else {
                PhotoSyncApp.INSTANCE.currentScreenWidthInPx(context)
            }

            val compareFeaturesHolder = holder as CompareFeaturesViewHolder

            // one-shot relayout after the first layout pass
            compareFeaturesHolder.linearLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first keeps it one-shot: requestLayout causes another
                    // layout pass, which would call this listener again on every pass if it stayed
                    // registered.
                    holder.linearLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    holder.linearLayout.requestLayout()
                }
            })
            // The width is set before the layout pass that the listener waits for; e.g. 1080 px
            // with an overlap of 48 gives 984 px.
            compareFeaturesHolder.linearLayout.layoutParams.width = screenWidth.toInt() - overlapInPixels * 2
            // From here the holder's plan toggle updates compareFeaturesIsPlusSelected through
            // onPlanSelectionChanged.
            compareFeaturesHolder.listener = this

            // Legacy users get prices from the upgrader SKU ids and the upgrader updaters; other
            // users take the regular ids in the else branch.
            if(isLegacy()) {
                PhotoSyncPrefs.billingHelper().queryInAppPurchases(object : InAppOfferingsQueryListener {
                    // A failed query shows the purchase error when the device is online and the
                    // no-connection message when it is not.
                    override fun onQueryError(error: Error) {
                        val connectedToInternet = PhotoSyncApp.INSTANCE.isConnectedToInternet()
                        if (connectedToInternet) {
                            (context as FeatureLevelActivity).showPurchaseQueryError()
                        } else {
                            (context as FeatureLevelActivity).showNoConnectionError()
                        }
                    }
                    override fun onQueryResult(list: List<SkuObject>) {
                        // An empty offerings list is reported as a purchase query error, and
                        // nothing is bound.
                        if (list.size == 0) {
                            (context as FeatureLevelActivity).showPurchaseQueryError()
                            return
                        }
                        // Each lookup is null when that offering is missing from the list.
                        val sku_pro = skuObjectForId("com.elsavo.photosync.pro", list)
                        val sku_premium = skuObjectForId("com.elsavo.photosync.premiumupgraders", list)
                        val sku_cross = skuObjectForId("com.elsavo.photosync.premiumcrossupgraders", list)
                        val sku_cross_monthly = skuObjectForId("com.elsavo.photosync.premium.cross.monthly.upgraders", list)
                        val sku_cross_yearly = skuObjectForId("com.elsavo.photosync.premium.cross.yearly.upgraders", list)

                        // Each updater is launched only when its SKU was found, so a missing
                        // offering leaves that part of the page as inflated.
                        if (sku_pro != null) {
                            uiScope.launch{
                                BindUpgraderLifetimeUpdater(holder, this@FeatureLevelAdapter, sku_pro).update()
                            }
                        }

                        // The monthly upgrader cross SKU goes to BindUpgraderPremiumUpdater
                        // together with the holder and this adapter.
                        if (sku_cross_monthly != null) {
                            uiScope.launch{
                                BindUpgraderPremiumUpdater(holder, this@FeatureLevelAdapter, sku_cross_monthly).update()
                            }
                        }
                    }
                })
                // Scrolls to the Plus page at position 1 or the Premium page at 2, matching the
                // three-page order of getItemViewType; the flag is read at tap time, so it follows
                // the latest plan toggle.
                compareFeaturesHolder.show_pricing_options.setOnClickListener {
                    if(compareFeaturesIsPlusSelected)
                        parentRecyclerView?.smoothScrollToPosition(1)
                    else
                        parentRecyclerView?.smoothScrollToPosition(2)
                }
            }
            else {
                // Same flow as the legacy branch, but with the regular SKU ids and the
                // non-upgrader updaters.
                PhotoSyncPrefs.billingHelper().queryInAppPurchases(object : InAppOfferingsQueryListener {
                    override fun onQueryError(error: Error) {
                        val connectedToInternet = PhotoSyncApp.INSTANCE.isConnectedToInternet()
                        if (connectedToInternet) {
                            (context as FeatureLevelActivity).showPurchaseQueryError()
                        } else {
                            (context as FeatureLevelActivity).showNoConnectionError()
                        }
                    }
                    override fun onQueryResult(list: List<SkuObject>) {
                        if (list.size == 0) {
                            (context as FeatureLevelActivity).showPurchaseQueryError()
                            return
                        }
                        val sku_pro = skuObjectForId("com.elsavo.photosync.pro", list)
                        val sku_premium = skuObjectForId("com.elsavo.photosync.premium", list)
                        val sku_cross = skuObjectForId("com.elsavo.photosync.premiumcross", list)
                        val sku_cross_monthly = skuObjectForId("com.elsavo.photosync.premium.cross.monthly", list)
                        val sku_cross_yearly = skuObjectForId("com.elsavo.photosync.premium.cross.yearly", list)

                        // Lifetime pricing comes from the pro SKU and the Premium section from the
                        // monthly cross SKU.
                        if(sku_pro != null) {
                            uiScope.launch{
                                BindLifetimeUpdater(holder, this@FeatureLevelAdapter, sku_pro).update()
                            }
                        }

                        if (sku_cross_monthly != null) {
                            uiScope.launch{
                                BindPremiumUpdater(holder, this@FeatureLevelAdapter, sku_cross_monthly).update()
                            }
                        }
                    }
                })
                compareFeaturesHolder.show_pricing_options.setOnClickListener {
                    if(compareFeaturesIsPlusSelected)
                        parentRecyclerView?.smoothScrollToPosition(1)
                    else
                        parentRecyclerView?.smoothScrollToPosition(2)
                }
            }
        } else if (getItemViewType(position) == VIEW_TYPE_PLUS_PLAN) {
            // The Plus page uses the same width rule as the comparison page, without the layout
            // listener.
            val screenWidth = if (PhotoSyncApp.INSTANCE.isTablet()) {
                PhotoSyncApp.INSTANCE.resources.getDimension(R.dimen.tablet_gui_floating_window_width)
            } else {
                PhotoSyncApp.INSTANCE.currentScreenWidthInPx(context)
            }

            val plusPlanHolder = holder as PlusPlanViewHolder
            plusPlanHolder.linearLayout.layoutParams.width = screenWidth.toInt() - overlapInPixels*2

            // Header text comes from the resourceTranslation extension on the string id.
            plusPlanHolder.cell_header_comparison.text = R.string.comparison.resourceTranslation()

            // Errors and empty lists are handled exactly as on the comparison page.
            PhotoSyncPrefs.billingHelper().queryInAppPurchases(object : InAppOfferingsQueryListener {
                override fun onQueryError(error: Error) {
                    val connectedToInternet = PhotoSyncApp.INSTANCE.isConnectedToInternet()
                    if (connectedToInternet) {
                        (context as FeatureLevelActivity).showPurchaseQueryError()
                    } else {
                        (context as FeatureLevelActivity).showNoConnectionError()
                    }
                }
                override fun onQueryResult(list: List<SkuObject>) {
                    if (list.size == 0) {
                        (context as FeatureLevelActivity).showPurchaseQueryError()
                        return
                    }
                    // The Plus page uses only the regular ids.
                    val sku_pro = skuObjectForId("com.elsavo.photosync.pro", list)
                    val sku_premium = skuObjectForId("com.elsavo.photosync.premium", list)
                    val sku_cross = skuObjectForId("com.elsavo.photosync.premiumcross", list)
                    val sku_cross_monthly = skuObjectForId("com.elsavo.photosync.premium.cross.monthly", list)
                    val sku_cross_yearly = skuObjectForId("com.elsavo.photosync.premium.cross.yearly", list)

                    if(sku_pro != null) {
                        uiScope.launch{
                            // The pro SKU is passed twice, filling both SKU parameters of
                            // bindPlusLifetimeViews.
                            bindPlusLifetimeViews(holder, this@FeatureLevelAdapter, sku_pro, sku_pro)
                        }
                    }

                    // The monthly cross SKU feeds the Premium descriptions shown on the Plus page.
                    if(sku_cross_monthly != null) {
                        uiScope.launch{
                            bindPlusPremiumDescriptions(holder, this@FeatureLevelAdapter, sku_cross_monthly)
                        }
                    }
                }
            })
        } else if (getItemViewType(position) == VIEW_TYPE_PREMIUM_PLAN) {
            // Premium page: the same width rule, then one query whose result takes one of three
            // bindings: legacy, Pro owner, or everyone else.
            val screenWidth = if (PhotoSyncApp.INSTANCE.isTablet()) {
                PhotoSyncApp.INSTANCE.resources.getDimension(R.dimen.tablet_gui_floating_window_width)
            } else {
                PhotoSyncApp.INSTANCE.currentScreenWidthInPx(context)
            }

            val premiumPlanHolder = holder as PremiumPlanViewHolder
            premiumPlanHolder.linearLayout.layoutParams.width = screenWidth.toInt() - overlapInPixels*2

            PhotoSyncPrefs.billingHelper().queryInAppPurchases(object : InAppOfferingsQueryListener {
                override fun onQueryError(error: Error) {
                    val connectedToInternet = PhotoSyncApp.INSTANCE.isConnectedToInternet()
                    if (connectedToInternet) {
                        (context as FeatureLevelActivity).showPurchaseQueryError()
                    } else {
                        (context as FeatureLevelActivity).showNoConnectionError()
                    }
                }
                override fun onQueryResult(list: List<SkuObject>) {
                    if (list.size == 0) {
                        (context as FeatureLevelActivity).showPurchaseQueryError()
                        return
                    }
                    // Legacy is checked first, so a legacy user who also has Pro takes this
                    // branch, where Pro only changes the description text.
                    if(isLegacy()) {
                        // Both headings, one for each buy section, read the upgraders title.
                        holder.heading_premium_plan.text = context.resources.getString(R.string.feature_level_premium_plan_upgraders)
                        holder.heading_premium_plan_2.text = context.resources.getString(R.string.feature_level_premium_plan_upgraders)
                        // The optional-tier paragraphs get the description with the highlight
                        // phrase in bold.
                        holder.v_feature_description_optional_tier_para_1_second.text = optionalTierSpannable()
                        holder.v_feature_description_optional_tier_para_1_first.text = optionalTierSpannable()
                        holder.v_feature_description_optional_tier_para_1_second.text = optionalTierSpannable()

                        // Rows for features the user already holds are hidden: NAS support hides
                        // flashair and autotransfer support hides autotransfer.
                        if (hasNASSupport())
                            holder.feature_description_flashair.visibility = View.GONE
                        if (hasAutotransferSupport())
                            holder.feature_description_autotransfer.visibility = View.GONE
                        // A bundle, or all three separate entitlements together, hides both rows
                        // and switches to the legacy description. Example: NAS and autotransfer
                        // without photo service hide both rows through the checks above but keep
                        // the default description.
                        if (hasBundleSupport() || (hasAutotransferSupport() && hasNASSupport() && hasPhotoServiceSupport())) {
                            holder.feature_description_autotransfer.visibility = View.GONE
                            holder.feature_description_flashair.visibility = View.GONE
                            holder.heading_premium_plan_description.text = context.resources.getString(R.string.feature_level_plan_premium_what_you_get_description_legacy)
                        }
                        if(hasPro()) {
                            holder.heading_premium_plan_description.text = context.resources.getString(R.string.feature_level_plan_premium_what_you_get_description_legacy)
                        }

                        // Both the regular and upgrader lifetime SKUs go to
                        // bindPremiumLifetimePrices; the launch needs only the regular one, so the
                        // upgrader argument may be null.
                        val sku_premium = skuObjectForId("com.elsavo.photosync.premium", list)
                        val sku_premiumupgraders = skuObjectForId("com.elsavo.photosync.premiumupgraders", list)

                        if (sku_premium != null) {
                            uiScope.launch{
                                bindPremiumLifetimePrices(holder, this@FeatureLevelAdapter, sku_premium, sku_premiumupgraders)
                            }
                        }

                        // The cross lifetime pair follows the same rule: bound when the regular
                        // cross SKU exists, with the upgrader SKU possibly null.
                        val sku_cross = skuObjectForId("com.elsavo.photosync.premiumcross", list)
                        val sku_cross_upgraders = skuObjectForId("com.elsavo.photosync.premiumcrossupgraders", list)

                        if (sku_cross != null) {
                            uiScope.launch{
                                bindCrossLifetimeSpannables(holder, this@FeatureLevelAdapter, sku_cross, sku_cross_upgraders)
                            }
                        }

                        // Subscription prices in this branch use only the upgrader monthly and
                        // yearly SKUs.
                        val sku_cross_monthly_upgraders = skuObjectForId("com.elsavo.photosync.premium.cross.monthly.upgraders", list)
                        if (sku_cross_monthly_upgraders != null) {
                            uiScope.launch{
                                bindMonthlyPricePerTimeUnit(holder, sku_cross_monthly_upgraders)
                            }
                        }
                        // The yearly upgrader SKU drives both bindPremiumYearlyPrices and the
                        // yearly radio actions below.
                        val sku_cross_yearly_upgraders = skuObjectForId("com.elsavo.photosync.premium.cross.yearly.upgraders", list)
                        if (sku_cross_yearly_upgraders != null) {
                            uiScope.launch{
                                bindPremiumYearlyPrices(holder, sku_cross_yearly_upgraders)
                            }
                        }

                        // Reads the radio buttons at tap time. Lifetime options start a purchase
                        // through the billing helper with the upgrader SKU; monthly and yearly
                        // options instead open TermsAndConditionsActivity with the SKU id under
                        // the "sku" extra. Each checked radio whose SKU was found triggers its
                        // action.
                        holder.buy_button_first.setOnClickListener {
                            if (sku_premiumupgraders != null) {
                                if (holder.radio_premium_android_lifetime.isChecked()) {
                                    PhotoSyncPrefs.billingHelper().makePurchase(sku_premiumupgraders, context)
                                }
                            }

                            if (sku_cross_upgraders != null) {
                                if (holder.radio_premium_cross_lifetime.isChecked()) {
                                    PhotoSyncPrefs.billingHelper().makePurchase(sku_cross_upgraders, context)
                                }
                            }

                            if (sku_cross_monthly_upgraders != null) {
                                if (holder.radio_premium_monthly.isChecked()) {
                                    val intent = Intent(context, TermsAndConditionsActivity::class.java)
                                    intent.putExtra("sku", sku_cross_monthly_upgraders.sku)
                                    context.startActivity(intent)
                                }
                            }

                            if (sku_cross_yearly_upgraders != null) {
                                if (holder.radio_premium_yearly.isChecked()) {
                                    val intent = Intent(context, TermsAndConditionsActivity::class.java)
                                    intent.putExtra("sku", sku_cross_yearly_upgraders.sku)
                                    context.startActivity(intent)
                                }
                            }
                        }

                        // Same rules as the first button, reading the second set of radio buttons.
                        holder.buy_button_second.setOnClickListener {
                            if (sku_premiumupgraders != null) {
                                if (holder.radio_premium_android_lifetime_2.isChecked()) {
                                    PhotoSyncPrefs.billingHelper().makePurchase(sku_premiumupgraders, context)
                                }
                            }
                            if (sku_cross_upgraders != null) {
                                if (holder.radio_premium_cross_lifetime_2.isChecked()) {
                                    PhotoSyncPrefs.billingHelper().makePurchase(sku_cross_upgraders, context)
                                }
                            }

                            if (sku_cross_monthly_upgraders != null) {
                                if (holder.radio_premium_monthly_2.isChecked()) {
                                    val intent = Intent(context, TermsAndConditionsActivity::class.java)
                                    intent.putExtra("sku", sku_cross_monthly_upgraders.sku)
                                    context.startActivity(intent)
                                }
                            }

                            if (sku_cross_yearly_upgraders != null) {
                                if (holder.radio_premium_yearly_2.isChecked()) {
                                    val intent = Intent(context, TermsAndConditionsActivity::class.java)
                                    intent.putExtra("sku", sku_cross_yearly_upgraders.sku)
                                    context.startActivity(intent)
                                }
                            }
                        }

                        // Ends the callback, so legacy users skip the Pro and regular bindings
                        // below.
                        return
                    }
                    // Pro owners who are not legacy get the upgraders title with the optional-tier
                    // rows hidden, and the promo flag decides between regular and upgrader SKUs.
                    if(hasPro()) {
                        skuObjectForId("com.elsavo.photosync.pro", list)

                        holder.heading_premium_plan.text = context.resources.getString(R.string.feature_level_premium_plan_upgraders)
                        holder.heading_premium_plan_2.text = context.resources.getString(R.string.feature_level_premium_plan_upgraders)
                        holder.v_feature_description_optional_tier_first.visibility = View.GONE
                        holder.v_feature_description_optional_tier_second.visibility = View.GONE

                        // Read once per query result; the price texts, badge visibility and both
                        // buy buttons all use this captured value, so the prices shown and the
                        // SKUs sold come from the same choice.
                        val isPromoActive = if(isPlusToPremiumPromoActive()) true else false

                        // Regular ids first, then their upgrader counterparts; the promo flag
                        // later picks one of each pair.
                        val sku_premium = skuObjectForId("com.elsavo.photosync.premium", list)
                        val sku_cross = skuObjectForId("com.elsavo.photosync.premiumcross", list)
                        val sku_cross_monthly = skuObjectForId("com.elsavo.photosync.premium.cross.monthly", list)
                        val sku_cross_yearly = skuObjectForId("com.elsavo.photosync.premium.cross.yearly", list)

                        val sku_premium_upgraders = skuObjectForId("com.elsavo.photosync.premiumupgraders", list)
                        val sku_cross_upgraders = skuObjectForId("com.elsavo.photosync.premiumcrossupgraders", list)
                        val sku_cross_monthly_upgraders = skuObjectForId("com.elsavo.photosync.premium.cross.monthly.upgraders", list)
                        val sku_cross_yearly_upgraders = skuObjectForId("com.elsavo.photosync.premium.cross.yearly.upgraders", list)

                        // The lifetime text helpers receive the promo flag with both the upgrader
                        // and the regular SKU, the regular one passed twice.
                        if (sku_premium != null) {
                            uiScope.launch{
                                premiumLifetimeTexts(holder, this@FeatureLevelAdapter, sku_premium, isPromoActive, sku_premium_upgraders, sku_premium)
                            }
                        }

                        if (sku_cross != null) {
                            uiScope.launch{
                                premiumCrossLifetimeTexts(holder, this@FeatureLevelAdapter, sku_cross, isPromoActive, sku_cross_upgraders, sku_cross)
                            }
                        }

                        // With the promo, the monthly price and purchase use the upgrader SKU,
                        // otherwise the regular one; e.g. an active promo with no upgrader monthly
                        // SKU in the list leaves the monthly price unbound.
                        val final_sku_cross_monthly = if(isPromoActive) sku_cross_monthly_upgraders else sku_cross_monthly
                        if (final_sku_cross_monthly != null) {
                            uiScope.launch{
                                premiumMonthlyTexts(holder, final_sku_cross_monthly)
                            }
                        }

                        // The yearly SKU is chosen by the same promo rule as the monthly one.
                        val final_sku_cross_yearly = if(isPromoActive) sku_cross_yearly_upgraders else sku_cross_yearly
                        if (final_sku_cross_yearly != null) {
                            uiScope.launch{
                                premiumYearlyTexts(holder, final_sku_cross_yearly)
                            }
                        }

                        // Without the promo all six discount badges are hidden; ?. skips any badge
                        // absent from the inflated layout.
                        if(!isPromoActive) {
                            holder.discount_premium_yearly?.visibility = View.GONE
                            holder.discount_premium_yearly_2?.visibility = View.GONE
                            holder.discount_premium_cross_lifetime?.visibility = View.GONE
                            holder.discount_premium_cross_lifetime_2?.visibility = View.GONE
                            holder.discount_premium_android_lifetime?.visibility = View.GONE
                            holder.discount_premium_android_lifetime_2?.visibility = View.GONE
                        }

                        // Uses the same promo choice of SKUs as the prices above: lifetime radios
                        // buy directly, while monthly and yearly radios open the terms screen with
                        // the chosen SKU id.
                        holder.buy_button_first.setOnClickListener {
                            val skuPremiumToBuy = if(isPromoActive) sku_premium_upgraders else sku_premium
                            if (skuPremiumToBuy != null) {
                                if (holder.radio_premium_android_lifetime.isChecked()) {
                                    PhotoSyncPrefs.billingHelper().makePurchase(skuPremiumToBuy, context)
                                }
                            }

                            val skuCrossToBuy = if(isPromoActive) sku_cross_upgraders else sku_cross
                            if (skuCrossToBuy != null) {
                                if (holder.radio_premium_cross_lifetime.isChecked()) {
                                    PhotoSyncPrefs.billingHelper().makePurchase(skuCrossToBuy, context)
                                }
                            }

                            val skuMonthlyToTransfer = if(isPromoActive) sku_cross_monthly_upgraders else sku_cross_monthly
                            if (skuMonthlyToTransfer != null) {
                                if (holder.radio_premium_monthly.isChecked()) {
                                    val intent = Intent(context, TermsAndConditionsActivity::class.java)
                                    intent.putExtra("sku", skuMonthlyToTransfer.sku)
                                    context.startActivity(intent)
                                }
                            }

                            val skuYearlyToTransfer = if(isPromoActive) sku_cross_yearly_upgraders else sku_cross_yearly
                            if (skuYearlyToTransfer != null) {
                                if (holder.radio_premium_yearly.isChecked()) {
                                    val intent = Intent(context, TermsAndConditionsActivity::class.java)
                                    intent.putExtra("sku", skuYearlyToTransfer.sku)
                                    context.startActivity(intent)
                                }
                            }
                        }

                        // Mirrors the first button for the second radio set.
                        holder.buy_button_second.setOnClickListener {
                            val skuPremiumToBuy = if(isPromoActive) sku_premium_upgraders else sku_premium
                            if (skuPremiumToBuy != null) {
                                if (holder.radio_premium_android_lifetime_2.isChecked()) {
                                    PhotoSyncPrefs.billingHelper().makePurchase(skuPremiumToBuy, context)
                                }
                            }
                            val skuCrossToBuy = if(isPromoActive) sku_cross_upgraders else sku_cross
                            if (skuCrossToBuy != null) {
                                if (holder.radio_premium_cross_lifetime_2.isChecked()) {
                                    PhotoSyncPrefs.billingHelper().makePurchase(skuCrossToBuy, context)
                                }
                            }

                            val skuMonthlyToTransfer = if(isPromoActive) sku_cross_monthly_upgraders else sku_cross_monthly
                            if (skuMonthlyToTransfer != null) {
                                if (holder.radio_premium_monthly_2.isChecked()) {
                                    val intent = Intent(context, TermsAndConditionsActivity::class.java)
                                    intent.putExtra("sku", skuMonthlyToTransfer.sku)
                                    context.startActivity(intent)
                                }
                            }

                            val skuYearlyToTransfer = if(isPromoActive) sku_cross_yearly_upgraders else sku_cross_yearly
                            if (skuYearlyToTransfer != null) {
                                if (holder.radio_premium_yearly_2.isChecked()) {
                                    val intent = Intent(context, TermsAndConditionsActivity::class.java)
                                    intent.putExtra("sku", skuYearlyToTransfer.sku)
                                    context.startActivity(intent)
                                }
                            }
                        }
                    } else {
                        // Neither legacy nor Pro: the plain Premium title, regular SKUs only, and
                        // no discount badges.
                        holder.heading_premium_plan.text = context.resources.getString(R.string.feature_level_premium_plan)
                        holder.heading_premium_plan_2.text = context.resources.getString(R.string.feature_level_premium_plan)
                        holder.v_feature_description_optional_tier_first.visibility = View.GONE
                        holder.v_feature_description_optional_tier_second.visibility = View.GONE

                        val sku_premium = skuObjectForId("com.elsavo.photosync.premium", list)
                        val sku_cross = skuObjectForId("com.elsavo.photosync.premiumcross", list)
                        val sku_cross_monthly = skuObjectForId("com.elsavo.photosync.premium.cross.monthly", list)
                        val sku_cross_yearly = skuObjectForId("com.elsavo.photosync.premium.cross.yearly", list)

                        if (sku_premium != null) {
                            uiScope.launch{
                                bindPremiumLifetimeAndroidPrices(holder, this@FeatureLevelAdapter, sku_premium)
                            }
                        }

                        // Discount badges are hidden whatever the query returned, since this
                        // branch involves no upgrader price.
                        holder.discount_premium_android_lifetime?.visibility = View.GONE
                        holder.discount_premium_android_lifetime_2?.visibility = View.GONE

                        // Cross lifetime prices come from bindLifetimePrices with the regular
                        // cross SKU.
                        if (sku_cross != null) {
                            uiScope.launch{
                                bindLifetimePrices(holder, this@FeatureLevelAdapter, sku_cross)
                            }
                        }

                        holder.discount_premium_cross_lifetime?.visibility = View.GONE
                        holder.discount_premium_cross_lifetime_2?.visibility = View.GONE

                        if (sku_cross_monthly != null) {
                            uiScope.launch{
                                bindMonthlyPlan(holder, this@FeatureLevelAdapter, sku_cross_monthly)
                            }
                        }

                        if (sku_cross_yearly != null) {
                            uiScope.launch{
                                bindYearlyPlan(holder, this@FeatureLevelAdapter, sku_cross_yearly)
                            }
                        }
                        holder.discount_premium_yearly?.visibility = View.GONE
                        holder.discount_premium_yearly_2?.visibility = View.GONE

                        // Lifetime radios buy the regular SKUs directly; monthly and yearly radios
                        // open the terms screen with the regular subscription id.
                        holder.buy_button_first.setOnClickListener {
                            if (sku_premium != null) {
                                if (holder.radio_premium_android_lifetime.isChecked()) {
                                    PhotoSyncPrefs.billingHelper().makePurchase(sku_premium!!, context)
                                }
                            }

                            if (sku_cross != null) {
                                if (holder.radio_premium_cross_lifetime.isChecked()) {
                                    PhotoSyncPrefs.billingHelper().makePurchase(sku_cross!!, context)
                                }
                            }

                            if (sku_cross_monthly != null) {
                                if (holder.radio_premium_monthly.isChecked()) {
                                    val intent = Intent(context, TermsAndConditionsActivity::class.java)
                                    intent.putExtra("sku", sku_cross_monthly!!.sku)
                                    context.startActivity(intent)
                                }
                            }

                            if (sku_cross_yearly != null) {
                                if (holder.radio_premium_yearly.isChecked()) {
                                    val intent = Intent(context, TermsAndConditionsActivity::class.java)
                                    intent.putExtra("sku", sku_cross_yearly!!.sku)
                                    context.startActivity(intent)
                                }
                            }
                        }

                        // Mirrors the first button for the second radio set.
                        holder.buy_button_second.setOnClickListener {
                            if (sku_premium != null) {
                                if (holder.radio_premium_android_lifetime_2.isChecked()) {
                                    PhotoSyncPrefs.billingHelper().makePurchase(sku_premium!!, context)
                                }
                            }
                            if (sku_cross != null) {
                                if (holder.radio_premium_cross_lifetime_2.isChecked()) {
                                    PhotoSyncPrefs.billingHelper().makePurchase(sku_cross!!, context)
                                }
                            }

                            if (sku_cross_monthly != null) {
                                if (holder.radio_premium_monthly_2.isChecked()) {
                                    val intent = Intent(context, TermsAndConditionsActivity::class.java)
                                    intent.putExtra("sku", sku_cross_monthly!!.sku)
                                    context.startActivity(intent)
                                }
                            }

                            if (sku_cross_yearly != null) {
                                if (holder.radio_premium_yearly_2.isChecked()) {
                                    val intent = Intent(context, TermsAndConditionsActivity::class.java)
                                    intent.putExtra("sku", sku_cross_yearly!!.sku)
                                    context.startActivity(intent)
                                }
                            }
                        }
                    }
                }
            })

            // Each learn-more link opens its URL in a Custom Tab. The link views may be absent
            // from the layout, and a tap does nothing until the adapter is attached, because the
            // RecyclerView's context launches the tab.
            premiumPlanHolder.learn_more_wifi_cameras?.setOnClickListener {
                parentRecyclerView?.let {
                    val url = context.resources.getString(R.string.learn_more_url_wifi_cameras)
                    val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
                    // Tab colours follow the app's theme setting: the dark theme value gets the
                    // dark scheme, and any other value the light one.
                    if(PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                    }
                    else {
                        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
                    }
                    val customTabsIntent: CustomTabsIntent = builder.build()
                    customTabsIntent.launchUrl(it.context, Uri.parse(url))
                }
            }

            // Same Custom Tab flow for the camera link.
            premiumPlanHolder.learn_more_photosync_camera?.setOnClickListener {
                parentRecyclerView?.let {
                    val url = context.resources.getString(R.string.learn_more_url_photosync_camera)
                    val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
                    if(PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                    }
                    else {
                        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
                    }
                    val customTabsIntent: CustomTabsIntent = builder.build()
                    customTabsIntent.launchUrl(it.context, Uri.parse(url))
                }
            }

            // Same Custom Tab flow for the manage-like-a-pro link.
            premiumPlanHolder.learn_more_manage_like_a_pro?.setOnClickListener {
                parentRecyclerView?.let {
                    val url = context.resources.getString(R.string.learn_more_url_manage_like_a_pro)
                    val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
                    if(PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                    }
                    else {
                        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
                    }
                    val customTabsIntent: CustomTabsIntent = builder.build()
                    customTabsIntent.launchUrl(it.context, Uri.parse(url))
                }
            }

            // Same Custom Tab flow for the client-side encryption link.
            premiumPlanHolder.learn_more_client_side_encryption?.setOnClickListener {
                parentRecyclerView?.let {
                    val url = context.resources.getString(R.string.learn_more_url_client_side_encryption)
                    val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
                    if(PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                    }
                    else {
                        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
                    }
                    val customTabsIntent: CustomTabsIntent = builder.build()
                    customTabsIntent.launchUrl(it.context, Uri.parse(url))
                }
            }

            // Same Custom Tab flow for the autotransfer link.
            premiumPlanHolder.learn_more_autotransfer?.setOnClickListener {
                parentRecyclerView?.let {
                    val url = context.resources.getString(R.string.learn_more_url_autotransfer)
                    val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
                    if(PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                    }
                    else {
                        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
                    }
                    val customTabsIntent: CustomTabsIntent = builder.build()
                    customTabsIntent.launchUrl(it.context, Uri.parse(url))
                }
            }
        } else if(getItemViewType(position) == VIEW_TYPE_THANK_YOU_PREMIUM_USER) {
            // Thank-you page for Premium owners; contact opens the support mail composer.
            val thankYouPremiumUserHolder = holder as ThankYouPremiumUserViewHolder
            thankYouPremiumUserHolder.manage_account.setOnClickListener {
            }
            thankYouPremiumUserHolder.contact_us.setOnClickListener {
                openSupportMail()
            }
        } else if(getItemViewType(position) == VIEW_TYPE_THANK_YOU_PREMIUM_SUBSCRIBER) {
            // Subscriber variant of the thank-you page; its contact button also opens the support
            // mail composer.
            val thankYouPremiumSubscriberHolder = holder as ThankYouPremiumSubscriptionViewHolder
            thankYouPremiumSubscriberHolder.manage_subscriptions.setOnClickListener {
            }
            thankYouPremiumSubscriberHolder.manage_account.setOnClickListener {
            }
            thankYouPremiumSubscriberHolder.contact_us.setOnClickListener {
                openSupportMail()
            }
        }
    }

    /**
     * Opens a mail composer addressed to the support address, with a feedback subject and a body
     * filled from app and account details.
     */
    private fun openSupportMail() {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // A SENDTO intent with a mailto: URI is matched only by apps that handle mailto links;
            // the recipient is passed through EXTRA_EMAIL.
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(PhotoSyncPrefs.getSupportMail()))
            putExtra(Intent.EXTRA_SUBJECT, context.resources.getString(R.string.feedback))
            var mailBody = context.resources.getString(R.string.feedback_body)
            // Arguments fill feedback_body's placeholders in this order: app version, mail info,
            // app name and level, support id.
            mailBody = String.format(mailBody, PhotoSyncApp.INSTANCE.getAppVersionString(), PhotoSyncApp.INSTANCE.getMailInfoString(),
                PhotoSyncPrefs.appNameAndLevel(), PhotoSyncPrefs.supportID())
            putExtra(Intent.EXTRA_TEXT, mailBody)
        }
        // resolveActivity returns null when no installed app handles the intent; starting it
        // anyway would throw ActivityNotFoundException, so the activity shows its own error
        // instead.
        if (intent.resolveActivity(PhotoSyncApp.INSTANCE.getPackageManager()) != null) {
            context.startActivity(intent)
        } else {
            (context as FeatureLevelActivity).openSupportMailError()
        }
    }
}
