/*
 * A second billing initialization listener; its completion callback also ignores the helper it
 * receives and does nothing.
 */
package com.elsavo.photosync.settings

import com.elsavo.photosync.inapp.BillingHelper
import com.elsavo.photosync.inapp.BillingHelperInitializationListener

class BillingInitListenerTwo : BillingHelperInitializationListener {
    override fun onInitializationFinished(obj: BillingHelper?) {

    }
}
