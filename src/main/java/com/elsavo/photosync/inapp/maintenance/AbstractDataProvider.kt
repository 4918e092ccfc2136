/*
 * Declares an indexed row source whose items each expose a view type, id, title, header and
 * restore flags, and a purchase.
 */
package com.elsavo.photosync.inapp.maintenance

abstract class AbstractDataProvider {

    abstract class Data {
        abstract var viewType: Int
        abstract var id: Long
        abstract var title: String?
        abstract var isSectionHeader: Boolean
        abstract var isRestoreButton: Boolean
        abstract var iap: AddOnPurchase?
    }

    abstract fun getCount(): Int
    abstract fun getItem(index: Int): Data
}
