package com.elsavo.photosync.inapp.maintenance

/**
 * Reports trial activation results; the failure message may be null.
 */
interface TrialActivationListener {
    fun onTrialActivationSuccess()
    fun onTrialActivationFailure(error: String?)
}
