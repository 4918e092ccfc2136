package com.elsavo.photosync.inapp

/**
 * Receives the helper once its initialization is done; the helper may be null.
 */
interface BillingHelperInitializationListener {

    /**
     * Triggered when the initialisation of the billing helper has finished.
     * @param billingHelper The billing helper instance that has been initialised.
     */
    fun onInitializationFinished(billingHelper: BillingHelper?)
}
