package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.CompareFeaturesViewHolder

/**
 * The holder must be a CompareFeaturesViewHolder. Only the two premium description fields are
 * rewritten.
 */
internal class BindUpgraderPremiumUpdater
/**
 * Constructor for the updater
 *
 * @param holder : ViewHolder that needs to be updates
 * @param adapter
 * @param sku
 */
(
        /** The view holder that contains the part that needs to be updated */
        private val holder: RecyclerView.ViewHolder, private
/** The adapter that owns the view holder
 */
val adapter: FeatureLevelAdapter, private val sku: SkuObject) {

    fun update() {
        (holder as CompareFeaturesViewHolder).premium_description_1.text = adapter.context.resources.getString(R.string.feature_price_from)

        // The format string receives the price first and the period time unit second, so its
        // placeholders must follow that order.
        val fromText = String.format(adapter.context.resources.getString(R.string.feature_price_per_timeunit), sku.price, sku.subscriptionPeriodTimeunit())
        holder.premium_description_2.text = fromText
    }

}
