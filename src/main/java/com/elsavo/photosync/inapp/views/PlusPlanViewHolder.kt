/*
 * Binds the views of a plan-comparison item once, when the holder is created. It finds two
 * purchase blocks and a comparison table inside the item view and keeps each child view in a
 * public lateinit field. The two purchase blocks are built from the same child IDs, so each
 * block's children are looked up inside their own container. After the lookups, the constructor
 * styles the table so that the plus column is highlighted and the premium column is plain. That
 * styling runs only during construction, so any later change to these views has to go through the
 * public fields.
 */
package com.elsavo.photosync.inapp.views

import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TableLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.R

/**
 * Has no bind method, so any per-item data such as prices, texts or click listeners has to be
 * written through its fields after construction.
 */
class PlusPlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Looked up directly on the item view, not inside one of the containers below.
     */
    lateinit var linearLayout: LinearLayout
    /**
     * Fields ending in _first come from the purchase_first block and those ending in _second from
     * purchase_second. Each pair points at views with the same ID that sit in different
     * containers.
     */
    lateinit var radio_plus_lifetime_first: RadioButton
    lateinit var description_plus_lifetime_first: AppCompatTextView
    lateinit var price_plus_lifetime_first: AppCompatTextView
    lateinit var buy_button_first: AppCompatButton
    lateinit var restore_purchases_first: AppCompatTextView
    lateinit var account_first: AppCompatTextView
    lateinit var radio_plus_lifetime_second: RadioButton
    lateinit var description_plus_lifetime_second: AppCompatTextView
    lateinit var price_plus_lifetime_second: AppCompatTextView
    lateinit var buy_button_second: AppCompatButton
    lateinit var restore_purchases_second: AppCompatTextView
    lateinit var account_second: AppCompatTextView
    /**
     * Views of the comparison table, each found within the table layout. The plus_* and premium_*
     * cells form two parallel columns, with one cell per feature row and a title cell at the top.
     */
    lateinit var cell_header_comparison: AppCompatTextView
    lateinit var plus_title: AppCompatTextView
    lateinit var plus_description_1: AppCompatTextView
    lateinit var plus_description_2: AppCompatTextView
    lateinit var plus_title_cell: RelativeLayout
    lateinit var plus_no_ads_cell: RelativeLayout
    lateinit var plus_nas_cell: RelativeLayout
    lateinit var plus_autotransfer_cell: RelativeLayout
    lateinit var plus_exclusive_cell: RelativeLayout
    lateinit var plus_cross_cell: RelativeLayout
    lateinit var plus_futurefeatures_cell: RelativeLayout
    lateinit var plus_futureandroid_cell: RelativeLayout
    lateinit var plus_bugfixes_cell: RelativeLayout

    /**
     * Premium-column counterparts of the plus fields above; selectPlusColumn gives all of these
     * the unhighlighted look.
     */
    lateinit var premium_title: AppCompatTextView
    lateinit var premium_description_1: AppCompatTextView
    lateinit var premium_description_2: AppCompatTextView
    lateinit var premium_title_cell: RelativeLayout
    lateinit var premium_no_ads_cell: RelativeLayout
    lateinit var premium_nas_cell: RelativeLayout
    lateinit var premium_autotransfer_cell: RelativeLayout
    lateinit var premium_exclusive_cell: RelativeLayout
    lateinit var premium_cross_cell: RelativeLayout
    lateinit var premium_futurefeatures_cell: RelativeLayout
    lateinit var premium_futureandroid_cell: RelativeLayout
    lateinit var premium_bugfixes_cell: RelativeLayout

    /**
     * Tick icons for the plus column. They get a different drawable from the premium ticks so that
     * they match the column highlight.
     */
    lateinit var tick_no_ads_plus: AppCompatImageView
    lateinit var tick_nas_and_cloud_plus: AppCompatImageView
    lateinit var tick_futurefeatures_plus: AppCompatImageView
    lateinit var tick_futureandroid_plus: AppCompatImageView
    lateinit var tick_bugfixes_plus: AppCompatImageView

    /**
     * Tick icons for the premium column; selectPlusColumn sets all eight of them to the plain tick
     * drawable.
     */
    lateinit var tick_no_ads_premium: AppCompatImageView
    lateinit var tick_nas_and_cloud_premium: AppCompatImageView
    lateinit var tick_autotransfer_premium: AppCompatImageView
    lateinit var tick_exclusive_premium: AppCompatImageView
    lateinit var tick_crossplatform_premium: AppCompatImageView
    lateinit var tick_futurefeatures_premium: AppCompatImageView
    lateinit var tick_futureandroid_premium: AppCompatImageView
    lateinit var tick_bugfixes_premium: AppCompatImageView

    /**
     * Every field that selectPlusColumn reads must be assigned here before that call, because
     * reading a lateinit property that was never assigned throws
     * UninitializedPropertyAccessException.
     */
    init {
        this.linearLayout = itemView.findViewById<LinearLayout>(R.id.featurelevel_layout)
        // Both containers hold children with identical IDs. Calling findViewById on itemView would
        // return the first match in tree order for both blocks, so the lookups below search each
        // container separately.
        val purchase_first = itemView.findViewById<LinearLayout>(R.id.purchase_first)
        val purchase_second = itemView.findViewById<LinearLayout>(R.id.purchase_second)
        this.radio_plus_lifetime_first = purchase_first.findViewById<RadioButton>(R.id.radio_plus_lifetime)
        // Starts with the lifetime option selected in each block, so the radio button already
        // shows a choice before the user touches it.
        this.radio_plus_lifetime_first.setChecked(true)
        this.description_plus_lifetime_first = purchase_first.findViewById<AppCompatTextView>(R.id.description_plus_lifetime)
        this.price_plus_lifetime_first = purchase_first.findViewById<AppCompatTextView>(R.id.price_plus_lifetime)
        this.buy_button_first = purchase_first.findViewById<AppCompatButton>(R.id.buy_button)
        this.restore_purchases_first = purchase_first.findViewById<AppCompatTextView>(R.id.restore_purchases)
        this.account_first    = purchase_first.findViewById<AppCompatTextView>(R.id.account)
        this.radio_plus_lifetime_second = purchase_second.findViewById<RadioButton>(R.id.radio_plus_lifetime)
        this.radio_plus_lifetime_second.setChecked(true)
        this.description_plus_lifetime_second = purchase_second.findViewById<AppCompatTextView>(R.id.description_plus_lifetime)
        this.price_plus_lifetime_second = purchase_second.findViewById<AppCompatTextView>(R.id.price_plus_lifetime)
        this.buy_button_second = purchase_second.findViewById<AppCompatButton>(R.id.buy_button)
        this.restore_purchases_second = purchase_second.findViewById<AppCompatTextView>(R.id.restore_purchases)
        this.account_second    = purchase_second.findViewById<AppCompatTextView>(R.id.account)

        // Scoping these lookups to the table means only views under the table are searched for the
        // cell, title and tick IDs.
        val tableLayout = itemView.findViewById<TableLayout>(R.id.feature_level_compare_features_table)
        this.cell_header_comparison = tableLayout.findViewById<AppCompatTextView>(R.id.cell_header_comparison)
        this.plus_title = tableLayout.findViewById<AppCompatTextView>(R.id.plus_title)
        this.plus_description_1 = tableLayout.findViewById<AppCompatTextView>(R.id.plus_description_1)
        // Replaces the text from the layout with the feature_lifetime string. The string is
        // resolved through the table's resources, so it follows the current locale and
        // configuration.
        this.plus_description_1.text = tableLayout.resources.getString(R.string.feature_lifetime)
        this.plus_description_2 = tableLayout.findViewById<AppCompatTextView>(R.id.plus_description_2)
        this.plus_title_cell = tableLayout.findViewById<RelativeLayout>(R.id.plus_title_cell)
        this.plus_no_ads_cell = tableLayout.findViewById<RelativeLayout>(R.id.plus_no_ads_cell)
        this.plus_nas_cell = tableLayout.findViewById<RelativeLayout>(R.id.plus_nas_cell)
        this.plus_autotransfer_cell = tableLayout.findViewById<RelativeLayout>(R.id.plus_autotransfer_cell)
        this.plus_exclusive_cell = tableLayout.findViewById<RelativeLayout>(R.id.plus_exclusive_cell)
        this.plus_cross_cell = tableLayout.findViewById<RelativeLayout>(R.id.plus_cross_cell)
        this.plus_futurefeatures_cell = tableLayout.findViewById<RelativeLayout>(R.id.plus_futurefeatures_cell)
        this.plus_futureandroid_cell = tableLayout.findViewById<RelativeLayout>(R.id.plus_futureandroid_cell)
        this.plus_bugfixes_cell = tableLayout.findViewById<RelativeLayout>(R.id.plus_bugfixes_cell)
        this.premium_title = tableLayout.findViewById<AppCompatTextView>(R.id.premium_title)
        this.premium_description_1 = tableLayout.findViewById<AppCompatTextView>(R.id.premium_description_1)
        this.premium_description_2 = tableLayout.findViewById<AppCompatTextView>(R.id.premium_description_2)
        this.premium_title_cell = tableLayout.findViewById<RelativeLayout>(R.id.premium_title_cell)
        this.premium_no_ads_cell = tableLayout.findViewById<RelativeLayout>(R.id.premium_no_ads_cell)
        this.premium_nas_cell = tableLayout.findViewById<RelativeLayout>(R.id.premium_nas_cell)
        this.premium_autotransfer_cell = tableLayout.findViewById<RelativeLayout>(R.id.premium_autotransfer_cell)
        this.premium_exclusive_cell = tableLayout.findViewById<RelativeLayout>(R.id.premium_exclusive_cell)
        this.premium_cross_cell = tableLayout.findViewById<RelativeLayout>(R.id.premium_cross_cell)
        this.premium_futurefeatures_cell = tableLayout.findViewById<RelativeLayout>(R.id.premium_futurefeatures_cell)
        this.premium_futureandroid_cell = tableLayout.findViewById<RelativeLayout>(R.id.premium_futureandroid_cell)
        this.premium_bugfixes_cell = tableLayout.findViewById<RelativeLayout>(R.id.premium_bugfixes_cell)
        this.tick_no_ads_plus = tableLayout.findViewById<AppCompatImageView>(R.id.tick_no_ads_plus)
        this.tick_nas_and_cloud_plus = tableLayout.findViewById<AppCompatImageView>(R.id.tick_nas_and_cloud_plus)
        this.tick_futureandroid_plus = tableLayout.findViewById<AppCompatImageView>(R.id.tick_futureandroid_plus)
        this.tick_bugfixes_plus = tableLayout.findViewById<AppCompatImageView>(R.id.tick_bugfixes_plus)
        this.tick_no_ads_premium = tableLayout.findViewById<AppCompatImageView>(R.id.tick_no_ads_premium)
        this.tick_nas_and_cloud_premium = tableLayout.findViewById<AppCompatImageView>(R.id.tick_nas_and_cloud_premium)
        this.tick_autotransfer_premium = tableLayout.findViewById<AppCompatImageView>(R.id.tick_autotransfer_premium)
        this.tick_exclusive_premium = tableLayout.findViewById<AppCompatImageView>(R.id.tick_exclusive_premium)
        this.tick_crossplatform_premium = tableLayout.findViewById<AppCompatImageView>(R.id.tick_crossplatform_premium)
        this.tick_futurefeatures_premium = tableLayout.findViewById<AppCompatImageView>(R.id.tick_futurefeatures_premium)
        this.tick_futureandroid_premium = tableLayout.findViewById<AppCompatImageView>(R.id.tick_futureandroid_premium)
        this.tick_bugfixes_premium = tableLayout.findViewById<AppCompatImageView>(R.id.tick_bugfixes_premium)

        // Called last, after every view that selectPlusColumn touches has been assigned; calling
        // it earlier would throw on the first unassigned field it reads.
        selectPlusColumn()
    }

    /**
     * Sets the full look of both columns rather than only the plus column, so the result is the
     * same whatever state the views were in before. For example, a premium cell that had the
     * highlight background goes back to transparent, and its tick goes back to the plain drawable.
     */
    private fun selectPlusColumn() {

        // Resources.getColor turns the colour resource into an ARGB int for setTextColor. In
        // contrast, setBackgroundResource below takes the resource ID itself and builds the
        // background from it.
        this.plus_title.setTextColor(itemView.resources.getColor(R.color.TBFeatureLevelPricingTitlePlusHighlightColor))
        this.plus_title_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        // All nine plus cells, including the title cell, use the same highlight colour, so the
        // column reads as one continuous band.
        this.plus_no_ads_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        this.plus_nas_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        this.plus_autotransfer_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        this.plus_exclusive_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        this.plus_cross_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        this.plus_futurefeatures_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        this.plus_futureandroid_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        this.plus_bugfixes_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        // Ticks in the highlighted column use the plus tick variant.
        this.tick_no_ads_plus.setImageResource(R.drawable.v_pricingplan_icon_tick_plus)
        this.tick_nas_and_cloud_plus.setImageResource(R.drawable.v_pricingplan_icon_tick_plus)
        this.tick_futureandroid_plus.setImageResource(R.drawable.v_pricingplan_icon_tick_plus)
        this.tick_bugfixes_plus.setImageResource(R.drawable.v_pricingplan_icon_tick_plus)

        // The premium title goes back to the normal title colour so that it no longer competes
        // with the highlighted plus title.
        this.premium_title.setTextColor(itemView.resources.getColor(R.color.TBFeatureLevelPricingTitleColor))
        // Transparent backgrounds let the table's own background show through the premium cells.
        this.premium_title_cell.setBackgroundResource(R.color.transparent)
        this.premium_no_ads_cell.setBackgroundResource(R.color.transparent)
        this.premium_nas_cell.setBackgroundResource(R.color.transparent)
        this.premium_autotransfer_cell.setBackgroundResource(R.color.transparent)
        this.premium_exclusive_cell.setBackgroundResource(R.color.transparent)
        this.premium_cross_cell.setBackgroundResource(R.color.transparent)
        this.premium_futurefeatures_cell.setBackgroundResource(R.color.transparent)
        this.premium_futureandroid_cell.setBackgroundResource(R.color.transparent)
        this.premium_bugfixes_cell.setBackgroundResource(R.color.transparent)
        // Premium ticks use the default tick drawable, which contrasts with the plus variant set
        // above.
        this.tick_no_ads_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        this.tick_nas_and_cloud_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        this.tick_autotransfer_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        this.tick_exclusive_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        this.tick_crossplatform_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        this.tick_futurefeatures_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        this.tick_futureandroid_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        this.tick_bugfixes_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)

    }
}
