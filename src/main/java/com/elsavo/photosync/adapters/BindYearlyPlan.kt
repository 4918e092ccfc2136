/*
 * Binds a yearly subscription SKU to the yearly price and offer views of a premium plan row. Two
 * views show the formatted price per time unit, and two others show the subscription info
 * spannable.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PremiumPlanViewHolder

/**
 * The period label comes from sku.subscriptionPeriodTimeunit(), not from this function, so the
 * same template serves both monthly and yearly SKUs.
 */
internal suspend fun bindYearlyPlan(
    holder: RecyclerView.ViewHolder,
    adapter: FeatureLevelAdapter,
    sku: SkuObject
) {
    (holder as PremiumPlanViewHolder).price_premium_yearly.text =
        java.lang.String.format(
            adapter.context.resources
                .getString(R.string.feature_price_per_timeunit),
            sku.price,
            sku.subscriptionPeriodTimeunit()
        )
    holder.price_premium_yearly_2.text =
        java.lang.String.format(
            adapter.context.resources
                .getString(R.string.feature_price_per_timeunit),
            sku.price,
            sku.subscriptionPeriodTimeunit()
        )
    // Offer views are set after the price views, and each one receives a separately computed
    // spannable.
    holder.offer_premium_yearly.text =
        sku.subscriptionInfoSpannable()
    holder.offer_premium_yearly_2.text =
        sku.subscriptionInfoSpannable()
}
