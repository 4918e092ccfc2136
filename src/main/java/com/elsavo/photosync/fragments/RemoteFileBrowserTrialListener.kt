/*
 * Reacts to the outcome of a trial activation started from the remote file browser. On success it
 * sends the app-wide continuecrosstransfer broadcast. On failure it shows an error alert in forced
 * light style, but only while the fragment is still attached.
 */
package com.elsavo.photosync.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener

class RemoteFileBrowserTrialListener(var fragment: RemoteFileBrowserFragment) : TrialActivationListener {

    override fun onTrialActivationSuccess() {
        val intent = Intent("com.elsavo.photosync.continuecrosstransfer-broadcast")
        // Sent through the application context rather than the fragment, so it does not depend on
        // the fragment still being attached.
        PhotoSyncApp.getAppContext().sendBroadcast(intent)
    }

    override fun onTrialActivationFailure(error: String) {
        // The error argument is not used; the alert always shows the fixed
        // trial_activation_failure text.
        val bundle = Bundle()
        bundle.putString("ttitle", resourceTranslation(R.string.error))
        bundle.putString("tmessage", resourceTranslation(R.string.trial_activation_failure))
        // Unlike the reauthentication alert, which sets tpositive, the cancel button here is
        // passed as the negative button.
        bundle.putString("tnegative", resourceTranslation(R.string.cancel))
        bundle.putInt("dialogtype", 2)
        bundle.putBoolean("bforcelight", true)
        if (fragment.activity != null) {
            startAlertDialogFor(fragment.activity as Activity, fragment.emptyResultContract, bundle)
        }
    }

}
