/*
 * Writes the lifetime-price resource, formatted with the SKU price, into both Android lifetime
 * price views of a PremiumPlanViewHolder.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PremiumPlanViewHolder

internal fun bindPremiumLifetimeAndroidPrices(
    holder: RecyclerView.ViewHolder,
    adapter: FeatureLevelAdapter,
    sku: SkuObject,
) {
    val premiumHolder = holder as PremiumPlanViewHolder
    // Each view formats the resource on its own call, so both views end up with the same plain,
    // unstyled text.
    premiumHolder.price_premium_android_lifetime.text =
        String.format(adapter.context.resources.getString(R.string.feature_price_lifetime), sku.price)
    premiumHolder.price_premium_android_lifetime_2.text =
        String.format(adapter.context.resources.getString(R.string.feature_price_lifetime), sku.price)
}
