/*
 * Shows a subscription terms screen for the product whose id arrives in the "sku" intent extra,
 * and lets the user buy it or close the screen. onCreate sets the theme, window transitions and
 * bar colors, then asks the billing helper for offerings and stores the matching product in
 * skuObject. The price, trial and paragraph views are then filled from skuObject using the
 * spannable builders below. Each builder formats a resource string and colors or bolds a keyword
 * it finds with a lazy regex. Agreement links open in a Custom Tab, the buy button passes
 * skuObject to the billing helper, and on phones the system bars are hidden on every resume.
 */
package com.elsavo.photosync.activities

import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.transition.TransitionInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.text.HtmlCompat
import com.elsavo.extensions.fixOrientation
import com.elsavo.extensions.fixPeriodString
import com.elsavo.extensions.stripUnderlines
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.InAppOfferingsQueryListener
import com.elsavo.photosync.inapp.RevenueCatSkuObject
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.periodToDays
import com.elsavo.photosync.inapp.periodToString
import com.elsavo.photosync.settings.PhotoSyncPrefs
import me.saket.bettermovementmethod.BetterLinkMovementMethod

class TermsAndConditionsActivity : PhotoSyncAppCompatActivity() {

    /**
     * Product matched from the offerings query by the "sku" extra. It stays null when the extra is
     * missing, when no offering has that id, or when the query reports an error. Every view fill
     * and the buy click skip their work while it is null.
     */
    private var skuObject: SkuObject? = null

    /**
     * Tablets and phones get different theme style indices. setTheme runs before super.onCreate so
     * the chosen theme is in place before any views are inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (PhotoSyncApp.isTablet) {
            setTheme(PhotoSyncApp.getThemeStyle(9))
        } else {
            setTheme(PhotoSyncApp.getThemeStyle(10))
        }

        super.onCreate(savedInstanceState)

        val inflater = TransitionInflater.from(this)
        var transition = inflater.inflateTransition(R.transition.slide_in_from_bottom)
        // Status and navigation bar backgrounds are excluded so they stay fixed while the content
        // slides in from the bottom and back out on exit.
        transition.excludeTarget(android.R.id.statusBarBackground, true)
        transition.excludeTarget(android.R.id.navigationBarBackground, true)
        val transition3 = inflater.inflateTransition(R.transition.slide_out_to_bottom)
        transition3.excludeTarget(android.R.id.statusBarBackground, true)
        transition3.excludeTarget(android.R.id.navigationBarBackground, true)
        window.enterTransition = transition
        window.exitTransition = transition3
        window.allowEnterTransitionOverlap = true

        val extras = intent.extras
        // The offerings query runs only when a "sku" string extra is present. The callback picks
        // the first offering with that id, and an error leaves skuObject unchanged.
        extras?.let { bundle ->
            bundle.getString("sku")?.let { sku ->
                PhotoSyncPrefs.billingHelper().queryInAppPurchases(object: InAppOfferingsQueryListener {
                    override fun onQueryResult(offerings: List<SkuObject>) {
                        skuObject = skuObjectForId(sku, offerings)
                    }

                    override fun onQueryError(error: Error) {

                    }
                })

            }
        }

        // Colors are set only on phones. Both theme branches use the same colors, but the light
        // branch also sets the light status and navigation bar flags so the bar icons are drawn
        // dark.
        if (!PhotoSyncApp.isTablet) {
            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
                window.statusBarColor = resources.getColor(R.color.TBPlanSelectionBackgroundColorLight)
                window.navigationBarColor = resources.getColor(R.color.TBPlanSelectionFrameColorLight)
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                window.statusBarColor = resources.getColor(R.color.TBPlanSelectionBackgroundColorLight)
                window.navigationBarColor = resources.getColor(R.color.TBPlanSelectionFrameColorLight)
            }
        }

        setContentView(R.layout.terms_and_conditions)

        val closeButton = findViewById<ImageButton>(R.id.close_button)
        closeButton?.let { 
            it.setOnClickListener {
                // 0 is Activity.RESULT_CANCELED, so the caller sees closing as a cancel.
                setResult(0)
                finish()
            }
        }
        closeButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBPlanSelectionCloseButtonColorLight, R.color.TBPlanSelectionCloseButtonColorLight)

        // The price, trial and paragraph views below read skuObject once, during onCreate, so they
        // show product data only if the query result has been delivered by the time they run. The
        // button shows the introductory price when there is one, otherwise the regular price, each
        // followed by the period time unit.
        val buttonPrice = findViewById<AppCompatTextView>(R.id.button_text_price)
        buttonPrice?.let { priceView ->
            skuObject?.let { sku ->
                if (sku.hasIntroducationaryPrice()) {
                    priceView.text = String.format(resources.getString(R.string.feature_price_per_timeunit_with_space), sku.introductionaryPrice, sku.subscriptionPeriodTimeunit())
                } else {
                    priceView.text = String.format(resources.getString(R.string.feature_price_per_timeunit_with_space), sku.price, sku.subscriptionPeriodTimeunit())
                }
            }
        }

        val includesTrial = findViewById<AppCompatTextView>(R.id.includes_trial)
        includesTrial?.let { includesTrialTextView ->
            skuObject?.let { sku ->
                if (sku.hasIntroducationaryPrice()) {
                    // With an introductory price the product's own subscription info is shown.
                    // Otherwise the free-trial sentence is built from the RevenueCat free phase.
                    includesTrialTextView.text = sku.subscriptionInfo()
                } else {
                    includesTrialTextView.text = freeTrialSpannable(sku)
                }
            }
        }

        val textAgree = findViewById<AppCompatTextView>(R.id.text_agree)
        textAgree?.let { agree ->
            val agreeText = resources.getString(R.string.feature_level_tc_buy_warning)

            // The HTML warning string is parsed in legacy mode so its anchors become URL spans.
            // agreementSpannable then adds bold and colour on top of those spans.
            val agreeSpanable = HtmlCompat.fromHtml(agreeText, HtmlCompat.FROM_HTML_MODE_LEGACY)
            val formattedText = agreementSpannable(agreeSpanable)
            formattedText.stripUnderlines()
            agree.text = formattedText
            // linkifyHtml wires up the existing URL spans. The listener opens each clicked URL in
            // a Custom Tab and returns true, so the default link handling does not run as well.
            BetterLinkMovementMethod.linkifyHtml(agree)
                .setOnLinkClickListener(object : BetterLinkMovementMethod.OnLinkClickListener {
                    override fun onClick(textView: TextView, url: String): Boolean { // url is the clicked URL
                        url?.let {
                            val intent: CustomTabsIntent = CustomTabsIntent.Builder().build()
                            intent.launchUrl(this@TermsAndConditionsActivity, Uri.parse(url))
                        }
                        return true // return true to indicate that the click was handled
                    }
                })
        }

        val textPara1 = findViewById<AppCompatTextView>(R.id.text_para1)
        textPara1?.let { para1 ->
            skuObject?.let { sku ->
                if (sku.hasIntroducationaryPrice()) {
                    val para1Text = resources.getString(R.string.feature_level_tc_para_1_upgraders)
                    para1.text = planDescriptionUpgradersSpannable(sku, para1Text)
                } else {
                    val para1Text = resources.getString(R.string.feature_level_tc_para_1)
                    para1.text = planDescriptionSpannable(sku, para1Text)
                }
            }
        }

        val textPara5 = findViewById<AppCompatTextView>(R.id.text_para5)
        textPara5?.let { para5 ->
            val para5Text = resources.getString(R.string.feature_level_tc_para_5)
            para5.text = para5Spannable(para5Text)
        }

        val buyButton = findViewById<LinearLayoutCompat>(R.id.buy_button)
        buyButton?.let { buy ->
            buy.setOnClickListener {
                // A tap does nothing until skuObject is set. The activity is passed in because the
                // purchase flow is launched from it.
                skuObject?.let { sku ->
                    PhotoSyncPrefs.billingHelper().makePurchase(sku, this)
                }
            }
        }

        fixOrientation()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val currentOrientation = newConfig.orientation
    }

    /**
     * Builds the "includes free trial" line and highlights the trial keyword in bold and colour.
     * Trial lengths that are a whole number of weeks use the week string, and all others use the
     * day string. For example, 14 days gives the week string with 2, and 10 days gives the day
     * string with 10. A product that is not a RevenueCatSkuObject returns an empty spannable. A
     * product with no free phase returns the empty trial text unstyled.
     */
    private fun freeTrialSpannable(sku: SkuObject): Spannable {
        var planTrialPart = ""
        var formattedString = SpannableString("")
        if (sku is RevenueCatSkuObject) {
            sku.rawObject.product.subscriptionOptions?.freeTrial?.freePhase?.let { phase->
                if (phase.billingPeriod.iso8601.periodToDays() >= 7 && phase.billingPeriod.iso8601.periodToDays() % 7 == 0) {
                    planTrialPart = String.format(resources.getString(R.string.feature_includes_week_free_trial), phase.billingPeriod.iso8601.periodToDays() / 7)
                } else {
                    planTrialPart = String.format(resources.getString(R.string.feature_includes_day_free_trial), phase.billingPeriod.iso8601.periodToDays())
                }
            }

            val freeTrialTextString = planTrialPart

            // The lazy first group stops at the first case-insensitive occurrence of the keyword,
            // and group 2 is that keyword. If the text were "Includes 7-day free trial" and the
            // keyword "free trial", group 2 would span 15..24, so the span would cover 15 to 25,
            // exclusive at the end.
            val regex = Regex(
                "(.*?)(" +PhotoSyncApp.getString(R.string.feature_free_trial_text) + ")(.*$)",
                RegexOption.IGNORE_CASE
            )
            val matchResult = regex.find(freeTrialTextString)

            formattedString = SpannableString(freeTrialTextString)
            matchResult?.groups?.let { groups ->
                if (groups.size >= 3) {
                    groups[2]?.let {    // Match group
                        formattedString.setSpan(
                            ForegroundColorSpan(
                                PhotoSyncApp.appContext.resources.getColor(R.color.TBFeatureLevelFreeTrialTextColor)
                            ), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        formattedString.setSpan(
                            StyleSpan(Typeface.BOLD), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }

        }
        return formattedString
    }

    /**
     * Fills descriptionText with two arguments, the trial phrase and the long price string, then
     * colors the free-trial keyword without bolding it. The trial phrase stays empty when the
     * product has no free phase. A product that is not a RevenueCatSkuObject yields an empty
     * spannable.
     */
    private fun planDescriptionSpannable(sku: SkuObject, descriptionText: String): Spannable {
        var planTrialPart = ""
        var formattedString = SpannableString("")
        if (sku is RevenueCatSkuObject) {
            sku.rawObject.product.subscriptionOptions?.freeTrial?.freePhase?.let { phase->
                if (phase.billingPeriod.iso8601.periodToDays() >= 7 && phase.billingPeriod.iso8601.periodToDays() % 7 == 0) {
                    planTrialPart = String.format(resources.getString(R.string.after_week_free_trial), phase.billingPeriod.iso8601.periodToDays() / 7)
                } else {
                    planTrialPart = String.format(resources.getString(R.string.after_day_free_trial), phase.billingPeriod.iso8601.periodToDays())
                }
            }

            val priceString = String.format(PhotoSyncApp.appContext.getString(R.string.feature_price_per_timeunit_long), sku.price, sku.subscriptionPeriodTimeunit()).fixPeriodString()

            val planDescriptionTextString = String.format(descriptionText, planTrialPart, priceString)

            val regex = Regex(
                "(.*?)(" +PhotoSyncApp.getString(R.string.feature_free_trial_text) + ")(.*$)",
                RegexOption.IGNORE_CASE
            )
            val matchResult = regex.find(planDescriptionTextString)

            formattedString = SpannableString(planDescriptionTextString)
            matchResult?.groups?.let { groups ->
                if (groups.size >= 3) {
                    groups[2]?.let {    // Match group
                        formattedString.setSpan(
                            ForegroundColorSpan(
                                PhotoSyncApp.appContext.resources.getColor(R.color.TBFeatureLevelFreeTrialTextColor)
                            ), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    }
                }
            }
        }
        return formattedString
    }

    /**
     * Fills the upgraders paragraph with the intro period and introductory price, plus the long
     * regular price. If the product has no intro phase, or periodToString returns null, the first
     * argument is an empty string. No keyword highlighting is applied here.
     */
    private fun planDescriptionUpgradersSpannable(sku: SkuObject, descriptionText: String): Spannable {
        var planTrialPart = ""
        var formattedString = SpannableString("")
        if (sku is RevenueCatSkuObject) {
            sku.rawObject.product.subscriptionOptions?.introOffer?.introPhase?.let { phase->
                val trialPeriod = phase.billingPeriod.iso8601.periodToString()
                if (trialPeriod != null) {
                    planTrialPart = String.format(PhotoSyncApp.appContext.getString(R.string.feature_period_for_price_upgraders), trialPeriod, sku.introductionaryPrice)
                }
            }

            val priceString = String.format(PhotoSyncApp.appContext.getString(R.string.feature_price_per_timeunit_long), sku.price, sku.subscriptionPeriodTimeunit()).fixPeriodString()

            val planDescriptionTextString = String.format(descriptionText, planTrialPart, priceString)
            formattedString = SpannableString(planDescriptionTextString)
        }
        return formattedString
    }

    /**
     * Bolds the first case-insensitive occurrence of the paragraph-5 keyword. Text without that
     * keyword is returned as a plain copy.
     */
    private fun para5Spannable(para5: String): Spannable {
        val regex = Regex(
            "(.*?)(" +PhotoSyncApp.getString(R.string.feature_level_tc_para_5_spannable_text) + ")(.*$)",
            RegexOption.IGNORE_CASE
        )
        val matchResult = regex.find(para5)

        val formattedString = SpannableString(para5)
        matchResult?.groups?.let { groups ->
            if (groups.size >= 3) {
                groups[2]?.let {    // Match group
                    formattedString.setSpan(
                        StyleSpan(Typeface.BOLD), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        return formattedString
    }

    /**
     * Bolds the buy keyword and colors the privacy-policy and terms-of-use keywords in the parsed
     * agreement text. All three regexes search the original Spanned, and formattedString is a copy
     * with the same characters, so the match ranges line up with it. The URL spans from the HTML
     * are carried into the copy along with the text.
     */
    private fun agreementSpannable(agreement: Spanned): Spannable {
        val regex = Regex(
            "(.*?)(" +PhotoSyncApp.getString(R.string.feature_level_tc_buy_warning_buy_spannable_text) + ")(.*$)",
            RegexOption.IGNORE_CASE
        )
        val matchResult = regex.find(agreement)

        val formattedString = SpannableString(agreement)
        matchResult?.groups?.let { groups ->
            if (groups.size >= 3) {
                groups[2]?.let {    // Match group
                    formattedString.setSpan(
                        StyleSpan(Typeface.BOLD), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }




        val regexPP = Regex(
            "(.*?)(" +PhotoSyncApp.getString(R.string.feature_level_tc_buy_warning_privacy_policy_spannable_text) + ")(.*$)",
            RegexOption.IGNORE_CASE
        )
        val matchResultPP = regexPP.find(agreement)

        matchResultPP?.groups?.let { groups ->
            if (groups.size >= 3) {
                groups[2]?.let {    // Match group
                    formattedString.setSpan(
                        ForegroundColorSpan(PhotoSyncApp.appContext.resources.getColor(R.color.TBFeatureLevelLinkColor)),
                        it.range.first,
                        it.range.last + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }

        val regexToU = Regex(
            "(.*?)(" +PhotoSyncApp.getString(R.string.feature_level_tc_buy_warning_terms_of_use_spannable_text) + ")(.*$)",
            RegexOption.IGNORE_CASE
        )
        val matchResultToU = regexToU.find(agreement)

        matchResultToU?.groups?.let { groups ->
            if (groups.size >= 3) {
                groups[2]?.let {    // Match group
                    formattedString.setSpan(
                        ForegroundColorSpan(PhotoSyncApp.appContext.resources.getColor(R.color.TBFeatureLevelLinkColor)),
                        it.range.first,
                        it.range.last + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }

        return formattedString

    }

    /**
     * Linear search that returns the first item whose sku equals identifier. It returns null for
     * an empty list or when nothing matches, and with duplicate ids the earliest item wins.
     */
    private fun skuObjectForId(identifier: String, items:List<SkuObject>) : SkuObject? {
        for (item: SkuObject in items) {
            if (item.sku == identifier) {
                return item
            }
        }
        return null
    }

    /**
     * System UI is reapplied on every resume, so the bars are hidden again after the activity
     * comes back to the foreground. On tablets the bars are left visible.
     */
    override fun onResume() {
        super.onResume()

        if (PhotoSyncApp.isTablet) {
            // Don't hide system UI on tablet
        } else {
            hideSystemUI()
        }
    }

    /**
     * Hides the navigation and status bars together, and also hides the framework action bar if
     * there is one.
     */
    private fun hideSystemUI() {
        val uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        window.decorView.systemUiVisibility = uiVisibility
        actionBar?.hide()
    }

    /**
     * Sets only layout flags, so content is laid out as if the bars were hidden, with stable
     * insets, while the bars themselves stay visible.
     */
    private fun showSystemUI() {
        var uiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.decorView.systemUiVisibility = uiVisibility
    }
}
