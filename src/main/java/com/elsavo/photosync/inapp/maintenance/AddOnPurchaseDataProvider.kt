/*
 * Builds the fixed row list for an add-on screen once, in init, from an optional map of purchases:
 * the purchases sorted by their order field, then one section header, then three entries pointing
 * to other platforms. Each row is a DataProviderData whose getters derive view type, title and
 * flags from whether it holds a header title, a purchase or neither, and whose setters discard
 * writes. getCount and getItem only read the list built in init.
 */
package com.elsavo.photosync.inapp.maintenance

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Hashtable

class AddOnPurchaseDataProvider(private val inAppPurchases: Hashtable<String, AddOnPurchase>?) : AbstractDataProvider() {
    private val listData = ArrayList<DataProviderData>()

    /**
     * Init fills exactly one of inAppPurchase and headerTitle per row; every overridden setter is
     * empty, so assigning through Data changes nothing.
     */
    class DataProviderData(val pos: Long, val inAppPurchase: AddOnPurchase?, val headerTitle: String?) : Data() {

        override var viewType: Int
            get() = when {
                isSectionHeader -> 10 //ITEM_VIEW_TYPE_SECTION_HEADER
                // A purchased row maps to 3 for the bundle SKU and 1 otherwise; an unpurchased one
                // maps to 2 for the bundle and 0 otherwise, so an external entry with isPayed
                // false gives 0.
                iap != null -> when {
                    iap!!.isPayed -> if(iap!!.sku == "com.elsavo.photosync.fullfeatured") 3 //ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASED
                    else{
                        1//ITEM_VIEW_TYPE_IAP_PURCHASED
                    }
                    else -> when{
                        iap!!.sku == "com.elsavo.photosync.fullfeatured" -> 2//ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASE
                        else -> 0//ITEM_VIEW_TYPE_IAP_PURCHASE
                    }
                }
                else -> 10 //ITEM_VIEW_TYPE_SECTION_HEADER
            }
            set(value) {

            }

        override var id: Long
            get() = pos
            set(value) {

            }

        override var title: String?
            get() = when {
                isSectionHeader -> headerTitle
                iap != null -> iap!!.title
                else -> null
            }
            set(value) {

            }

        override var isSectionHeader: Boolean
            get() = when {
                headerTitle != null -> true
                else -> false
            }
            set(value) {

            }

        override var isRestoreButton: Boolean
            get() =
                when {
                    // True only for a row with neither a header title nor a purchase, which init
                    // never builds.
                    headerTitle == null && iap == null -> true
                    else -> false
                }
            set(value) {

            }

        override var iap: AddOnPurchase?
            get() = inAppPurchase
            set(value) {

            }
    }

    override fun getCount(): Int {
        return listData.size
    }

    init {
        // id will be in sequence
        var id: Long = 0

        // A null map adds no purchases and no header, so the external rows take ids 0, 1 and 2.
        inAppPurchases?.let { hashMap ->
            val values = ArrayList(hashMap.values)

            // sort array by 'order' field
            if (values.size > 1)
                // sortBy is stable, so purchases sharing an order value keep the Hashtable's
                // unspecified iteration order.
                values.sortBy { iap -> iap.order }

            // add views
            for ((pos, iap) in values.withIndex()) {
                val item = DataProviderData(pos = pos.toLong(), inAppPurchase = iap, headerTitle = null)
                listData.add(item)
            }
            // With three purchases they get ids 0 to 2 and id becomes 3, so the header gets 2 and
            // the external rows 3, 4 and 5; an empty map gives the header -1.
            id = values.size.toLong()

            // add header
            val item = DataProviderData(pos = id - 1, inAppPurchase = null, headerTitle = String.format(R.string.photosync_for_your_other_devices.resourceTranslation(), PhotoSyncPrefs.appName()))
            listData.add(item)
        }

        // ios
        var iap = AddOnPurchase()
        iap.sku = "com.elsavo.photosync.ios"
        iap.thumbnailURL = "inapp_external_ios"
        iap.title = String.format(R.string.sku_photosync_ios.resourceTranslation(), PhotoSyncPrefs.appName())
        iap.description = R.string.sku_photosync_ios_desc.resourceTranslation()
        iap.price = ""
        iap.storeUrl = "https://itunes.apple.com/WebObjects/MZStore.woa/wa/viewSoftware?id=APP_STORE_ID&mt=8"
        iap.isExternal = true
        // id++ passes the current value, then advances it for the next external row.
        listData.add(DataProviderData(pos = id++, inAppPurchase = iap, headerTitle = null))

        // win
        iap = AddOnPurchase()
        iap.sku = "com.elsavo.photosync.win"
        iap.thumbnailURL = "inapp_external_win"
        iap.title = String.format(R.string.sku_photosync_windows.resourceTranslation(), PhotoSyncPrefs.appName())
        iap.description = R.string.sku_photosync_windows_desc.resourceTranslation()
        iap.price = ""
        iap.storeUrl = "https://www.app-downloads.example/app/en/downloads.html"
        iap.isExternal = true
        listData.add(DataProviderData(pos = id++, inAppPurchase = iap, headerTitle = null))

        // mac
        iap = AddOnPurchase()
        iap.sku = "com.elsavo.photosync.mac"
        iap.thumbnailURL = "inapp_external_mac"
        iap.title = String.format(R.string.sku_photosync_mac.resourceTranslation(), PhotoSyncPrefs.appName())
        iap.description = R.string.sku_photosync_mac_desc.resourceTranslation()
        iap.price = ""
        iap.storeUrl = "https://www.app-downloads.example/app/en/downloads.html"
        iap.isExternal = true
        listData.add(DataProviderData(pos = id++, inAppPurchase = iap, headerTitle = null))
    }

    /**
     * Indexes outside 0 until getCount throw from ArrayList.get.
     */
    override fun getItem(index: Int): Data {
        return listData[index]
    }

    /**
     * viewType returns numeric literals, so changing these private values does not change any
     * row's view type.
     */
    companion object {
        private const val ITEM_VIEW_TYPE_IAP_PURCHASE = 0
        private const val ITEM_VIEW_TYPE_IAP_PURCHASED = 1
        private const val ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASE = 2
        private const val ITEM_VIEW_TYPE_IAP_BUNDLE_PURCHASED = 3
        private const val ITEM_VIEW_TYPE_SECTION_HEADER = 10
        private const val ITEM_VIEW_TYPE_RESTORE = 20
    }
}
