package com.elsavo.photosync.inapp

/**
 * The default and empty helpers leave queryInAppPurchases empty, so neither calls these methods.
 */
interface InAppOfferingsQueryListener {

    /**
     * Triggered when a query for in-app offerings was run successfully.
     * @param skuObjectsForSale The in-app offerings currently on sale.
     */
    fun onQueryResult(skuObjectsForSale: List<SkuObject>)

    /**
     * Triggered when a query for in-app offerings encountered an error.
     * @param error The error that occurred while trying to run the query.
     */
    fun onQueryError(error: Error)
}
