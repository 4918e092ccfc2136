/*
 * Shows an alert dialog built from the given bundle, and does nothing while the fragment is
 * detached.
 */
package com.elsavo.photosync.fragments

import android.os.Bundle

import com.elsavo.extensions.startAlertDialogFor

/** Extracted body of localErrorReceiver.onReceive. */
internal fun AlbumContentFragment.localErrorReceiverOnReceive(dialogBundle: Bundle) {
    activity?.let { act ->
        act.startAlertDialogFor(emptyResultContract, dialogBundle)
    }
}
