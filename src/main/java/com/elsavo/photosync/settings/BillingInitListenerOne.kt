/*
 * Billing initialization listener whose completion callback ignores the helper it receives and
 * takes no action.
 */
package com.elsavo.photosync.settings

import com.elsavo.photosync.inapp.BillingHelper
import com.elsavo.photosync.inapp.BillingHelperInitializationListener

class BillingInitListenerOne : BillingHelperInitializationListener {
    override fun onInitializationFinished(obj: BillingHelper?) {
    }
}
