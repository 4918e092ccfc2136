package com.elsavo.photosync.inapp.maintenance

/**
 * Reports trial activation results with the failure message.
 */
interface TrialActivationListener {
    fun onTrialActivationSuccess()
    fun onTrialActivationFailure(error: String)
}
