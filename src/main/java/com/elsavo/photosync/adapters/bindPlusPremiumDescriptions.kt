/*
 * Sets the premium description pair on a PlusPlanViewHolder: a fixed "from" label, then the
 * per-time-unit string resource filled with the SKU price and its subscription period unit.
 */
package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.PlusPlanViewHolder

internal fun bindPlusPremiumDescriptions(
    holder: RecyclerView.ViewHolder,
    adapter: FeatureLevelAdapter,
    sku: SkuObject,
) {
    // The cast fails at runtime for any holder that is not a PlusPlanViewHolder.
    val plusHolder = holder as PlusPlanViewHolder
    plusHolder.premium_description_1.text =
        adapter.context.resources.getString(R.string.feature_price_from)
    plusHolder.premium_description_2.text =
        String.format(
            adapter.context.resources.getString(R.string.feature_price_per_timeunit),
            sku.price,
            sku.subscriptionPeriodTimeunit(),
        )
}
