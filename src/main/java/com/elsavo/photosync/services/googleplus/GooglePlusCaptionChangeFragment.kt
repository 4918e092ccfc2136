/*
 * Before a transfer to Google Photos, stores the captions the user entered app-wide and starts the
 * transfer with a broadcast. It checks the target album through GooglePlusRESTClient, using the
 * configuration's targetFolder.
 */
package com.elsavo.photosync.services.googleplus

import android.content.Intent
import android.view.View
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.fragments.CaptionChangeFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs

/**
 * Lets the user enter captions (Google Photos descriptions) before a transfer to Google Photos.
 */
class GooglePlusCaptionChangeFragment : CaptionChangeFragment() {

    private var client: GooglePlusRESTClient? = null

    override fun initClientConnection() {
        // Without a config the client stays null. checkTargetAlbum then returns without calling
        // its listener.
        config?.let { client = GooglePlusRESTClient.getInstance(it) }
        isStartedForResult = true
    }

    override fun onOKButtonClick(view: View?) {
        // Captions are stored before the broadcast is sent.
        PhotoSyncApp.captions = captions

        // A transfer is broadcast only for a configured service; otherwise the activity just
        // finishes.
        val currentTransferConfig = PhotoSyncApp.getTransferServiceConfiguration(isCrossTransfer)
        if (currentTransferConfig != null && !sendToUnconfiguredService) {
            // A cross transfer and a plain send use different broadcast actions.
            val action = if (isCrossTransfer) "com.elsavo.photosync.webservice-cross" else "com.elsavo.photosync.webservice-send"
            PhotoSyncApp.appContext.sendBroadcast(Intent(action))
        }
        activity?.finish()
    }

    override fun getTargetAlbumName(): String {
        return PhotoSyncPrefs.getStringPreference(PhotoSyncApp.getTransferServiceConfiguration(isCrossTransfer), "pref-targetfoldername")
    }

    override fun checkTargetAlbum(listener: CheckTargetAlbumListener?) {
        val targetConfig = config ?: return
        val restClient = client ?: return
        // The album is looked up by the id stored in targetFolder. Any failure status is reported
        // the same way.
        restClient.albumExists(targetConfig.targetFolder, object : GooglePlusRESTClient.AlbumExistsListener {
            override fun onAlbumExistsSuccess() {
                listener?.onCheckTargetAlbumSuccess()
            }

            override fun onAlbumExistsFailure(statusCode: Int, statusText: String) {
                listener?.onCheckTArgetAlbumFailure()
            }
        })
    }
}
