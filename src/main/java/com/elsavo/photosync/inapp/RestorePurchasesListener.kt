package com.elsavo.photosync.inapp

/**
 * Callback signalling that a purchase restore finished, without passing along the result.
 */
interface RestorePurchasesListener {
    fun onRestorePurchasesResultReceived()
}
