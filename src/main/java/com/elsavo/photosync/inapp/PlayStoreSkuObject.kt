/*
 * Adapts a Play Billing SkuDetails to the app's SkuObject type for one-time products. Regular
 * price, currency, title, description and free-trial period are read straight from the wrapped
 * details. Every subscription-specific text comes back empty, and isSubscription and
 * hasIntroducationaryPrice report false. The raw SkuDetails stays reachable through rawObject for
 * code that needs the library object itself.
 */
package com.elsavo.photosync.inapp

import android.text.Spannable
import android.text.SpannableString
import com.android.billingclient.api.SkuDetails

class PlayStoreSkuObject (private val skuDetails: SkuDetails) : SkuObject() {
    override val sku: String
        get() = skuDetails.sku

    override val price: String
        get() = skuDetails.price

    /**
     * Same formatted string as price; no per-period division is applied.
     */
    override val pricePerTimeUnit: String
        get() = skuDetails.price

    override val spannablePrice: Spannable
        get() = SpannableString(price)

    /**
     * Both per-time-unit spannables wrap the plain price with no styling.
     */
    override val spannablePricePerTimeUnit: Spannable
        get() = SpannableString(price)

    override val spannablePricePerTimeUnitWithoutIntroduction: Spannable
        get() = SpannableString(price)

    /**
     * Play reports amounts in micros, so 2990000 micros becomes 2.99.
     */
    override val priceAmount: Double
        get() = skuDetails.priceAmountMicros / 1000000.0

    override val priceCurrencyCode: String
        get() = skuDetails.priceCurrencyCode

    override val introductionaryPrice: String
        get() = skuDetails.introductoryPrice

    override val introductionaryPriceAmount: Double
        get() = skuDetails.introductoryPriceAmountMicros / 1000000.0

    /**
     * Reuses the regular price currency code.
     */
    override val introductionaryPriceCurrencyCode: String
        get() = skuDetails.priceCurrencyCode

    override val title: String
        get() = skuDetails.title

    override val description: String
        get() = skuDetails.description

    /**
     * Returns empty because this object never describes a subscription period.
     */
    override fun subscriptionPeriod(): String {
        return ""
    }

    override fun subscriptionPeriodTimeunit(): String {
        return ""
    }

    override fun freeTrialPeriod(): String {
        return skuDetails.freeTrialPeriod
    }

    /**
     * Passes the introductory price string through periodToString and returns an empty string when
     * that yields null.
     */
    override fun introducationaryPricePeriod(): String {
        var returnString = ""

        val introPricePeriod = skuDetails.introductoryPrice
        val translation: String? = introPricePeriod.periodToString()
        if (translation != null)
            returnString = translation;

        return returnString;
    }

    override fun subscriptionInfo(): String {
        return ""
    }

    override fun subscriptionInfoSpannable(): Spannable {
        return SpannableString("")
    }

    override fun subscriptionIntroductionInfoSpannable(): Spannable {
        return SpannableString("")
    }

    override fun subscriptionIntroductionInfoSpannableIncludes(addPeriod: Boolean): Spannable {
        return SpannableString("")
    }

    override fun subscriptionIntroductionInfoSpannableIncludesCurrentPrice(includeCurrentRegularPriceText: Boolean): Spannable {
        return SpannableString("")
    }

    /**
     * Fixed false, so callers treat every wrapped product as a one-time purchase.
     */
    override fun isSubscription() = false

    override fun hasIntroducationaryPrice(): Boolean {
        return false
    }

    override fun spannableDiscountedPricePerTimeUnit(priceToCompare: SkuObject): Spannable {
        return SpannableString("")
    }

    override fun subscriptionDetailInfoSpannable(
        pricePerTimeunitLength: Int, createFromScratch: Boolean, wideScreen: Boolean
    ): Spannable {
        return SpannableString("")
    }

    val rawObject: SkuDetails
        get() = skuDetails
}
