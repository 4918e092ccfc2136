package com.elsavo.photosync.inapp

/**
 * The default and empty helpers leave queryPurchases empty and never call these methods.
 */
interface InAppPurchasesQueryListener {
    /**
     * Triggered when a query for purchases was run successfully.
     * @param dwupBillingHelper The billing helper instance.
     */
    fun onQueryResult(dwupBillingHelper: BillingHelper)

    /**
     * Triggered when a query for purchases encountered an error.
     * @param error The error that occurred while trying to run the query.
     */
    fun onQueryError(error: Error)
}
