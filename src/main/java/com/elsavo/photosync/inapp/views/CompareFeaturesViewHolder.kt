/*
 * Keeps a two-column plan comparison table (Plus and Premium) inside a RecyclerView item, with
 * exactly one column highlighted at a time. The init block looks up every cell, title and tick
 * image once, then gives each cell a click handler that highlights its own column and clears the
 * other. The four private select and deselect methods share one flag, plusSelected. Each of them
 * rewrites the flag and reports it to the optional listener before restyling its column. The
 * starting state is Plus, applied at the end of init.
 */
package com.elsavo.photosync.inapp.views

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.R
import com.elsavo.photosync.views.RoundedLinearLayout

/**
 * Each tap always runs one select method and one deselect method for opposite columns, so the two
 * styling paths never leave both columns highlighted or both cleared.
 */
class CompareFeaturesViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * Looked up in init, but this class attaches no click handler to it and never changes it.
     */
    lateinit var show_pricing_options: AppCompatButton

    lateinit var compare_features_frame: RoundedLinearLayout

    lateinit var plus_title: AppCompatTextView
    lateinit var plus_description_1: AppCompatTextView
    lateinit var plus_description_2: AppCompatTextView

    /**
     * The nine tappable Plus rows, title row included. Each one selects Plus when tapped and gets
     * the Plus highlight background while Plus is selected.
     */
    lateinit var plus_title_cell: RelativeLayout
    lateinit var plus_no_ads_cell: RelativeLayout
    lateinit var plus_nas_cell: RelativeLayout
    lateinit var plus_autotransfer_cell: RelativeLayout
    lateinit var plus_exclusive_cell: RelativeLayout
    lateinit var plus_cross_cell: RelativeLayout
    lateinit var plus_futurefeatures_cell: RelativeLayout
    lateinit var plus_futureandroid_cell: RelativeLayout
    lateinit var plus_bugfixes_cell: RelativeLayout

    lateinit var premium_title: AppCompatTextView
    lateinit var premium_description_1: AppCompatTextView
    lateinit var premium_description_2: AppCompatTextView

    /**
     * The nine tappable Premium rows, laid out and handled the same way as the Plus rows but with
     * the Premium colors.
     */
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
     * Plus has tick images on only four rows (no ads, NAS and cloud, future Android, bug fixes),
     * so only these four swap drawables when Plus is toggled; the other Plus rows change only
     * their background.
     */
    lateinit var tick_no_ads_plus: AppCompatImageView
    lateinit var tick_nas_and_cloud_plus: AppCompatImageView
    lateinit var tick_futureandroid_plus: AppCompatImageView
    lateinit var tick_bugfixes_plus: AppCompatImageView

    /**
     * Premium has a tick on each of its eight feature rows; its title row has none.
     */
    lateinit var tick_no_ads_premium: AppCompatImageView
    lateinit var tick_nas_and_cloud_premium: AppCompatImageView
    lateinit var tick_autotransfer_premium: AppCompatImageView
    lateinit var tick_exclusive_premium: AppCompatImageView
    lateinit var tick_crossplatform_premium: AppCompatImageView
    lateinit var tick_futurefeatures_premium: AppCompatImageView
    lateinit var tick_futureandroid_premium: AppCompatImageView
    lateinit var tick_bugfixes_premium: AppCompatImageView

    // starting selection is Plus
    private var plusSelected: Boolean = true

    /**
     * Both getters read the single plusSelected flag, so isPlusSelected and isPremiumSelected are
     * always opposite and there is no state where neither or both columns count as selected.
     */
    val isPlusSelected: Boolean
        get() = plusSelected

    val isPremiumSelected: Boolean
        get() = !plusSelected

    /**
     * linearLayout, buttons_frame and compare_features_frame are only looked up here; nothing in
     * this class reads or changes them afterwards.
     */
    lateinit var linearLayout: LinearLayout
    lateinit var buttons_frame: LinearLayoutCompat

    /**
     * Runs once per holder. Property initializers and init blocks run in declaration order, so
     * plusSelected is already true here, while listener, declared further down, is still unset.
     */
    init {
        linearLayout = itemView.findViewById(R.id.featurelevel_layout)

        buttons_frame = itemView.findViewById(R.id.buttons_frame)

        compare_features_frame = itemView.findViewById(R.id.compare_features_frame)

        // Plus column elements and clicks
        plus_title = itemView.findViewById(R.id.plus_title)
        plus_description_1 = itemView.findViewById(R.id.plus_description_1)
        // Only the first Plus description is filled in code, from the feature_lifetime string; the
        // second Plus line and both Premium lines keep the text from the layout.
        plus_description_1.setText(itemView.getResources().getString(R.string.feature_lifetime))
        plus_description_2 = itemView.findViewById(R.id.plus_description_2)

        plus_title_cell = itemView.findViewById(R.id.plus_title_cell)
        // Every Plus cell gets this same handler: highlight Plus, then clear Premium. Both calls
        // store true in plusSelected and each notifies the listener, so one tap reports true
        // twice; swapping the two calls would change only the order of redraws. Tapping the column
        // that is already selected restyles it again and still notifies.
        plus_title_cell.setOnClickListener(View.OnClickListener { v ->
            selectPlusColumn()
            deselectPremiumColumn()
        })

        plus_no_ads_cell = itemView.findViewById(R.id.plus_no_ads_cell)
        plus_no_ads_cell.setOnClickListener(View.OnClickListener { v ->
            selectPlusColumn()
            deselectPremiumColumn()
        })

        plus_nas_cell = itemView.findViewById(R.id.plus_nas_cell)
        plus_nas_cell.setOnClickListener(View.OnClickListener { v ->
            selectPlusColumn()
            deselectPremiumColumn()
        })

        plus_autotransfer_cell = itemView.findViewById(R.id.plus_autotransfer_cell)
        plus_autotransfer_cell.setOnClickListener(View.OnClickListener { v ->
            selectPlusColumn()
            deselectPremiumColumn()
        })

        plus_exclusive_cell = itemView.findViewById(R.id.plus_exclusive_cell)
        plus_exclusive_cell.setOnClickListener(View.OnClickListener { v ->
            selectPlusColumn()
            deselectPremiumColumn()
        })

        plus_cross_cell = itemView.findViewById(R.id.plus_cross_cell)
        plus_cross_cell.setOnClickListener(View.OnClickListener { v ->
            selectPlusColumn()
            deselectPremiumColumn()
        })

        plus_futurefeatures_cell = itemView.findViewById(R.id.plus_futurefeatures_cell)
        plus_futurefeatures_cell.setOnClickListener(View.OnClickListener { v ->
            selectPlusColumn()
            deselectPremiumColumn()
        })

        plus_futureandroid_cell = itemView.findViewById(R.id.plus_futureandroid_cell)
        plus_futureandroid_cell.setOnClickListener(View.OnClickListener { v ->
            selectPlusColumn()
            deselectPremiumColumn()
        })

        plus_bugfixes_cell = itemView.findViewById(R.id.plus_bugfixes_cell)
        plus_bugfixes_cell.setOnClickListener(View.OnClickListener { v ->
            selectPlusColumn()
            deselectPremiumColumn()
        })

        // Premium column elements and clicks
        premium_title = itemView.findViewById(R.id.premium_title)
        premium_description_1 = itemView.findViewById(R.id.premium_description_1)
        premium_description_2 = itemView.findViewById(R.id.premium_description_2)

        premium_title_cell = itemView.findViewById(R.id.premium_title_cell)
        // Premium cells mirror the Plus handler: clear Plus, then highlight Premium. Both calls
        // store false, so one tap reports false to the listener twice.
        premium_title_cell.setOnClickListener(View.OnClickListener { v ->
            deselectPlusColumn()
            selectPremiumColumn()
        })

        premium_no_ads_cell = itemView.findViewById(R.id.premium_no_ads_cell)
        premium_no_ads_cell.setOnClickListener(View.OnClickListener { v ->
            deselectPlusColumn()
            selectPremiumColumn()
        })

        premium_nas_cell = itemView.findViewById(R.id.premium_nas_cell)
        premium_nas_cell.setOnClickListener(View.OnClickListener { v ->
            deselectPlusColumn()
            selectPremiumColumn()
        })

        premium_autotransfer_cell = itemView.findViewById(R.id.premium_autotransfer_cell)
        premium_autotransfer_cell.setOnClickListener(View.OnClickListener { v ->
            deselectPlusColumn()
            selectPremiumColumn()
        })

        premium_exclusive_cell = itemView.findViewById(R.id.premium_exclusive_cell)
        premium_exclusive_cell.setOnClickListener(View.OnClickListener { v ->
            deselectPlusColumn()
            selectPremiumColumn()
        })

        premium_cross_cell = itemView.findViewById(R.id.premium_cross_cell)
        premium_cross_cell.setOnClickListener(View.OnClickListener { v ->
            deselectPlusColumn()
            selectPremiumColumn()
        })

        premium_futurefeatures_cell = itemView.findViewById(R.id.premium_futurefeatures_cell)
        premium_futurefeatures_cell.setOnClickListener(View.OnClickListener { v ->
            deselectPlusColumn()
            selectPremiumColumn()
        })

        premium_futureandroid_cell = itemView.findViewById(R.id.premium_futureandroid_cell)
        premium_futureandroid_cell.setOnClickListener(View.OnClickListener { v ->
            deselectPlusColumn()
            selectPremiumColumn()
        })

        premium_bugfixes_cell = itemView.findViewById(R.id.premium_bugfixes_cell)
        premium_bugfixes_cell.setOnClickListener(View.OnClickListener { v ->
            deselectPlusColumn()
            selectPremiumColumn()
        })

        show_pricing_options = itemView.findViewById(R.id.show_pricing_options)

        // all the various ticks that change their image on selection
        tick_no_ads_plus = itemView.findViewById(R.id.tick_no_ads_plus)
        tick_nas_and_cloud_plus =
            itemView.findViewById(R.id.tick_nas_and_cloud_plus)
        tick_futureandroid_plus = itemView.findViewById(R.id.tick_futureandroid_plus)
        tick_bugfixes_plus = itemView.findViewById(R.id.tick_bugfixes_plus)

        tick_no_ads_premium = itemView.findViewById(R.id.tick_no_ads_premium)
        tick_nas_and_cloud_premium = itemView.findViewById(R.id.tick_nas_and_cloud_premium)
        tick_autotransfer_premium = itemView.findViewById(R.id.tick_autotransfer_premium)
        tick_exclusive_premium = itemView.findViewById(R.id.tick_exclusive_premium)
        tick_crossplatform_premium = itemView.findViewById(R.id.tick_crossplatform_premium)
        tick_futurefeatures_premium = itemView.findViewById(R.id.tick_futurefeatures_premium)
        tick_futureandroid_premium = itemView.findViewById(R.id.tick_futureandroid_premium)
        tick_bugfixes_premium = itemView.findViewById(R.id.tick_bugfixes_premium)

        // Applies the starting Plus styling. The listener cannot have been set yet while the
        // constructor runs, so this starting selection is never reported; code that sets listener
        // later has to read isPlusSelected to learn the current plan.
        selectPlusColumn()
        deselectPremiumColumn()
    }

    /**
     * Stores true rather than false, because clearing Premium means Plus is the choice; the Plus
     * handlers pair it with selectPlusColumn, which stores the same value. It then resets the
     * Premium title to the plain title color, all nine Premium cells to a transparent background
     * and all eight Premium ticks to the plain tick drawable.
     */
    private fun deselectPremiumColumn() {
        plusSelected = true
        // listener is a mutable property, so Kotlin cannot smart-cast it after the null check and
        // the !! is needed, as in the other three methods. With no listener set, only the flag and
        // the styling change.
        if (listener != null) {
            listener!!.onPlanSelectionChanged(plusSelected)
        }
        premium_title.setTextColor(
            itemView.getResources().getColor(R.color.TBFeatureLevelPricingTitleColor)
        )
        premium_title_cell.setBackgroundResource(R.color.transparent)

        premium_no_ads_cell.setBackgroundResource(R.color.transparent)
        premium_nas_cell.setBackgroundResource(R.color.transparent)
        premium_autotransfer_cell.setBackgroundResource(R.color.transparent)
        premium_exclusive_cell.setBackgroundResource(R.color.transparent)
        premium_cross_cell.setBackgroundResource(R.color.transparent)
        premium_futurefeatures_cell.setBackgroundResource(R.color.transparent)
        premium_futureandroid_cell.setBackgroundResource(R.color.transparent)
        premium_bugfixes_cell.setBackgroundResource(R.color.transparent)

        tick_no_ads_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        tick_nas_and_cloud_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        tick_autotransfer_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        tick_exclusive_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        tick_crossplatform_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        tick_futurefeatures_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        tick_futureandroid_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
        tick_bugfixes_premium.setImageResource(R.drawable.v_pricingplan_icon_tick)
    }

    /**
     * Stores false, meaning Premium is chosen, and notifies the listener. It then paints the
     * Premium title with the Premium highlight text color, all nine Premium cells with the Premium
     * highlight background and the eight ticks with the Premium tick drawable. It does not touch
     * the Plus column, so it depends on deselectPlusColumn running alongside it.
     */
    private fun selectPremiumColumn() {
        plusSelected = false
        if (listener != null) {
            listener!!.onPlanSelectionChanged(plusSelected)
        }
        premium_title.setTextColor(
            itemView.getResources()
                .getColor(R.color.TBFeatureLevelPricingTitlePremiumHighlightColor)
        )
        premium_title_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPremiumHighlightColor)

        premium_no_ads_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPremiumHighlightColor)
        premium_nas_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPremiumHighlightColor)
        premium_autotransfer_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPremiumHighlightColor)
        premium_exclusive_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPremiumHighlightColor)
        premium_cross_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPremiumHighlightColor)
        premium_futurefeatures_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPremiumHighlightColor)
        premium_futureandroid_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPremiumHighlightColor)
        premium_bugfixes_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPremiumHighlightColor)

        tick_no_ads_premium.setImageResource(R.drawable.v_pricingplan_icon_tick_premium)
        tick_nas_and_cloud_premium.setImageResource(R.drawable.v_pricingplan_icon_tick_premium)
        tick_autotransfer_premium.setImageResource(R.drawable.v_pricingplan_icon_tick_premium)
        tick_exclusive_premium.setImageResource(R.drawable.v_pricingplan_icon_tick_premium)
        tick_crossplatform_premium.setImageResource(R.drawable.v_pricingplan_icon_tick_premium)
        tick_futurefeatures_premium.setImageResource(R.drawable.v_pricingplan_icon_tick_premium)
        tick_futureandroid_premium.setImageResource(R.drawable.v_pricingplan_icon_tick_premium)
        tick_bugfixes_premium.setImageResource(R.drawable.v_pricingplan_icon_tick_premium)
    }

    /**
     * Stores false, the same value selectPremiumColumn stores, since clearing Plus means Premium
     * is chosen. It restyles the Plus column with the plain title color, transparent backgrounds
     * on all nine cells and the plain tick on its four tick images.
     */
    private fun deselectPlusColumn() {
        plusSelected = false
        if (listener != null) {
            listener!!.onPlanSelectionChanged(plusSelected)
        }
        plus_title.setTextColor(
            itemView.getResources().getColor(R.color.TBFeatureLevelPricingTitleColor)
        )
        plus_title_cell.setBackgroundResource(R.color.transparent)

        plus_no_ads_cell.setBackgroundResource(R.color.transparent)
        plus_nas_cell.setBackgroundResource(R.color.transparent)
        plus_autotransfer_cell.setBackgroundResource(R.color.transparent)
        plus_exclusive_cell.setBackgroundResource(R.color.transparent)
        plus_cross_cell.setBackgroundResource(R.color.transparent)
        plus_futurefeatures_cell.setBackgroundResource(R.color.transparent)
        plus_futureandroid_cell.setBackgroundResource(R.color.transparent)
        plus_bugfixes_cell.setBackgroundResource(R.color.transparent)

        tick_nas_and_cloud_plus.setImageResource(R.drawable.v_pricingplan_icon_tick)
        tick_no_ads_plus.setImageResource(R.drawable.v_pricingplan_icon_tick)
        tick_futureandroid_plus.setImageResource(R.drawable.v_pricingplan_icon_tick)
        tick_bugfixes_plus.setImageResource(R.drawable.v_pricingplan_icon_tick)
    }

    /**
     * Counterpart of selectPremiumColumn for the Plus side. It stores true, notifies the listener
     * and applies the Plus highlight text color, cell background and tick drawable, leaving the
     * Premium column alone.
     */
    private fun selectPlusColumn() {
        plusSelected = true
        if (listener != null) {
            listener!!.onPlanSelectionChanged(plusSelected)
        }
        plus_title.setTextColor(
            itemView.getResources().getColor(R.color.TBFeatureLevelPricingTitlePlusHighlightColor)
        )
        plus_title_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)

        plus_no_ads_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        plus_nas_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        plus_autotransfer_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        plus_exclusive_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        plus_cross_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        plus_futurefeatures_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        plus_futureandroid_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)
        plus_bugfixes_cell.setBackgroundResource(R.color.TBFeatureLevelPricingTableCellPlusHighlightColor)

        // The Plus tick drawable is a separate resource from the Premium one, so each highlighted
        // column shows its own tick while the cleared column falls back to the shared plain tick.
        tick_nas_and_cloud_plus.setImageResource(R.drawable.v_pricingplan_icon_tick_plus)
        tick_no_ads_plus.setImageResource(R.drawable.v_pricingplan_icon_tick_plus)
        tick_futureandroid_plus.setImageResource(R.drawable.v_pricingplan_icon_tick_plus)
        tick_bugfixes_plus.setImageResource(R.drawable.v_pricingplan_icon_tick_plus)
    }

    /**
     * Optional receiver of selection changes, set from outside after construction. Each tap runs
     * two of the private methods, so it is called twice per tap with the same value; it is not
     * called for the starting Plus state.
     */
    var listener: CompareFeaturesPlanChangeListener? = null

    interface CompareFeaturesPlanChangeListener {
        /**
         * plusSelected is true for Plus and false for Premium. The empty default body means an
         * implementation that does not override this method receives nothing.
         */
        fun onPlanSelectionChanged(plusSelected: Boolean) {}
    }
}
