/*
 * Shows add-on purchases from an AbstractDataProvider as a RecyclerView list made of section
 * headers, single add-on rows and bundle rows. The item's viewType picks the layout in
 * onCreateViewHolder, and onBindViewHolder sends each row to the header binder or the purchase
 * binder. The purchase binder fills the text, gets the coloured status from getAttributedStatus
 * and picks a symbol from the paid flag, hasBundle and the trial expiry. Taps on a row or its menu
 * indicator open a popup from openContextMenu whose items open the store URL or start or remove a
 * trial through PhotoSyncPrefs. All reads go through the shared mProvider, which setDataProvider
 * replaces and then refreshes the whole list.
 */
package com.elsavo.photosync.adapters

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.AssetManager
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.resourceTranslation
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.menu.CustomMenuItem
import com.elsavo.menu.CustomMenuPopup
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.AddOnPurchaseActivity
import com.elsavo.photosync.inapp.maintenance.AbstractDataProvider
import com.elsavo.photosync.inapp.maintenance.AddOnPurchase
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.apache.log4j.Logger
import java.io.File
import java.io.IOException
import java.util.GregorianCalendar
import java.util.Locale

/**
 * The activity is used for resources, for starting store intents, as the popup context and for its
 * trial message contracts; a null provider gives an empty list.
 */
class AddOnPurchaseListAdapter(activity: AddOnPurchaseActivity, provider: AbstractDataProvider?) : RecyclerView.Adapter<AddOnPurchaseListAdapter.ViewHolder>() {
    /**
     * Null means no rows; each method copies it into a local before checking for null, so the
     * check and the later use see the same provider.
     */
    private var mProvider: AbstractDataProvider? = null
    val activity: AddOnPurchaseActivity

    /**
     * One holder class serves all three layouts, so every view looked up by id is nullable and
     * stays null when the inflated layout lacks that id.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var title: AppCompatTextView?
        var subtitle: AppCompatTextView?
        var noAds: AppCompatTextView?
        var status: AppCompatTextView?
        var addOnSymbol: AppCompatImageView?
        var thumbnail: AppCompatImageView?
        var menu_indicator: AppCompatImageView?
        var rowBackground: LinearLayoutCompat?

        init {
            title = v.findViewById(R.id.title)
            subtitle = v.findViewById(R.id.subtitle)
            noAds = v.findViewById(R.id.adfree)
            status = v.findViewById(R.id.status)
            addOnSymbol = v.findViewById(R.id.addon_symbol)
            thumbnail = v.findViewById(R.id.list_image)
            menu_indicator = v.findViewById(R.id.menu_indicator)
            // The tint is applied once when the holder is created, not on every bind, because
            // recycling keeps the holder's views.
            if (menu_indicator != null) {
                menu_indicator!!.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBToolbarIconColorLight, R.color.TBToolbarIconColorLight)
            }
            // Section header rows show their text in a separate view
            v.findViewById<AppCompatTextView>(R.id.inapp_header)?.let { title = it }
            // Only rows whose layout has this id get the click listener that opens the popup.
            rowBackground = v.findViewById(R.id.rowbackground)
        }
    }

    /**
     * Passing null empties the list; notifyDataSetChanged rebinds every visible row, so items
     * whose paid state changes hasBundle are redrawn too.
     */
    fun setDataProvider(provider: AbstractDataProvider?) {
        mProvider = provider
        this.notifyDataSetChanged()
    }

    /**
     * Purchased and unpurchased rows share one layout, and binding tells them apart; an unknown
     * type throws, but getItemViewType falls back to ITEM_VIEW_TYPE_IAP_PURCHASE, so a missing
     * item still gets a purchase row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v: View = when (viewType) {
            ITEM_VIEW_TYPE_IAP_PURCHASE, ITEM_VIEW_TYPE_IAP_PURCHASED -> inflater.inflate(R.layout.addon_purchase_row, parent, false)
            ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASE, ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASED -> inflater.inflate(R.layout.addon_bundle_row, parent, false)
            ITEM_VIEW_TYPE_SECTION_HEADER -> inflater.inflate(R.layout.addon_purchase_section_header, parent, false)
            else -> throw IllegalStateException("Unexpected viewType (= " + viewType + ")")
        }
        return ViewHolder(v)
    }

    /**
     * Other view types cannot reach this point, because onCreateViewHolder throws for them.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder.itemViewType) {
            ITEM_VIEW_TYPE_IAP_PURCHASE, ITEM_VIEW_TYPE_IAP_PURCHASED, ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASE, ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASED -> onBindInAppPurchaseViewHolder(holder, position)
            ITEM_VIEW_TYPE_SECTION_HEADER -> onBindSectionHeaderViewHolder(holder, position)
        }
    }

    /**
     * Only the title is set; in the header layout holder.title points at the inapp_header view.
     */
    private fun onBindSectionHeaderViewHolder(holder: ViewHolder, position: Int) {
        val provider = mProvider
        val item : AbstractDataProvider.Data?
        if (provider != null) {
            item = provider.getItem(position)
        } else {
            item = null
        }
        if (provider != null && item != null) {
            val titleTV : AppCompatTextView? = holder.title
            if (titleTV != null) {
                titleTV.setText(item.title)
            }
        }
    }

    /**
     * With no provider or a null item, the recycled row is left showing whatever it was last bound
     * to.
     */
    private fun onBindInAppPurchaseViewHolder(holder: ViewHolder, position: Int) {
        val dataProvider : AbstractDataProvider? = mProvider
        val item : AbstractDataProvider.Data?
        if (dataProvider != null) {
            item = dataProvider.getItem(position)
        } else {
            item = null
        }
        if (dataProvider != null && item != null) {
            val rowBackground: LinearLayoutCompat? = holder.rowBackground
            if (rowBackground != null) {
                // The listener captures this bind's item; the popup is anchored to the menu
                // indicator rather than the row, and nothing opens when the item has no iap.
                rowBackground.setOnClickListener(object : View.OnClickListener {
                    public override fun onClick(v: View) {
                        item.iap?.let {
                            openContextMenu(it, holder.menu_indicator)
                        }
                    }
                })
            }
            val iap = item.iap
            if (iap != null) {
                val thumbnailIv: AppCompatImageView? = holder.thumbnail
                if (thumbnailIv != null) {
                    thumbnailIv.setImageResource(PhotoSyncPrefs.getDrawableResource(iap.thumbnailURL))
                }
                val titleTV: AppCompatTextView? = holder.title
                if (titleTV != null) {
                    titleTV.setText(iap.title)
                }
                // Rows with the SKU that hasBundle treats as the bundle get ", " appended to their
                // description; other rows show the description unchanged.
                if (iap.sku == "com.elsavo.photosync.fullfeatured") {
                    val subtitleTV: AppCompatTextView? = holder.subtitle
                    if (subtitleTV != null) {
                        subtitleTV.setText(iap.description + ", ")
                    }
                } else {
                    val subtitleTV: AppCompatTextView? = holder.subtitle
                    if (subtitleTV != null) {
                        subtitleTV.setText(iap.description)
                    }
                }
                val noAdsTV: AppCompatTextView?
                if (!iap.isExternal) {
                    noAdsTV = holder.noAds
                    if (noAdsTV != null) {
                        noAdsTV.setText(resourceTranslation(R.string.no_ads))
                    }
                } else {
                    noAdsTV = holder.noAds
                    if (noAdsTV != null) {
                        noAdsTV.setText("")
                    }
                }
                val menuIndicatorIv: AppCompatImageView? = holder.menu_indicator
                if (menuIndicatorIv != null) {
                    // Here the tapped indicator itself becomes the popup anchor.
                    menuIndicatorIv.setOnClickListener(object : View.OnClickListener {
                        public override fun onClick(v: View) {
                            openContextMenu(iap, v)
                        }
                    })
                }
                val statusTV: AppCompatTextView? = holder.status
                // Unlike the other views, status is dereferenced with !!, so every purchase and
                // bundle layout must contain R.id.status.
                statusTV!!.setText(getAttributedStatus(iap))
                // Since && binds tighter than ||, this reads (not paid and no bundle) or external:
                // an external add-on always takes this branch even when paid, and a non-external
                // one takes it only when neither it nor the bundle is paid.
                if (!iap.isPayed && !hasBundle() || iap.isExternal) {
                    if (iap.trial > 0) {
                        // trial holds the expiry time in seconds
                        val trialExpires: GregorianCalendar = GregorianCalendar()
                        // trial holds seconds, so it is scaled to milliseconds; for example
                        // 1,700,000,000 becomes 1,700,000,000,000 ms.
                        trialExpires.setTimeInMillis(iap.trial * 1000)
                        val today: GregorianCalendar = GregorianCalendar()
                        // A negative compareTo means the expiry is already in the past, so the
                        // expired symbol is shown; an expiry at or after now shows the running
                        // symbol.
                        if (trialExpires.compareTo(today) < 0) {
                            val addOnSymbolIV3: AppCompatImageView? = holder.addOnSymbol
                            if (addOnSymbolIV3 != null) {
                                addOnSymbolIV3.setVisibility(View.VISIBLE)
                            }
                            val addOnSymbolIV3_2: AppCompatImageView? = holder.addOnSymbol
                            if (addOnSymbolIV3_2 != null) {
                                addOnSymbolIV3_2.setImageResource(R.drawable.addon_trial_expired)
                            }
                        } else {
                            val addOnSymbolIV3: AppCompatImageView? = holder.addOnSymbol
                            if (addOnSymbolIV3 != null) {
                                addOnSymbolIV3.setVisibility(View.VISIBLE)
                            }
                            val addOnSymbolIV3_2: AppCompatImageView? = holder.addOnSymbol
                            if (addOnSymbolIV3_2 != null) {
                                addOnSymbolIV3_2.setImageResource(R.drawable.addon_trial_running)
                            }
                        }
                    } else {
                        // A trial of zero or less means no trial, so the symbol is hidden;
                        // INVISIBLE keeps its space so the row layout does not shift.
                        val addOnSymbolIV3: AppCompatImageView? = holder.addOnSymbol
                        if (addOnSymbolIV3 != null) {
                            addOnSymbolIV3.setVisibility(View.INVISIBLE)
                        }
                    }
                } else {
                    // Reached when a non-external add-on is paid itself or covered by a paid
                    // bundle.
                    val addOnSymbolIV: AppCompatImageView? = holder.addOnSymbol
                    if (addOnSymbolIV != null) {
                        addOnSymbolIV.setVisibility(View.VISIBLE)
                    }
                    val addOnSymbolIV2: AppCompatImageView? = holder.addOnSymbol
                    if (addOnSymbolIV2 != null) {
                        addOnSymbolIV2.setImageResource(R.drawable.addon_purchased)
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh popup on each tap: external add-ons offer only Get, the bundle SKU offers
     * only the store, and every other add-on offers the store plus Start trial while its trial
     * value is exactly 0.
     */
    fun openContextMenu(iap: AddOnPurchase, v: View?) {
        val builder: CustomMenuPopup.Builder = CustomMenuPopup.Builder(activity, v).triggerOnAnchorClick(false).forceLightTheme()
        if (iap.isExternal) {
            val menuItem: CustomMenuItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.get_label))
            menuItem.setId(MENU_ITEM_ID_GET)
            menuItem.setEnabled(true)
            builder.addMenuItem(menuItem)
        } else if (iap.sku == "com.elsavo.photosync.fullfeatured") {
            val menuItem2: CustomMenuItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.goto_store))
            menuItem2.setId(MENU_ITEM_ID_GOTO_STORE)
            menuItem2.setEnabled(true)
            builder.addMenuItem(menuItem2)
        } else {
            val menuItem2: CustomMenuItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.goto_store))
            menuItem2.setId(MENU_ITEM_ID_GOTO_STORE)
            menuItem2.setEnabled(true)
            builder.addMenuItem(menuItem2)
            // Any nonzero trial value, whether running or expired, hides the Start trial item, so
            // a trial can be started only once from here.
            if (iap.trial == 0L) {
                val trialItem: CustomMenuItem = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.start_trial))
                trialItem.setId(MENU_ITEM_ID_START_TRIAL)
                trialItem.setEnabled(true)
                builder.addMenuItem(trialItem)
            }
        }
        builder.setMinWidth(PhotoSyncApp.px(200))
        builder.setHeight(PhotoSyncApp.getIntegerDimen(R.dimen.modify_selection_menu_height))
        builder.setOnClick(object : CustomClickCallbackInterface {
            override fun call(view: View, id: Int) {
                when (id) {
                    // Each handler checks isEnabled, while every item this method adds is created
                    // enabled.
                    MENU_ITEM_ID_GET -> if (view.isEnabled) {
                        // ACTION_VIEW lets the system pick a handler for the store URL; when none
                        // exists, the ActivityNotFoundException is only logged and the tap has no
                        // visible effect.
                        val storeurl: Uri = Uri.parse(iap.storeUrl)
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, storeurl)
                            activity.startActivity(intent)
                        } catch (anf: ActivityNotFoundException) {
                            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(anf, "There is no app installed that is able to handle web URLs: "))
                        }
                    }

                    // This handler does the same as Get: both open iap.storeUrl.
                    MENU_ITEM_ID_GOTO_STORE -> if (view.isEnabled) {
                        val storeurl: Uri = Uri.parse(iap.storeUrl)
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, storeurl)
                            activity.startActivity(intent)
                        } catch (anf:  ActivityNotFoundException) {
                            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(anf, "There is no app installed that is able to handle web URLs: "))
                        }
                    }

                    MENU_ITEM_ID_START_TRIAL -> if (view.isEnabled) {
                        // Only these three SKUs get a trial dialog, each with the activity's
                        // matching contract; any other SKU makes the tap do nothing.
                        when (iap.sku) {
                            "com.elsavo.photosync.photoservices" -> PhotoSyncPrefs.showTrialMessage(iap.sku, activity, activity.photoservicesTrialMessageContract, true)
                            "com.elsavo.photosync.autotransfer"  -> PhotoSyncPrefs.showTrialMessage(iap.sku, activity, activity.autotransferTrialMessageContract, true)
                            "com.elsavo.photosync.nas"           -> PhotoSyncPrefs.showTrialMessage(iap.sku, activity, activity.nasTrialMessageContract, true)
                        }
                    }

                    // The three SKUs map to the activity's matching remove contracts, in the same
                    // way as Start trial.
                    MENU_ITEM_ID_REMOVE_TRIAL -> if (view.isEnabled) {
                        when (iap.sku) {
                            "com.elsavo.photosync.photoservices" -> PhotoSyncPrefs.removeTrialMessage(iap.sku, activity, activity.removePhotoservicesTrialMessageContract, true)
                            "com.elsavo.photosync.autotransfer"  -> PhotoSyncPrefs.removeTrialMessage(iap.sku, activity, activity.removeAutotransferTrialMessageContract, true)
                            "com.elsavo.photosync.nas"           -> PhotoSyncPrefs.removeTrialMessage(iap.sku, activity, activity.removeNasTrialMessageContract, true)
                        }
                    }
                }
            }
        })
        val menu: CustomMenuPopup = builder.build()
        menu.show()
    }

    /**
     * Checks run in this order: a purchased, non-external item shows the green purchased label,
     * then an expired trial shows red, then a running trial shows a countdown, and anything else
     * shows the green price. A paid external item therefore falls through to the trial or price
     * text.
     */
    fun getAttributedStatus(iap: AddOnPurchase): Spannable {
        if (iap.isPayed || hasBundle()) {
            if (!iap.isExternal) {
                // The translated label is uppercased with the device locale and coloured green
                // over its full length.
                var ss: SpannableString = SpannableString(resourceTranslation(R.string.purchased_state).uppercase(Locale.getDefault()))
                ss.setSpan(ForegroundColorSpan(activity.getResources().getColor(R.color.TBGreenColor)), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                return ss
            }
        }
        if (iap.trial > 0) {
            // trial holds the expiry time in seconds
            val trialExpires: GregorianCalendar = GregorianCalendar()
            trialExpires.setTimeInMillis(iap.trial * 1000)
            val today: GregorianCalendar = GregorianCalendar()
            if (trialExpires.compareTo(today) < 0) {
                var ss: SpannableString = SpannableString(resourceTranslation(R.string.trial_expired).uppercase(Locale.getDefault()))
                ss.setSpan(ForegroundColorSpan(activity.getResources().getColor(R.color.TBRedColor)), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                return ss
            } else {
                // Remaining time in days, falling back to hours and then minutes
                var timediff: Long = trialExpires.getTimeInMillis() - today.getTimeInMillis()
                var numberOfTimeUnit: Long
                var pattern: String
                // Uses the largest whole unit that is not zero: 2.5 days gives 2 days, 5 hours
                // gives 0 days and then 5 hours, 40 minutes gives 40 minutes, and under one minute
                // gives 0 minutes.
                if ((timediff / (24 * 3600 * 1000)).also({ numberOfTimeUnit = it }) == 0L) {
                    numberOfTimeUnit = timediff / (3600 * 1000)
                    if (numberOfTimeUnit == 0L) {
                        numberOfTimeUnit = timediff / (60 * 1000)
                        // The count chooses the plural form, and the same count is formatted into
                        // the chosen pattern below.
                        pattern = activity.getResources().getQuantityString(R.plurals.no_of_minutes, numberOfTimeUnit.toInt())
                    } else {
                        pattern = activity.getResources().getQuantityString(R.plurals.no_of_hours, numberOfTimeUnit.toInt())
                    }
                } else {
                    pattern = activity.getResources().getQuantityString(R.plurals.no_of_days, numberOfTimeUnit.toInt())
                }
                var trialExpiresString: String = activity.getResources().getString(R.string.trial_expires)
                // The plural pattern is filled with the count, that phrase is placed into the
                // trial_expires format, and then the whole result is uppercased.
                trialExpiresString = trialExpiresString.format(String.format(pattern, numberOfTimeUnit)).uppercase(Locale.getDefault())
                var ss: SpannableString = SpannableString(trialExpiresString)
                // The uppercased phrase is found in the uppercased sentence; lastIndexOf picks its
                // last occurrence if the text repeats it, and only that span is coloured red.
                val timeStringPos: Int = StringBuffer(trialExpiresString).lastIndexOf(String.format(pattern, numberOfTimeUnit).uppercase(Locale.getDefault()))
                ss.setSpan(ForegroundColorSpan(activity.getResources().getColor(R.color.TBRedColor)), timeStringPos, timeStringPos + String.format(pattern, numberOfTimeUnit).length, 0)
                return ss
            }
        } else {
            // The price is uppercased with Locale.ROOT, not the device locale, so the result does
            // not depend on locale casing rules.
            var ss: SpannableString = SpannableString(iap.price.uppercase(Locale.ROOT))
            ss.setSpan(ForegroundColorSpan(activity.getResources().getColor(R.color.TBGreenColor)), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return ss
        }
    }

    /**
     * Scans the whole provider on each call and returns true at the first paid item with the
     * bundle SKU. Each purchase-row bind calls it twice, through the symbol check and
     * getAttributedStatus. No provider, or a NullPointerException during the scan, gives false.
     */
    fun hasBundle(): Boolean {
        var bundlePurchased = false
        try {
            val provider: AbstractDataProvider? = mProvider
            if (provider != null) {
                val count: Int = provider.getCount()
                for (i in 0 until count) {
                    val item: AbstractDataProvider.Data? = provider.getItem(i)
                    if (item != null) {
                        val iap: AddOnPurchase? = item.iap
                        if (iap != null) {
                            if (iap.sku == "com.elsavo.photosync.fullfeatured") {
                                if (iap.isPayed) {
                                    bundlePurchased = true
                                    break
                                }
                            }
                        }
                    }
                }
            }
        } catch (npe: NullPointerException) {
            bundlePurchased = false
        }
        return bundlePurchased
    }

    /**
     * With no provider the list is empty, so no binder runs.
     */
    override fun getItemCount(): Int {
        val provider: AbstractDataProvider? = mProvider
        if (provider != null) {
            return provider.getCount()
        } else {
            return 0
        }
    }

    /**
     * The type comes from the provider's Data.viewType, and null items fall back to the purchase
     * type so that onCreateViewHolder never throws for them.
     */
    public override fun getItemViewType(position: Int): Int {
        val provider: AbstractDataProvider? = mProvider
        if (provider != null) {
            val item: AbstractDataProvider.Data? = provider.getItem(position)
            if (item != null) {
                return item.viewType
            } else {
                return ITEM_VIEW_TYPE_IAP_PURCHASE
            }
        } else {
            return ITEM_VIEW_TYPE_IAP_PURCHASE
        }
    }

    companion object {
        /**
         * These ids are given to the popup items with setId and matched in the click callback, so
         * each one must stay unique.
         */
        const val MENU_ITEM_ID_GET: Int = 0
        const val MENU_ITEM_ID_GOTO_STORE: Int = 1
        const val MENU_ITEM_ID_START_TRIAL: Int = 2
        const val MENU_ITEM_ID_REMOVE_TRIAL: Int = 3
        /**
         * These must match the viewType values the provider stores in each Data; the header type
         * is 10, apart from the four row types.
         */
        private const val ITEM_VIEW_TYPE_IAP_PURCHASE: Int = 0
        private const val ITEM_VIEW_TYPE_IAP_PURCHASED: Int = 1
        private const val ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASE: Int = 2
        private const val ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASED: Int = 3
        private const val ITEM_VIEW_TYPE_SECTION_HEADER: Int = 10
        @Suppress("unused")
        private fun assetExists(assets: AssetManager, path: String): Boolean {
            var exists = false
            try {
                val f = File(path)
                val parent = f.parent ?: ""
                val entryName = f.name
                val names = assets.list(parent)
                if (null != names && names.isNotEmpty()) {
                    for (name in names) {
                        exists = exists or (entryName == name)
                        if (exists) {
                            break
                        }
                    }
                }
            } catch (e: IOException) {
                exists = false
            }
            return exists
        }
        /**
         * This is the logger name used when no app can open a store URL.
         */
        internal val TAG: String = "AddOnPurchaseListAdapter"
    }

    /**
     * This block runs after the property initializers, so the null set on mProvider cannot
     * overwrite the provider that setDataProvider stores here.
     */
    init {
        this.activity = activity
        setDataProvider(provider)
    }
}
