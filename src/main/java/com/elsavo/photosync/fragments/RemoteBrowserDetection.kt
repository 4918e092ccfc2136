/*
 * Looks for a Transcend card server while a progress dialog is shown, then opens the remote file
 * browser or shows an error alert. The outcome arrives through a detection listener, and both
 * outcomes dismiss the progress dialog through uiScope.
 */
package com.elsavo.photosync.fragments

import android.content.Intent
import android.os.Bundle

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.dialogs.WaitingDialogFragment
import com.elsavo.photosync.services.transcend.TranscendRESTClient

import kotlinx.coroutines.launch

/** Extracted body of remoteBrowserReceiver.onReceive (Transcend card detection). */
internal fun AlbumContentFragment.remoteBrowserDetection(intent: Intent?) {
    // Without an attached activity, no dialog, detection or navigation happens.
    activity?.let { act ->
        val waitingDialogFragment = WaitingDialogFragment.showProgressDialog(act, resourceTranslation(com.elsavo.photosync.R.string.detecting_transcend_card))
        // The client is built from the currently active service configuration.
        val localTranscendServiceClient = TranscendRESTClient.getInstance(PhotoSyncApp.activeServiceConfiguration)
        localTranscendServiceClient.detectTranscendServer(object : TranscendRESTClient.TranscendServerDetectionListener {
            // The detected address is not passed on to the browser activity.
            override fun onDetectionSuccess(address: String) {
                uiScope.launch {
                    waitingDialogFragment?.dismiss()
                }
                // let's send the user into the remote file browser
                val sendIntent = Intent(act, RemoteFileBrowserActivity::class.java)
                // Any non-empty gallery extra is forwarded as the fixed value "1", not as the
                // original id.
                intent?.let {
                    val galleryID = it.getStringExtra("gallery")
                    if (galleryID != null && galleryID.isNotEmpty()) {
                        sendIntent.putExtra("gallery", "1")
                    }
                }
                // Checked again because the fragment may have been detached while detection ran.
                if (activity != null) {
                    startActivity(sendIntent)
                }
            }

            // statusCode and statusText are not shown to the user, because the alert uses fixed
            // translated strings.
            override fun onDetectionFailure(statusCode: Int, statusText: String) {
                uiScope.launch {
                    waitingDialogFragment?.dismiss()
                }
                val dialogBundle = Bundle()
                dialogBundle.putString("ttitle", resourceTranslation(com.elsavo.photosync.R.string.error))
                dialogBundle.putString("tmessage", resourceTranslation(com.elsavo.photosync.R.string.error_detecting_transcend_card))
                dialogBundle.putString("tpositive", resourceTranslation(com.elsavo.photosync.R.string.cancel))
                dialogBundle.putInt("dialogtype", 2)
                // Reads activity again, so the alert is skipped if the fragment detached during
                // detection.
                activity?.let { act ->
                    act.startAlertDialogFor(emptyResultContract, dialogBundle)
                }
            }
        })
    }
}
