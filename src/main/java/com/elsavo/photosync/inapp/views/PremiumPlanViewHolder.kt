/*
 * Binds the widgets of one premium-plan list item and keeps two copies of a four-plan picker
 * showing the same choice. The item holds two purchase sections whose children share the same ids,
 * so each section's widgets are found by searching inside that section's container, which gives
 * paired fields where the second copy ends in _2 or _second. Each plan's radio button gets a
 * change listener that, when it becomes checked, unchecks the other three plans and applies the
 * same choice in the other section. The price, description, discount and offer labels only check
 * their plan's radio on click. Yearly starts checked in both sections, and the buy, restore and
 * account views are bound without listeners.
 */
package com.elsavo.photosync.inapp.views

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.R

/**
 * Every view is resolved and every listener attached once, in init, so all properties are ready
 * once the holder is constructed. Nothing in the class resets the selection, so a checked plan
 * stays checked if the holder is reused for another position.
 */
class PremiumPlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    // UI elements
    lateinit var linearLayout: LinearLayout

    /**
     * The same heading id is looked up in the first section for this field and in the second
     * section for the next one.
     */
    lateinit var heading_premium_plan: androidx.appcompat.widget.AppCompatTextView
    lateinit var heading_premium_plan_2: androidx.appcompat.widget.AppCompatTextView

    /**
     * Container of the optional-tier text in the first section; its paragraph is then searched
     * inside this container, not across the whole item.
     */
    lateinit var v_feature_description_optional_tier_first: LinearLayout
    lateinit var v_feature_description_optional_tier_para_1_first: androidx.appcompat.widget.AppCompatTextView
    lateinit var v_feature_description_optional_tier_second: LinearLayout
    lateinit var v_feature_description_optional_tier_para_1_second: androidx.appcompat.widget.AppCompatTextView

    /**
     * Found on the whole item; the description heading below is searched only inside this
     * container.
     */
    lateinit var what_you_get_premium: androidx.appcompat.widget.LinearLayoutCompat
    lateinit var heading_premium_plan_description: androidx.appcompat.widget.AppCompatTextView

    /**
     * Unlike most views here these are nullable, so callers need safe calls; this class binds them
     * but attaches no listener to them.
     */
    var learn_more_wifi_cameras: androidx.appcompat.widget.AppCompatButton? = null
    var learn_more_photosync_camera: androidx.appcompat.widget.AppCompatButton? = null
    var learn_more_manage_like_a_pro: androidx.appcompat.widget.AppCompatButton? = null
    var learn_more_client_side_encryption: androidx.appcompat.widget.AppCompatButton? = null
    var learn_more_autotransfer: androidx.appcompat.widget.AppCompatButton? = null

    /**
     * Bound from the whole item and not from either purchase section; no handlers are set on these
     * containers here.
     */
    lateinit var feature_description_flashair: RelativeLayout
    lateinit var feature_description_autotransfer: RelativeLayout
    lateinit var feature_description_manage_like_a_pro: RelativeLayout
    lateinit var feature_description_s3: RelativeLayout
    lateinit var feature_description_wifi_cameras: RelativeLayout
    lateinit var exclusive_upcoming_features_50: LinearLayout
    lateinit var feature_description_client_side_encryption: RelativeLayout

    // Android Lifetime
    lateinit var radio_premium_android_lifetime: androidx.appcompat.widget.AppCompatRadioButton
    lateinit var radio_premium_android_lifetime_2: androidx.appcompat.widget.AppCompatRadioButton
    lateinit var price_premium_android_lifetime: androidx.appcompat.widget.AppCompatTextView
    /**
     * Nullable, and its click listener is attached with a safe call, so a section without this
     * view simply gets no listener; the other discount fields work the same way.
     */
    var discount_premium_android_lifetime: androidx.appcompat.widget.AppCompatTextView? = null
    lateinit var description_premium_android_lifetime: androidx.appcompat.widget.AppCompatTextView
    lateinit var price_premium_android_lifetime_2: androidx.appcompat.widget.AppCompatTextView
    var discount_premium_android_lifetime_2: androidx.appcompat.widget.AppCompatTextView? = null
    lateinit var description_premium_android_lifetime_2: androidx.appcompat.widget.AppCompatTextView

    // Cross-platform Lifetime
    lateinit var radio_premium_cross_lifetime: androidx.appcompat.widget.AppCompatRadioButton
    lateinit var radio_premium_cross_lifetime_2: androidx.appcompat.widget.AppCompatRadioButton
    lateinit var price_premium_cross_lifetime: androidx.appcompat.widget.AppCompatTextView
    var discount_premium_cross_lifetime: androidx.appcompat.widget.AppCompatTextView? = null
    lateinit var description_premium_cross_lifetime: androidx.appcompat.widget.AppCompatTextView
    lateinit var price_premium_cross_lifetime_2: androidx.appcompat.widget.AppCompatTextView
    var discount_premium_cross_lifetime_2: androidx.appcompat.widget.AppCompatTextView? = null
    lateinit var description_premium_cross_lifetime_2: androidx.appcompat.widget.AppCompatTextView

    // Monthly Subscription
    lateinit var radio_premium_monthly: androidx.appcompat.widget.AppCompatRadioButton
    lateinit var radio_premium_monthly_2: androidx.appcompat.widget.AppCompatRadioButton
    lateinit var price_premium_monthly: androidx.appcompat.widget.AppCompatTextView
    /**
     * The monthly plan has an offer label but no discount field, while yearly has both; every one
     * of these labels routes its tap to the same radio.
     */
    lateinit var offer_premium_monthly: androidx.appcompat.widget.AppCompatTextView
    lateinit var description_premium_monthly: androidx.appcompat.widget.AppCompatTextView
    lateinit var price_premium_monthly_2: androidx.appcompat.widget.AppCompatTextView
    lateinit var offer_premium_monthly_2: androidx.appcompat.widget.AppCompatTextView
    lateinit var description_premium_monthly_2: androidx.appcompat.widget.AppCompatTextView

    // Yearly Subscription
    lateinit var radio_premium_yearly: androidx.appcompat.widget.AppCompatRadioButton
    lateinit var radio_premium_yearly_2: androidx.appcompat.widget.AppCompatRadioButton
    lateinit var price_premium_yearly: androidx.appcompat.widget.AppCompatTextView
    var discount_premium_yearly: androidx.appcompat.widget.AppCompatTextView? = null
    lateinit var offer_premium_yearly: androidx.appcompat.widget.AppCompatTextView
    lateinit var description_premium_yearly: androidx.appcompat.widget.AppCompatTextView
    lateinit var price_premium_yearly_2: androidx.appcompat.widget.AppCompatTextView
    var discount_premium_yearly_2: androidx.appcompat.widget.AppCompatTextView? = null
    lateinit var offer_premium_yearly_2: androidx.appcompat.widget.AppCompatTextView
    lateinit var description_premium_yearly_2: androidx.appcompat.widget.AppCompatTextView

    /**
     * Bound from the first section, while the trio below comes from the second; this class sets no
     * click handlers on either.
     */
    lateinit var buy_button_first: androidx.appcompat.widget.AppCompatButton
    lateinit var restore_purchases_first: androidx.appcompat.widget.AppCompatTextView
    lateinit var account_first: androidx.appcompat.widget.AppCompatTextView

    lateinit var buy_button_second: androidx.appcompat.widget.AppCompatButton
    lateinit var restore_purchases_second: androidx.appcompat.widget.AppCompatTextView
    lateinit var account_second: androidx.appcompat.widget.AppCompatTextView

    init {
        // Looked up on the whole item, independent of the two purchase sections.
        linearLayout = itemView.findViewById(R.id.featurelevel_layout)

        val premiumView: View = itemView

        // Two purchase sections that share the same element ids
        val premiumPurchaseFirstView: LinearLayout = premiumView.findViewById(R.id.purchase_first)
        val premiumPurchaseSecondView: LinearLayout = premiumView.findViewById(R.id.purchase_second)

        // Because the two sections repeat ids, searching itemView directly would make both fields
        // of a pair resolve to whichever copy findViewById meets first. Scoping each lookup to its
        // container is what makes the _2 fields separate views.
        heading_premium_plan = premiumPurchaseFirstView.findViewById(R.id.heading_premium_plan)
        heading_premium_plan_2 = premiumPurchaseSecondView.findViewById(R.id.heading_premium_plan)

        v_feature_description_optional_tier_first = premiumPurchaseFirstView.findViewById(R.id.feature_description_optional_tier)
        // Searched inside the tier container just found, so it picks that section's own paragraph.
        v_feature_description_optional_tier_para_1_first = v_feature_description_optional_tier_first.findViewById(R.id.optional_tier_para_1)
        v_feature_description_optional_tier_second = premiumPurchaseSecondView.findViewById(R.id.feature_description_optional_tier)
        v_feature_description_optional_tier_para_1_second = v_feature_description_optional_tier_second.findViewById(R.id.optional_tier_para_1)

        what_you_get_premium = premiumView.findViewById(R.id.what_you_get_premium)
        heading_premium_plan_description = what_you_get_premium.findViewById(R.id.heading_premium_plan_description)

        // These lookups use the whole item rather than a section, so if an id occurs in both
        // sections only the first match findViewById finds is bound.
        learn_more_wifi_cameras = premiumView.findViewById(R.id.learn_more_wifi_cameras)
        learn_more_photosync_camera = premiumView.findViewById(R.id.learn_more_photosync_camera)
        learn_more_manage_like_a_pro = premiumView.findViewById(R.id.learn_more_manage_like_a_pro)
        learn_more_client_side_encryption = premiumView.findViewById(R.id.learn_more_client_side_encryption)
        learn_more_autotransfer = premiumView.findViewById(R.id.learn_more_autotransfer)

        feature_description_flashair = premiumView.findViewById(R.id.feature_description_flashair)
        feature_description_autotransfer = premiumView.findViewById(R.id.feature_description_autotransfer)
        feature_description_manage_like_a_pro = premiumView.findViewById(R.id.feature_description_manage_like_a_pro)
        feature_description_s3 = premiumView.findViewById(R.id.feature_description_s3)
        feature_description_wifi_cameras = premiumView.findViewById(R.id.feature_description_wifi_cameras)
        exclusive_upcoming_features_50 = premiumView.findViewById(R.id.exclusive_upcoming_features_50)
        feature_description_client_side_encryption = premiumView.findViewById(R.id.feature_description_client_side_encryption)

        // When PhotoSync Premium (Android) is selected in the first purchase view, automatically select it in the second purchase view
        radio_premium_android_lifetime = premiumPurchaseFirstView.findViewById(R.id.radio_premium_android_lifetime)
        // The initial state is set before the listener is attached, so no callback runs during
        // init. That order matters: the listener reads radio_premium_cross_lifetime and all the _2
        // radios, which are still unassigned lateinit properties here and would throw if touched.
        radio_premium_android_lifetime.isChecked = false
        // Acts only when b is true; when another listener unchecks this radio, b is false and
        // nothing happens. Example: with yearly selected, tapping this radio checks it and clears
        // the other three first-section radios. It then sets radio_premium_android_lifetime_2
        // true, whose listener re-sets this radio (no change, so no callback) and clears yearly_2.
        // The cascade stops because CompoundButton only notifies a listener when its checked state
        // really changes.
        radio_premium_android_lifetime.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                radio_premium_cross_lifetime.isChecked = false
                radio_premium_monthly.isChecked = false
                radio_premium_yearly.isChecked = false

                radio_premium_android_lifetime_2.isChecked = true
                radio_premium_cross_lifetime_2.isChecked = false
                radio_premium_monthly_2.isChecked = false
                radio_premium_yearly_2.isChecked = false
            }
        }
        price_premium_android_lifetime =
            premiumPurchaseFirstView.findViewById(R.id.price_premium_android_lifetime)
        // Tapping the price label checks this radio, which runs the listener above, so the second
        // section follows as well.
        price_premium_android_lifetime.setOnClickListener {
            radio_premium_android_lifetime.isChecked = true
        }
        description_premium_android_lifetime =
            premiumPurchaseFirstView.findViewById(R.id.description_premium_android_lifetime)
        description_premium_android_lifetime.setOnClickListener {
            radio_premium_android_lifetime.isChecked = true
        }
        discount_premium_android_lifetime =
            premiumPurchaseFirstView.findViewById(R.id.discount_premium_android_lifetime)
        // A safe call, because the discount view is nullable; without it the listener would simply
        // be missing for this label.
        discount_premium_android_lifetime?.setOnClickListener {
            radio_premium_android_lifetime.isChecked = true
        }

        // When PhotoSync Premium (Cross-platform) is selected in the first purchase view, automatically select it in the second purchase view
        radio_premium_cross_lifetime = premiumPurchaseFirstView.findViewById(R.id.radio_premium_cross_lifetime)
        radio_premium_cross_lifetime.isChecked = false
        // Same pattern as the Android lifetime listener; only the plan set to true differs. Adding
        // a plan means updating all eight radio listeners in both sections, or the one-choice rule
        // breaks.
        radio_premium_cross_lifetime.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                radio_premium_android_lifetime.isChecked = false
                radio_premium_monthly.isChecked = false
                radio_premium_yearly.isChecked = false

                radio_premium_android_lifetime_2.isChecked = false
                radio_premium_cross_lifetime_2.isChecked = true
                radio_premium_monthly_2.isChecked = false
                radio_premium_yearly_2.isChecked = false
            }
        }
        price_premium_cross_lifetime = premiumPurchaseFirstView.findViewById(R.id.price_premium_cross_lifetime)
        price_premium_cross_lifetime.setOnClickListener {
            radio_premium_cross_lifetime.isChecked = true
        }
        description_premium_cross_lifetime = premiumPurchaseFirstView.findViewById(R.id.description_premium_cross_lifetime)
        description_premium_cross_lifetime.setOnClickListener {
            radio_premium_cross_lifetime.isChecked = true
        }
        discount_premium_cross_lifetime = premiumPurchaseFirstView.findViewById(R.id.discount_premium_cross_lifetime)
        discount_premium_cross_lifetime?.setOnClickListener {
            radio_premium_cross_lifetime.isChecked = true
        }

        // When PhotoSync Premium (Monthly subscription) is selected in the first purchase view, automatically select it in the second purchase view
        radio_premium_monthly = premiumPurchaseFirstView.findViewById(R.id.radio_premium_monthly)
        radio_premium_monthly.isChecked = false
        // Clears yearly and both lifetime plans in the first section, then mirrors the monthly
        // choice into the second.
        radio_premium_monthly.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                radio_premium_android_lifetime.isChecked = false
                radio_premium_cross_lifetime.isChecked = false
                radio_premium_yearly.isChecked = false

                radio_premium_android_lifetime_2.isChecked = false
                radio_premium_cross_lifetime_2.isChecked = false
                radio_premium_monthly_2.isChecked = true
                radio_premium_yearly_2.isChecked = false
            }
        }
        price_premium_monthly = premiumPurchaseFirstView.findViewById(R.id.price_premium_monthly)
        price_premium_monthly.setOnClickListener {
            radio_premium_monthly.isChecked = true
        }
        description_premium_monthly = premiumPurchaseFirstView.findViewById(R.id.description_premium_monthly)
        description_premium_monthly.setOnClickListener {
            radio_premium_monthly.isChecked = true
        }
        offer_premium_monthly = premiumPurchaseFirstView.findViewById(R.id.offer_premium_monthly)
        // The offer label is a non-null field, so its listener is attached without a safe call.
        offer_premium_monthly.setOnClickListener {
            radio_premium_monthly.isChecked = true
        }

        // When PhotoSync Premium (Yearly subscription) is selected in the first purchase view, automatically select it in the second purchase view
        radio_premium_yearly = premiumPurchaseFirstView.findViewById(R.id.radio_premium_yearly)
        // Yearly is the default choice. It is set before its listener exists, so the other
        // first-section radios keep the false set above, and the second section's default is set
        // separately at its own lookup.
        radio_premium_yearly.isChecked = true
        // Example: tapping yearly after monthly was chosen clears monthly here. It then sets
        // yearly_2 true, and yearly_2's listener clears monthly_2 and re-sets this radio without a
        // callback.
        radio_premium_yearly.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                radio_premium_android_lifetime.isChecked = false
                radio_premium_cross_lifetime.isChecked = false
                radio_premium_monthly.isChecked = false

                radio_premium_android_lifetime_2.isChecked = false
                radio_premium_cross_lifetime_2.isChecked = false
                radio_premium_monthly_2.isChecked = false
                radio_premium_yearly_2.isChecked = true
            }
        }
        price_premium_yearly = premiumPurchaseFirstView.findViewById(R.id.price_premium_yearly)
        price_premium_yearly.setOnClickListener {
            radio_premium_yearly.isChecked = true
        }
        description_premium_yearly = premiumPurchaseFirstView.findViewById(R.id.description_premium_yearly)
        description_premium_yearly.setOnClickListener {
            radio_premium_yearly.isChecked = true
        }
        discount_premium_yearly = premiumPurchaseFirstView.findViewById(R.id.discount_premium_yearly)
        // Same safe-call handling as the lifetime discount label.
        discount_premium_yearly?.setOnClickListener {
            radio_premium_yearly.isChecked = true
        }
        offer_premium_yearly = premiumPurchaseFirstView.findViewById(R.id.offer_premium_yearly)
        offer_premium_yearly.setOnClickListener {
            radio_premium_yearly.isChecked = true
        }

        // Android Lifetime
        radio_premium_android_lifetime_2 = premiumPurchaseSecondView.findViewById(R.id.radio_premium_android_lifetime)
        // Second-section radios also start unchecked before their listeners are attached. All
        // first-section radios exist by now, but later _2 radios do not, so a callback fired at
        // this point would still hit unassigned properties.
        radio_premium_android_lifetime_2.isChecked = false
        // Mirror of the first section: checking this radio checks radio_premium_android_lifetime.
        // That radio's listener then sets this one true again (no change, no callback) and clears
        // the remaining radios in both sections.
        radio_premium_android_lifetime_2.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                radio_premium_android_lifetime.isChecked = true
                radio_premium_cross_lifetime.isChecked = false
                radio_premium_monthly.isChecked = false
                radio_premium_yearly.isChecked = false

                radio_premium_cross_lifetime_2.isChecked = false
                radio_premium_monthly_2.isChecked = false
                radio_premium_yearly_2.isChecked = false
            }
        }
        price_premium_android_lifetime_2 =
            premiumPurchaseSecondView.findViewById(R.id.price_premium_android_lifetime)
        // Handlers in this section check the second section's radio, and its listener then updates
        // the first section.
        price_premium_android_lifetime_2.setOnClickListener {
            radio_premium_android_lifetime_2.isChecked = true
        }
        description_premium_android_lifetime_2 =
            premiumPurchaseSecondView.findViewById(R.id.description_premium_android_lifetime)
        description_premium_android_lifetime_2.setOnClickListener {
            radio_premium_android_lifetime_2.isChecked = true
        }
        discount_premium_android_lifetime_2 =
            premiumPurchaseSecondView.findViewById(R.id.discount_premium_android_lifetime)
        discount_premium_android_lifetime_2?.setOnClickListener {
            radio_premium_android_lifetime_2.isChecked = true
        }

        // Cross-platform Lifetime
        radio_premium_cross_lifetime_2 = premiumPurchaseSecondView.findViewById(R.id.radio_premium_cross_lifetime)
        radio_premium_cross_lifetime_2.isChecked = false
        // Checks the first section's cross-platform radio and clears every other plan in both
        // sections.
        radio_premium_cross_lifetime_2.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                radio_premium_android_lifetime.isChecked = false
                radio_premium_cross_lifetime.isChecked = true
                radio_premium_monthly.isChecked = false
                radio_premium_yearly.isChecked = false

                radio_premium_android_lifetime_2.isChecked = false
                radio_premium_monthly_2.isChecked = false
                radio_premium_yearly_2.isChecked = false
            }
        }
        price_premium_cross_lifetime_2 =
            premiumPurchaseSecondView.findViewById(R.id.price_premium_cross_lifetime)
        price_premium_cross_lifetime_2.setOnClickListener {
            radio_premium_cross_lifetime_2.isChecked = true
        }
        description_premium_cross_lifetime_2 =
            premiumPurchaseSecondView.findViewById(R.id.description_premium_cross_lifetime)
        description_premium_cross_lifetime_2.setOnClickListener {
            radio_premium_cross_lifetime_2.isChecked = true
        }
        discount_premium_cross_lifetime_2 =
            premiumPurchaseSecondView.findViewById(R.id.discount_premium_cross_lifetime)
        discount_premium_cross_lifetime_2?.setOnClickListener {
            radio_premium_cross_lifetime_2.isChecked = true
        }

        // Monthly Subscription
        radio_premium_monthly_2 = premiumPurchaseSecondView.findViewById(R.id.radio_premium_monthly)
        radio_premium_monthly_2.isChecked = false
        // Checking monthly here checks radio_premium_monthly and clears the other plans in both
        // sections.
        radio_premium_monthly_2.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                radio_premium_android_lifetime.isChecked = false
                radio_premium_cross_lifetime.isChecked = false
                radio_premium_monthly.isChecked = true
                radio_premium_yearly.isChecked = false

                radio_premium_android_lifetime_2.isChecked = false
                radio_premium_cross_lifetime_2.isChecked = false
                radio_premium_yearly_2.isChecked = false
            }
        }
        price_premium_monthly_2 = premiumPurchaseSecondView.findViewById(R.id.price_premium_monthly)
        price_premium_monthly_2.setOnClickListener {
            radio_premium_monthly_2.isChecked = true
        }
        description_premium_monthly_2 = premiumPurchaseSecondView.findViewById(R.id.description_premium_monthly)
        description_premium_monthly_2.setOnClickListener {
            radio_premium_monthly_2.isChecked = true
        }
        // Routes a tap on the second section's monthly offer label to the monthly radio of the
        // same section.
        offer_premium_monthly_2 = premiumPurchaseSecondView.findViewById(R.id.offer_premium_monthly)
        offer_premium_monthly_2.setOnClickListener {
            radio_premium_monthly_2.isChecked = true
        }

        // Yearly Subscription
        radio_premium_yearly_2 = premiumPurchaseSecondView.findViewById(R.id.radio_premium_yearly)
        // Matches the first section's yearly default so both pickers start on the same plan. If
        // only one default changed, the two sections would disagree until the first tap.
        radio_premium_yearly_2.isChecked = true
        // The last listener, attached once every radio is assigned, so any later check can safely
        // touch all eight radios.
        radio_premium_yearly_2.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                radio_premium_android_lifetime.isChecked = false
                radio_premium_cross_lifetime.isChecked = false
                radio_premium_monthly.isChecked = false
                radio_premium_yearly.isChecked = true

                radio_premium_android_lifetime_2.isChecked = false
                radio_premium_cross_lifetime_2.isChecked = false
                radio_premium_monthly_2.isChecked = false
            }
        }
        price_premium_yearly_2 = premiumPurchaseSecondView.findViewById(R.id.price_premium_yearly)
        price_premium_yearly_2.setOnClickListener {
            radio_premium_yearly_2.isChecked = true
        }
        description_premium_yearly_2 = premiumPurchaseSecondView.findViewById(R.id.description_premium_yearly)
        description_premium_yearly_2.setOnClickListener {
            radio_premium_yearly_2.isChecked = true
        }
        discount_premium_yearly_2 = premiumPurchaseSecondView.findViewById(R.id.discount_premium_yearly)
        // A safe call again, because the discount view is nullable in this section too.
        discount_premium_yearly_2?.setOnClickListener {
            radio_premium_yearly_2.isChecked = true
        }
        offer_premium_yearly_2 = premiumPurchaseSecondView.findViewById(R.id.offer_premium_yearly)
        offer_premium_yearly_2.setOnClickListener {
            radio_premium_yearly_2.isChecked = true
        }

        // Buy, restore and account are taken from each section by the same shared ids; which of
        // the two a tap came from can only be told by which field it is.
        buy_button_first = premiumPurchaseFirstView.findViewById(R.id.buy_button)
        restore_purchases_first = premiumPurchaseFirstView.findViewById(R.id.restore_purchases)
        account_first = premiumPurchaseFirstView.findViewById(R.id.account)

        // The second section's copies of the same three views, resolved inside its own container.
        buy_button_second = premiumPurchaseSecondView.findViewById(R.id.buy_button)
        restore_purchases_second = premiumPurchaseSecondView.findViewById(R.id.restore_purchases)
        account_second = premiumPurchaseSecondView.findViewById(R.id.account)
    }
}
