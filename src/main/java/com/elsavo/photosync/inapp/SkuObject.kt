/*
 * Abstract purchasable store product, which the billing helper hands to the UI and takes back in
 * makePurchase. RevenueCatSkuObject is the implementation here, exposing identifiers, prices, ISO
 * 8601 periods and ready-formatted Spannable text.
 */
package com.elsavo.photosync.inapp

import android.text.Spannable

abstract class SkuObject {
    companion object {
        /**
         * Values for the pricePerTimeunitLength argument of subscriptionDetailInfoSpannable. The
         * RevenueCat implementation gives SHORT and MEDIUM compact formats and treats LONG, or any
         * other value, as long.
         */
        val PRICE_PER_TIMEUNIT_SHORT = 0
        val PRICE_PER_TIMEUNIT_MEDIUM = 1
        val PRICE_PER_TIMEUNIT_LONG = 2
    }
    abstract val sku: String
    abstract val title: String
    abstract val price: String
    abstract val priceCurrencyCode: String
    /**
     * Amount in currency units, not micros, for example 4.99.
     */
    abstract val priceAmount: Double
    abstract val introductionaryPrice: String?
    abstract val introductionaryPriceCurrencyCode: String?
    abstract val introductionaryPriceAmount: Double
    abstract fun introducationaryPricePeriod(): String?
    abstract fun hasIntroducationaryPrice(): Boolean
    abstract fun freeTrialPeriod(): String?
    abstract fun subscriptionPeriod(): String?
    abstract fun subscriptionPeriodTimeunit(): String?
    abstract val pricePerTimeUnit: String?
    abstract val spannablePrice: Spannable
    abstract val spannablePricePerTimeUnit: Spannable
    abstract val spannablePricePerTimeUnitWithoutIntroduction: Spannable
    abstract fun subscriptionInfo(): String?
    abstract fun subscriptionInfoSpannable(): Spannable
    abstract fun subscriptionIntroductionInfoSpannable(): Spannable?
    abstract fun subscriptionIntroductionInfoSpannableIncludesCurrentPrice(includesCurrentPrice: Boolean): Spannable?
    abstract fun subscriptionIntroductionInfoSpannableIncludes(includesCurrentPrice: Boolean): Spannable?
    abstract fun subscriptionDetailInfoSpannable(pricePerTimeunitLength: Int, showThen: Boolean, isOnboarding: Boolean): Spannable
    abstract fun spannableDiscountedPricePerTimeUnit(comparisonObject: SkuObject): Spannable
    abstract val description: String
    abstract fun isSubscription(): Boolean
}
