/*
 * Reacts to the result of the client's server fingerprint check. On failure it clears the
 * fragment's fingerprint and shows the server error through the fragment's UI scope. On success it
 * compares the new fingerprint with the one saved in the service configuration's preferences. With
 * nothing saved it asks the user to confirm the new fingerprint. On a match it clears the failure
 * flag, saves, and goes on to connect. On a mismatch it asks the user whether to continue. Both
 * prompts carry their answer back through result contracts held by the fragment.
 */
package com.elsavo.photosync.services.ftp

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs

import kotlinx.coroutines.launch

internal class FingerprintCallback(
    private val fragment: FTPConnectionFragment,
    private val client: FTPRESTClient
) : AbstractFTPRESTClient.FingerprintListener {
    override fun onFingerprintFailure(statusCode: Int, statusText: String) {
        fragment.fingerprint = ""

        // Launching on the UI scope can throw IllegalStateException; the catch logs it as the
        // activity having closed before the failure arrived, and no error is shown.
        try {
            fragment.uiScope.launch {
                showFingerprintFailure(fragment, statusText)
            }
        } catch (illegalStateException: IllegalStateException) {
            Log.e(FTPConnectionFragment.TAG, "Activity was closed before connection returned a failure.")
        }
    }

    override fun onFingerprintSuccess(fingerprint: String) {
        // The fingerprint is stored on the fragment before the configuration check, so it is kept
        // even when the early return below is taken.
        fragment.fingerprint = fingerprint

        // Without a service configuration there is no saved fingerprint to compare against, so no
        // prompt or connection follows.
        val serviceConfig: ServiceConfiguration = fragment.serviceConfiguration ?: return

        val oldFingerprint: String = PhotoSyncPrefs.getStringPreference(serviceConfig, "fingerprint", "")

        // The empty default stands for "no fingerprint saved yet", so a first connection always
        // goes through user confirmation.
        if (oldFingerprint == "") {
            val args = Bundle()
            val titleId = R.string.confirm_connection
            args.putString("ttitle", titleId.resourceTranslation())
            val messageId = R.string.confirm_connection_message
            // The translated message is a format template, and the new fingerprint fills its
            // placeholder so the user can see the key they are accepting.
            val message = java.lang.String.format(messageId.resourceTranslation(), fingerprint)
            args.putString("tmessage", message)
            val positiveId = R.string.yes
            args.putString("tpositive", positiveId.resourceTranslation())
            val negativeId = R.string.no
            args.putString("tnegative", negativeId.resourceTranslation())
            args.putInt("dialogtype", 0)
            // The dialog needs an attached activity; with none, no prompt is shown and this method
            // does nothing more.
            if (fragment.getActivity() != null) {
                (fragment.getActivity() as Activity).startAlertDialogFor(fragment.newFingerprintResultContract, args)
            }
        } else if (oldFingerprint == fingerprint) {
            // fingerprint still matches, just continue connecting
            PhotoSyncPrefs.setPreference(serviceConfig, "fingerprintcheckfailed", false)
            serviceConfig.save()
            fragment.connectToHost(client)
        } else {
            // fingerprint has changed, let user decide to continue or not
            val args = Bundle()
            val titleId = R.string.confirm_connection
            args.putString("ttitle", titleId.resourceTranslation())
            val messageId = R.string.confirm_connection_different_fingerprints_message
            // Uses the same layout as the first-time prompt, but a different message text and a
            // different result contract for the user's answer.
            val message = java.lang.String.format(messageId.resourceTranslation(), fingerprint)
            args.putString("tmessage", message)
            val positiveId = R.string.yes
            args.putString("tpositive", positiveId.resourceTranslation())
            val negativeId = R.string.no
            args.putString("tnegative", negativeId.resourceTranslation())
            args.putInt("dialogtype", 0)
            if (fragment.getActivity() != null) {
                (fragment.getActivity() as Activity).startAlertDialogFor(fragment.differentFingerprintsResultContract, args)
            }
        }
    }
}
