/*
 * Fills both Android lifetime price views of a PremiumPlanViewHolder with the adapter's spannable
 * lifetime price. That text is built from the SKU and an upgraders SKU, which may be null.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PremiumPlanViewHolder

internal fun bindPremiumLifetimePrices(
    holder: RecyclerView.ViewHolder,
    adapter: FeatureLevelAdapter,
    sku: SkuObject,
    premiumLifetimeUpgraders: SkuObject?,
) {
    val premiumHolder = holder as PremiumPlanViewHolder
    premiumHolder.price_premium_android_lifetime.text =
        adapter.spannableLifetimePrice(sku, premiumLifetimeUpgraders)
    premiumHolder.price_premium_android_lifetime_2.text =
        adapter.spannableLifetimePrice(sku, premiumLifetimeUpgraders)
}
