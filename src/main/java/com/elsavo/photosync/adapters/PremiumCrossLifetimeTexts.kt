/*
 * Fills both cross-lifetime price labels of a premium plan row with the same spannable price text.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PremiumPlanViewHolder

/**
 * The holder must be a PremiumPlanViewHolder or the cast throws. During a discounted sale the
 * upgraders SKU is passed as the comparison SKU, otherwise the regular cross-lifetime SKU. Either
 * may be null, and spannableLifetimePrice decides what to show then.
 */
fun premiumCrossLifetimeTexts(
    holder: RecyclerView.ViewHolder,
    featureLevelAdapter: FeatureLevelAdapter,
    skuLifetimeCross: SkuObject,
    isDiscountedSalePeriod: Boolean,
    premiumCrossLifetimeUpgraders: SkuObject?,
    premiumCrossLifetime: SkuObject?

) {
    (holder as PremiumPlanViewHolder).price_premium_cross_lifetime.text =
        featureLevelAdapter.spannableLifetimePrice(skuLifetimeCross, if (isDiscountedSalePeriod) premiumCrossLifetimeUpgraders else premiumCrossLifetime)
    (holder).price_premium_cross_lifetime_2.text =
        featureLevelAdapter.spannableLifetimePrice(skuLifetimeCross, if (isDiscountedSalePeriod) premiumCrossLifetimeUpgraders else premiumCrossLifetime)

}
