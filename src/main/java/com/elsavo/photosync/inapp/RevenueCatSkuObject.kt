/*
 * Adapts a RevenueCat Package to the app's SkuObject contract and turns its store product data
 * into localized display text. Top-level String extensions parse the first P-number-unit token of
 * an ISO 8601 period into a day count or a localized unit label. The class feeds them the
 * product's billing period and its free-trial and introductory phases. Every getter recomputes
 * from the wrapped Package on each access, with no cached state. The Spannable builders combine
 * price, unit and trial or intro phrases through string resources, strike through a leading price,
 * and colour and bold the free-trial phrase.
 */
package com.elsavo.photosync.inapp

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.models.GoogleStoreProduct
import com.elsavo.extensions.fixOnboardingString
import com.elsavo.extensions.fixPeriodString
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import java.util.Locale

// ISO 8601 periods such as "P1M"; months count as 30 days and years as 365 days.
fun String.periodToDays(): Int {
    // find matches the first token anywhere in the string. So a composite P1Y2M counts only P1Y
    // and gives 365, while P2W gives 14 and P1M gives 30.
    val result = Regex("P(\\d+)([DWMY])").find(this)
    if (result != null) {
        val (number, unit) = result.destructured
        val count = number.toInt()
        return when (unit.uppercase(Locale.ROOT)) {
            "D" -> count
            "W" -> count * 7
            "M" -> count * 30
            "Y" -> count * 365
            else -> count
        }
    }
    // A string with no token, such as an empty one, yields 0 days.
    return 0
}

fun String.periodToString(): String? {
    // Produces the count followed by a unit word that quantityString picks from the one/other
    // resources: for example, P3D becomes 3 followed by the plural day word. A null result means
    // nothing parseable, and callers then drop the trial or intro phrase.
    val result = Regex("P(\\d+)([DWMY])").find(this)
    if (result != null) {
        val (number, unit) = result.destructured
        val count = number.toInt()
        return when (unit.uppercase(Locale.ROOT)) {
            "D" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_day_one, R.string.timeunit_day_other, count)
            "W" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_week_one, R.string.timeunit_week_other, count)
            "M" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_month_one, R.string.timeunit_month_other, count)
            "Y" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_year_one, R.string.timeunit_year_other, count)
            else -> "$count $unit"
        }
    }
    return null
}

fun String.periodToStringIncludes(): String? {
    // Same parsing as periodToString, but the plural form uses the includes resources. Only the
    // year case also uses an includes-specific singular.
    val result = Regex("P(\\d+)([DWMY])").find(this)
    if (result != null) {
        val (number, unit) = result.destructured
        val count = number.toInt()
        return when (unit.uppercase(Locale.ROOT)) {
            "D" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_day_one, R.string.timeunit_day_includes_other, count)
            "W" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_week_one, R.string.timeunit_week_includes_other, count)
            "M" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_month_one, R.string.timeunit_month_includes_other, count)
            "Y" -> "$count " + PhotoSyncApp.quantityString(R.string.timeunit_year_includes_one, R.string.timeunit_year_includes_other, count)
            else -> "$count $unit"
        }
    }
    return null
}

fun String.periodTimeunit(): String? {
    // Returns the unit word without the count: P1M gives the singular month word. The count still
    // decides singular or plural, so P3M gives the plural form.
    val result = Regex("P(\\d+)([DWMY])").find(this)
    if (result != null) {
        val (number, unit) = result.destructured
        val count = number.toInt()
        return when (unit.uppercase(Locale.ROOT)) {
            "D" -> PhotoSyncApp.quantityString(R.string.timeunit_day_one, R.string.timeunit_day_other, count)
            "W" -> PhotoSyncApp.quantityString(R.string.timeunit_week_one, R.string.timeunit_week_other, count)
            "M" -> PhotoSyncApp.quantityString(R.string.timeunit_month_one, R.string.timeunit_month_other, count)
            "Y" -> PhotoSyncApp.quantityString(R.string.timeunit_year_one, R.string.timeunit_year_other, count)
            else -> "$unit"
        }
    }
    return null
}

/**
 * Holds only the wrapped Package, and every property reads through to its product.
 */
class RevenueCatSkuObject(private val skuDetails: Package) : SkuObject() {
    override val sku: String
        get() {
            // Assumes a Google Play product; any other StoreProduct type makes the cast throw
            // ClassCastException.
            return (skuDetails.product as GoogleStoreProduct).productId
        }

    override val price: String
        get() {
            return skuDetails.product.price.formatted
        }

    /**
     * Returns a human-readable localized price per time unit, including the formatted price amount.
     *
     *  e.g. $0.99/mo, or €0.99/mtl
     */
    override val pricePerTimeUnit: String
        get() {
            var timeunit = ""
            // Subscriptions take their unit word from the billing period. One-time products have
            // no period and use the lifetime label instead.
            if (isSubscription()) {
                timeunit = subscriptionPeriodTimeunit()
            } else {
                timeunit = PhotoSyncApp.getResources().getString(R.string.feature_lifetime_caps)
            }

            // The price goes in as the first format argument and the unit word as the second.
            return String.format(PhotoSyncApp.getResources().getString(R.string.feature_price_per_timeunit), price, timeunit)
        }

    /**
     * Returns the formatted price, preceded by the struck-through introductionary price if there is one.
     */
    override val spannablePrice: Spannable
        get() {
            if (hasIntroducationaryPrice()) {
                // The introductory price is placed first and struck through. For example, intro
                // €1,99 and price €4,99 give €1,99 €4,99, with the strikethrough over characters 0
                // to 5.
                val spannableString = SpannableString(introductionaryPrice + " " + price)
                spannableString.setSpan(StrikethroughSpan(), 0, introductionaryPrice.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                return spannableString
            } else {
                return SpannableString(price)
            }
        }

    /**
     * Returns a human-readable localized price per time unit, including the formatted price amount.
     *
     *  e.g. $0.99/mo, or €0.99/mtl
     */
    override val spannablePricePerTimeUnit: Spannable
        get() {
            if (hasIntroducationaryPrice()) {
                var timeunit = ""
                if (isSubscription()) {
                    timeunit = subscriptionPeriodTimeunit()
                } else {
                    timeunit = PhotoSyncApp.getResources().getString(R.string.feature_lifetime_caps)
                }

                // Unlike spannablePrice, the regular price comes first and the intro price second.
                // The strikethrough covers the first price.length characters of the formatted
                // text, so it lines up with the regular price only when the format string starts
                // with its first argument; with $4.99 and $0.99 it strikes characters 0 to 5.
                val spannableString = SpannableString(String.format(PhotoSyncApp.getResources().getString(R.string.feature_price_per_timeunit), price + " " + introductionaryPrice, timeunit))
                spannableString.setSpan(StrikethroughSpan(), 0, price.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                return spannableString
            } else {
                // Without an intro price the text matches pricePerTimeUnit, only wrapped as a
                // Spannable.
                var timeunit = ""
                if (isSubscription()) {
                    timeunit = subscriptionPeriodTimeunit()
                } else {
                    timeunit = PhotoSyncApp.getResources().getString(R.string.feature_lifetime_caps)
                }

                return SpannableString(String.format(PhotoSyncApp.getResources().getString(R.string.feature_price_per_timeunit), price, timeunit))
            }
        }

    /**
     * Returns a human-readable localized price per time unit, including the formatted price amount.
     *
     *  e.g. $0.99/mo, or €0.99/mtl
     */
    override val spannablePricePerTimeUnitWithoutIntroduction: Spannable
        get() {
            // With an intro price, only that intro price is shown per unit, with nothing struck
            // through. Otherwise the regular price is used.
            if (hasIntroducationaryPrice()) {
                var timeunit = ""
                if (isSubscription()) {
                    timeunit = subscriptionPeriodTimeunit()
                } else {
                    timeunit = PhotoSyncApp.getResources().getString(R.string.feature_lifetime_caps)
                }

                return SpannableString(String.format(PhotoSyncApp.getResources().getString(R.string.feature_price_per_timeunit), introductionaryPrice, timeunit))
            } else {
                var timeunit = ""
                if (isSubscription()) {
                    timeunit = subscriptionPeriodTimeunit()
                } else {
                    timeunit = PhotoSyncApp.getResources().getString(R.string.feature_lifetime_caps)
                }

                return SpannableString(String.format(PhotoSyncApp.getResources().getString(R.string.feature_price_per_timeunit), price, timeunit))
            }
        }

    /**
     * Returns a human-readable localized price per time unit, including the formatted price amount,
     * preceded by the struck-through price of the comparison object.
     */
    override fun spannableDiscountedPricePerTimeUnit(comparisonObject: SkuObject): Spannable {
        // With an intro price, the comparison object is ignored and the result equals
        // spannablePricePerTimeUnit.
        if (hasIntroducationaryPrice()) {
            var timeunit = ""
            if (isSubscription()) {
                timeunit = subscriptionPeriodTimeunit()
            } else {
                timeunit = PhotoSyncApp.getResources().getString(R.string.feature_lifetime_caps)
            }

            val spannableString = SpannableString(String.format(PhotoSyncApp.getResources().getString(R.string.feature_price_per_timeunit), price + " " + introductionaryPrice, timeunit))
            spannableString.setSpan(StrikethroughSpan(), 0, price.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            return spannableString
        } else {
            var timeunit = ""
            if (isSubscription()) {
                timeunit = subscriptionPeriodTimeunit()
            } else {
                timeunit = PhotoSyncApp.getResources().getString(R.string.feature_lifetime_caps)
            }

            var suffix = String.format(PhotoSyncApp.getResources().getString(R.string.feature_price_per_timeunit), price, timeunit)
            // The comparison object's price is prefixed and struck through. For example, $9.99
            // before $4.99 per month gives a strikethrough from 0 to 5.
            val spannableString = SpannableString(comparisonObject.price + " " + suffix)
            spannableString.setSpan(StrikethroughSpan(), 0, comparisonObject.price.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            return spannableString
        }
    }

    override val priceAmount: Double
        get() {
            // Store prices are in micros, so 4990000 becomes 4.99. The division is done in Double
            // and can carry floating-point rounding.
            return skuDetails.product.price.amountMicros / Math.pow(10.0, 6.0)
        }


    override val priceCurrencyCode: String
        get() {
            return skuDetails.product.price.currencyCode
        }

    override val title: String
        get() {
            return skuDetails.product.title
        }

    override val description: String
        get() {
            return skuDetails.product.description
        }

    /* Returns the underlying RevenueCat package. */
    val rawObject: Package
        get() {
            return skuDetails
        }

    /**
     * Returns the formatted introductionary price, or an empty string if there is none.
     */
    override val introductionaryPrice: String
        get() {
            // Reads the introductory phase of the product's subscription options. A one-time
            // product, or one without an intro offer, yields an empty string.
            return rawObject.product.subscriptionOptions?.introOffer?.introPhase?.price?.formatted ?: ""
        }

    override val introductionaryPriceAmount: Double
        get() {
            // A missing intro price counts as 0 micros, giving 0.0.
            return (rawObject.product.subscriptionOptions?.introOffer?.introPhase?.price?.amountMicros ?: 0L) / Math.pow(10.0, 6.0)
        }

    override val introductionaryPriceCurrencyCode: String
        get() {
            return rawObject.product.subscriptionOptions?.introOffer?.introPhase?.price?.currencyCode ?: ""
        }

    /* Returns whether or not the SKU is a subscription SKU. */
    override fun isSubscription(): Boolean {
        // A product counts as a subscription exactly when it has a billing period, since
        // subscriptionPeriod returns an empty string otherwise.
        return subscriptionPeriod().length > 0
    }

    /* Returns whether the SKU has an introductionary price. */
    override fun hasIntroducationaryPrice(): Boolean {
        // Tests only that an intro phase exists.
        return rawObject.product.subscriptionOptions?.introOffer?.introPhase != null
    }

    override fun subscriptionPeriodTimeunit(): String {
        val period = rawObject.product.period
        // A period that periodTimeunit cannot parse gives null, which is mapped to an empty string
        // just like a missing period.
        return if (period != null) period.iso8601.periodTimeunit() ?: "" else ""
    }

    override fun subscriptionPeriod(): String {
        val period = rawObject.product.period
        return period?.iso8601 ?: ""
    }

    override fun freeTrialPeriod(): String {
        // Raw ISO 8601 period of the free-trial phase, or empty when there is no trial. Callers
        // test its length to decide whether a trial exists.
        return rawObject.product.subscriptionOptions?.freeTrial?.freePhase?.billingPeriod?.iso8601 ?: ""
    }

    override fun introducationaryPricePeriod(): String {
        return rawObject.product.subscriptionOptions?.introOffer?.introPhase?.billingPeriod?.iso8601 ?: ""
    }

    override fun subscriptionInfo(): String {
        // Free-trial text is built only when the trial period parses; otherwise initial_period
        // starts empty.
        val freeTrial:String? = if (freeTrialPeriod().length > 0) freeTrialPeriod().periodToString() else null
        var initial_period:String = if (freeTrial != null) String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_free_trial), freeTrial) else ""
        // An intro offer replaces the trial phrase rather than appending to it. If a trial phrase
        // was built, the then-period-for-price template is used; otherwise the standalone
        // plan-description template is used. An intro period that does not parse leaves
        // initial_period unchanged.
        if (hasIntroducationaryPrice()) {
            val period:String? = introducationaryPricePeriod().periodToString()
            if (period != null) {
                if (initial_period.length > 0) {
                    initial_period = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_then_period_for_price), period, introductionaryPrice)
                } else {
                    initial_period = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_period_for_price_plan_description), period, introductionaryPrice)
                }
            }
        }

        // The regular part formats price and unit word with the long plan-description template and
        // passes through fixPeriodString. Both parts then fill the first-then template, whose
        // first slot is empty when there is no trial and no intro.
        return String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_first_then_plan_description), initial_period, fixPeriodString(String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_price_per_timeunit_long_plan_description), price, subscriptionPeriodTimeunit())))
    }

    override fun subscriptionInfoSpannable(): Spannable {
        // Builds the text like subscriptionInfo but with the non-plan-description templates, then
        // adds highlighting.
        val freeTrial:String? = if (freeTrialPeriod().length > 0) freeTrialPeriod().periodToString() else null
        var initial_period:String = if (freeTrial != null) String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_free_trial), freeTrial) else ""
        if (hasIntroducationaryPrice()) {
            val period:String? = introducationaryPricePeriod().periodToString()
            if (period != null) {
                if (initial_period.length > 0) {
                    initial_period = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_then_period_for_price), period, introductionaryPrice)
                } else {
                    initial_period = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_period_for_price), period, introductionaryPrice)
                }
            }
        }

        val miner_text = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_first_then), initial_period, fixPeriodString(String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_price_per_timeunit_long), price, subscriptionPeriodTimeunit())))

        // Highlight the free trial wording in the text
        val pattern = Regex("(.*?)(" + PhotoSyncApp.getString(R.string.feature_free_trial_text) + ")(.*$)", RegexOption.IGNORE_CASE)
        val matchResults = pattern.find(miner_text)
        val spannableString = SpannableString(miner_text)
        // A successful match always has four groups, counting group 0, so the size check passes
        // whenever find succeeds. Group 2 is the free-trial phrase, and the lazy prefix makes it
        // the first occurrence. IntRange.last is inclusive while the setSpan end is exclusive,
        // hence the +1: a phrase at 10..19 gets spans from 10 to 20.
        if (matchResults != null && matchResults.groups.size >= 3) {
            val group2 = matchResults.groups[2]

            if (group2 != null) {
                // Colour and bold are two separate spans over the same range.
                spannableString.setSpan(ForegroundColorSpan(PhotoSyncApp.getAppContext().getResources().getColor(R.color.TBFeatureLevelFreeTrialTextColor)), group2.range.first, group2.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableString.setSpan(StyleSpan(Typeface.BOLD), group2.range.first, group2.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannableString
    }

    override fun subscriptionIntroductionInfoSpannable(): Spannable {
        // With a trial, only the trial phrase is returned, and a trial period that does not parse
        // gives an empty Spannable. Without a trial, the price per unit is returned, including any
        // struck-through intro price.
        if (freeTrialPeriod().length > 0) {
            val freeTrial:String? = freeTrialPeriod().periodToString()
            val introduction = if (freeTrial != null) String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_free_trial), freeTrial) else ""

            return SpannableString(introduction)
        } else {
            return spannablePricePerTimeUnit
        }
    }

    override fun subscriptionIntroductionInfoSpannableIncludes(shortForm:Boolean): Spannable {
        // Uses the includes plural forms. shortForm selects the short trial template, and the
        // result passes through fixOnboardingString. Without a trial, it falls back to
        // spannablePricePerTimeUnit.
        if (freeTrialPeriod().length > 0) {
            val freeTrial:String? = freeTrialPeriod().periodToStringIncludes()
            var introduction = ""
            if (freeTrial != null) {
                if (shortForm) {
                    introduction = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_free_trial_short), freeTrial)
                } else {
                    introduction = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_free_trial), freeTrial)
                }
                introduction = fixOnboardingString(introduction)
            }

            return SpannableString(introduction)
        } else {
            return spannablePricePerTimeUnit
        }
    }

    override fun subscriptionIntroductionInfoSpannableIncludesCurrentPrice(shortForm:Boolean): Spannable {
        // Differs from subscriptionIntroductionInfoSpannableIncludes in two ways: the trial text
        // skips fixOnboardingString, and the fallback is
        // spannablePricePerTimeUnitWithoutIntroduction, which shows the intro price alone when
        // there is one.
        if (freeTrialPeriod().length > 0) {
            val freeTrial:String? = freeTrialPeriod().periodToStringIncludes()
            var introduction = ""
            if (freeTrial != null) {
                if (shortForm) {
                    introduction = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_free_trial_short), freeTrial)
                } else {
                    introduction = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_free_trial), freeTrial)
                }
            }

            return SpannableString(introduction)
        } else {
            return spannablePricePerTimeUnitWithoutIntroduction
        }
    }

    override fun subscriptionDetailInfoSpannable(pricePerTimeunitLength:Int, showThen:Boolean, isOnboarding:Boolean): Spannable {
        var initial_period = ""
        // The intro phrase is built only when the intro period parses. showThen selects the single
        // then-template; otherwise onboarding and promo screens get their own templates.
        if (hasIntroducationaryPrice()) {
            val period:String? = introducationaryPricePeriod().periodToString()
            if (period != null) {
                if (showThen) {
                    initial_period = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_then_period_for_price_single), period, introductionaryPrice)
                } else {
                    if (isOnboarding) {
                        initial_period = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_period_for_price), period, introductionaryPrice)
                    } else {
                        initial_period = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_period_for_price_promo), period, introductionaryPrice)
                    }
                }
            }
        }

        // SHORT and MEDIUM select compact formats, while LONG and any other value fall to the long
        // branch. There, onboarding has its own format, and the promo format depends on the
        // period: P1M or P6M contain M and pick the monthly promo format, while P1Y picks the
        // general one.
        val pricePerTimeUnitFormat = if (pricePerTimeunitLength == SkuObject.PRICE_PER_TIMEUNIT_SHORT) {
                                            R.string.feature_price_per_timeunit
                                        } else if (pricePerTimeunitLength == SkuObject.PRICE_PER_TIMEUNIT_MEDIUM) {
                                            R.string.feature_price_per_timeunit_with_space
                                        } else {
                                            if (isOnboarding) {
                                                R.string.feature_price_per_timeunit_long
                                        } else {
                                            if (subscriptionPeriod().contains("M")) {
                                                R.string.feature_price_per_timeunit_long_monthly_promo
                                            } else {
                                                R.string.feature_price_per_timeunit_long_promo
                                            }
                                        }
        }

        // The regular price and unit word are formatted first and are combined with the intro
        // phrase afterwards.
        var miner_text = fixPeriodString(String.format(resourceTranslation(pricePerTimeUnitFormat), price, subscriptionPeriodTimeunit()))
        // Without an intro phrase, the regular text is left alone or, when showThen is set,
        // wrapped in a then-template. With an intro phrase, it comes first in a first-then
        // template, with onboarding and promo using different templates.
        if (initial_period.length == 0) {
            if (showThen) {
                if (isOnboarding) {
                    miner_text = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_then_onboarding), miner_text)
                } else {
                    miner_text = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_then_promo), miner_text)
                }
            }
        } else {
            if (isOnboarding) {
                miner_text = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_first_then), initial_period, miner_text)
            } else {
                miner_text = String.format(PhotoSyncApp.getAppContext().getString(R.string.feature_first_then_promo), initial_period, miner_text)
            }
        }

        // Highlight the free trial wording in the text
        val pattern = Regex("(.*?)(" + PhotoSyncApp.getString(R.string.feature_free_trial_text) + ")(.*$)", RegexOption.IGNORE_CASE)
        // Highlights the first free-trial phrase exactly as subscriptionInfoSpannable does.
        val matchResults = pattern.find(miner_text)
        val spannableString = SpannableString(miner_text)
        if (matchResults != null && matchResults.groups.size >= 3) {
            val group2 = matchResults.groups[2]

            if (group2 != null) {
                spannableString.setSpan(ForegroundColorSpan(PhotoSyncApp.getAppContext().getResources().getColor(R.color.TBFeatureLevelFreeTrialTextColor)), group2.range.first, group2.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableString.setSpan(StyleSpan(Typeface.BOLD), group2.range.first, group2.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannableString
    }

    companion object {
        private val TAG = "RevenueCatSkuObject"
    }
}
