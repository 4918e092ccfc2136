/*
 * Holds one add-on's store listing and purchase state in mutable fields that default to empty
 * strings, false or zero.
 */
package com.elsavo.photosync.inapp.maintenance

class AddOnPurchase {
    var sku: String = ""
    var title: String = ""
    var description: String = ""
    var price: String = ""
    var storeUrl: String = ""
    var thumbnailURL: String = ""
    var isPayed: Boolean = false
    var isExternal: Boolean = false
    var order: Int = 0
    var trial: Long = 0

    override fun toString(): String {
        // On any exception it returns Object's default string; storeUrl, isExternal, order and
        // trial are left out of the text.
        return try {
            "in-app purchase: SKU = $sku, title = $title, description = $description, price = $price, purchased = ${if (isPayed) "YES" else "NO"}, thumbnail = $thumbnailURL"
        } catch (e: Exception) {
            super.toString()
        }
    }
}
