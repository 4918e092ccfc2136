/*
 * Fills both lifetime price views of a premium plan row with the SKU price placed into the
 * feature_price_lifetime string resource.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PremiumPlanViewHolder

/**
 * The holder must be a PremiumPlanViewHolder or the cast throws. java.lang.String.format uses the
 * default locale, and the template receives one argument, sku.price.
 */
internal suspend fun bindLifetimePrices(
    holder: RecyclerView.ViewHolder,
    adapter: FeatureLevelAdapter,
    sku: SkuObject
) {
    (holder as PremiumPlanViewHolder).price_premium_cross_lifetime.text =
        java.lang.String.format(
            adapter.context.resources
                .getString(R.string.feature_price_lifetime),
            sku.price
        )
    holder.price_premium_cross_lifetime_2.text =
        java.lang.String.format(
            adapter.context.resources
                .getString(R.string.feature_price_lifetime),
            sku.price
        )
}
