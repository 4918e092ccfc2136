/*
 * Pairs a billing response code with a readable message built from it.
 */
package com.elsavo.photosync.inapp.playstore

class PlayStoreInAppBillingResult(response: Int, message: String?) {
    var response: Int
    var message: String?
    fun isSuccess(): Boolean {
        // Only code 0 counts as success; every other value, negative ones included, is a failure.
        return response == 0
    }

    val isFailure: Boolean
        get() = !isSuccess()

    override fun toString(): String {
        return "IabResult: $message"
    }

    init {
        this.response = response
        // A null or blank message becomes the code's description alone; otherwise the description
        // is appended, so "Timed out" with code 0 gives "Timed out (response: " plus the
        // description of 0 plus ")".
        if (message == null || message.trim { it <= ' ' }.isEmpty()) {
            this.message = PlayStoreInAppBillingHelper.getResponseDesc(this.response)
        } else {
            this.message = message + " (response: " + PlayStoreInAppBillingHelper.getResponseDesc(this.response) + ")"
        }
    }
}
