/*
 * Writes the yearly SKU's price and subscription info into both copies of the yearly labels on a
 * premium plan row.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PremiumPlanViewHolder

/**
 * The holder must be a PremiumPlanViewHolder or the cast throws. The smart cast then carries to
 * the following lines.
 */
fun premiumYearlyTexts(
    holder: RecyclerView.ViewHolder,
    skuWithYearlyCycle: SkuObject
) {
    //yearly
    (holder as PremiumPlanViewHolder).price_premium_yearly.text = skuWithYearlyCycle.spannablePricePerTimeUnit
    // The yearly price uses spannablePricePerTimeUnit, where the monthly labels use the plain
    // pricePerTimeUnit.
    holder.price_premium_yearly_2.text = skuWithYearlyCycle.spannablePricePerTimeUnit

    //info about subscriptions in general
    holder.offer_premium_yearly.text = skuWithYearlyCycle.subscriptionInfoSpannable()
    holder.offer_premium_yearly_2.text = skuWithYearlyCycle.subscriptionInfoSpannable()
}
