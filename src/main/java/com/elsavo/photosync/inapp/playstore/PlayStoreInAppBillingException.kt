/*
 * Carries a billing result as an exception whose message is the result's formatted message. Every
 * constructor ends in the one taking a result and a cause, which stores the result for callers to
 * inspect.
 */
package com.elsavo.photosync.inapp.playstore

class PlayStoreInAppBillingException : Exception {
    var result: com.elsavo.photosync.inapp.playstore.PlayStoreInAppBillingResult?

    constructor(response: Int, message: String?) : this(
        PlayStoreInAppBillingResult(response, message)
    )

    constructor(response: Int, message: String?, cause: Exception?) : this(
        PlayStoreInAppBillingResult(response, message),
        cause
    )

    constructor(r: PlayStoreInAppBillingResult) : this(r, null)
    /**
     * Passing r.message to super makes getMessage match the result's text, including its response
     * description.
     */
    constructor(r: PlayStoreInAppBillingResult, cause: Exception?) : super(r.message, cause) {
        result = r
    }

    companion object {
        private const val serialVersionUID = 3895195196749274155L
    }
}
