/*
 * Binds a monthly SKU by using its precomputed pricePerTimeUnit directly, with no string resource
 * formatting. Both offer views are set from the subscription info spannable.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PremiumPlanViewHolder

/**
 * Throws ClassCastException if the holder is not a PremiumPlanViewHolder.
 */
internal suspend fun bindMonthlyPricePerTimeUnit(holder: RecyclerView.ViewHolder, sku: SkuObject) {
    (holder as PremiumPlanViewHolder).price_premium_monthly.text =
        sku.pricePerTimeUnit
    holder.price_premium_monthly_2.text =
        sku.pricePerTimeUnit
    holder.offer_premium_monthly.text =
        sku.subscriptionInfoSpannable()
    holder.offer_premium_monthly_2.text =
        sku.subscriptionInfoSpannable()
}
