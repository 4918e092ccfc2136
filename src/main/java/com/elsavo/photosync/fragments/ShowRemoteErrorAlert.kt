/*
 * Shows an alert dialog from the fragment's empty-result contract and the given bundle on the
 * fragment's activity.
 */
package com.elsavo.photosync.fragments

import android.app.Activity
import android.os.Bundle

import com.elsavo.extensions.startAlertDialogFor

class ShowRemoteErrorAlert(
    private val fragment: RemoteFileBrowserFragment,
    private val bundle: Bundle,
) {
    open fun run() {
        val activity: Activity? = fragment.activity
        // A fragment without an activity shows no dialog.
        if (activity != null) {
            activity.startAlertDialogFor(fragment.emptyResultContract, bundle)
        }
    }
}
