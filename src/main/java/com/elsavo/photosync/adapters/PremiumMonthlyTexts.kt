/*
 * Writes the monthly SKU's price and subscription info into both copies of the monthly labels on a
 * premium plan row.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PremiumPlanViewHolder

/**
 * The holder must be a PremiumPlanViewHolder or the cast throws. After the cast, holder is
 * smart-cast, so the later lines need no cast.
 */
fun premiumMonthlyTexts(
    holder: RecyclerView.ViewHolder,
    skuWithMonthlyCycle: SkuObject
) {
    //monthly
    (holder as PremiumPlanViewHolder).price_premium_monthly.text = skuWithMonthlyCycle.pricePerTimeUnit
    // The monthly price is the plain pricePerTimeUnit text, unlike the spannable yearly price.
    holder.price_premium_monthly_2.text = skuWithMonthlyCycle.pricePerTimeUnit

    //info about subscriptions in general
    holder.offer_premium_monthly.text = skuWithMonthlyCycle.subscriptionInfoSpannable()
    holder.offer_premium_monthly_2.text = skuWithMonthlyCycle.subscriptionInfoSpannable()
}
