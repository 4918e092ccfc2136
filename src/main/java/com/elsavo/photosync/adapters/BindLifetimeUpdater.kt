package com.elsavo.photosync.adapters

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.views.CompareFeaturesViewHolder

internal class BindLifetimeUpdater
/**
 * Constructor for the updater
 *
 * @param holder
 * @param adapter
 * @param sku
 */
(
        /** The view holder that contains the part that needs to be updated */
        private val holder: RecyclerView.ViewHolder, private
/** The adapter that owns the view holder
 */
val adapter: FeatureLevelAdapter, private val sku: SkuObject) {


    // Fills the same plus fields as BindUpgraderLifetimeUpdater: the lifetime label, then the
    // unformatted SKU price. A non-CompareFeaturesViewHolder holder throws.
    fun update() {
        (holder as CompareFeaturesViewHolder).plus_description_1.text = adapter.context.resources.getString(R.string.feature_lifetime)
        holder.plus_description_2.text = sku.price
    }

}
