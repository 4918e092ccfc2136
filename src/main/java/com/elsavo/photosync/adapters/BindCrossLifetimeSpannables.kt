/*
 * Shows the lifetime price on a premium plan row by writing the adapter's spannable, built from
 * the SKU and an optional upgrade SKU, into two paired views.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PremiumPlanViewHolder

internal suspend fun bindCrossLifetimeSpannables(
    holder: RecyclerView.ViewHolder,
    adapter: FeatureLevelAdapter,
    sku: SkuObject,
    premiumCrossLifetimeUpgraders: SkuObject?
) {
    (holder as PremiumPlanViewHolder).price_premium_cross_lifetime.text =
        adapter.spannableLifetimePrice(sku, premiumCrossLifetimeUpgraders)
    holder.price_premium_cross_lifetime_2.text =
        adapter.spannableLifetimePrice(sku, premiumCrossLifetimeUpgraders)
}
