package com.elsavo.photosync.inapp.playstore

/**
 * Texts for the response codes of in-app billing results.
 */
object PlayStoreInAppBillingHelper {

    // Codes of the Play billing service (0 to 8) and of the helper itself (-1000 and below).
    private val iabMsgs = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/")
    private val iabHelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/" +
            "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/" +
            "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/")

    /**
     * Returns the text for a response code, or "code:Unknown" when the code is not known.
     */
    @JvmStatic
    fun getResponseDesc(code: Int): String {
        return if (code <= -1000) {
            val index = -1000 - code
            if (index >= 0 && index < iabHelperMsgs.size) iabHelperMsgs[index] else "$code:Unknown IAB Helper Error"
        } else if (code < 0 || code >= iabMsgs.size) {
            "$code:Unknown"
        } else {
            iabMsgs[code]
        }
    }
}
