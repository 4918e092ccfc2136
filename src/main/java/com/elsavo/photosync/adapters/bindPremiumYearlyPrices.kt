/*
 * Copies the yearly SKU's spannable price per time unit and its subscription info into the
 * duplicated price and offer views of a PremiumPlanViewHolder. Unlike the other binders, it needs
 * no adapter or context.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PremiumPlanViewHolder

internal fun bindPremiumYearlyPrices(
    holder: RecyclerView.ViewHolder,
    sku: SkuObject,
) {
    val premiumHolder = holder as PremiumPlanViewHolder
    premiumHolder.price_premium_yearly.text = sku.spannablePricePerTimeUnit
    premiumHolder.price_premium_yearly_2.text = sku.spannablePricePerTimeUnit
    premiumHolder.offer_premium_yearly.text = sku.subscriptionInfoSpannable()
    premiumHolder.offer_premium_yearly_2.text = sku.subscriptionInfoSpannable()
}
