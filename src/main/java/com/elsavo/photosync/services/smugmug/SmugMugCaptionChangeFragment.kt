/*
 * Caption screen for a transfer. It builds the REST client from the current configuration and
 * checks the configured target through the client's target lookup. On OK it stores the captions in
 * PhotoSyncApp.captions and broadcasts the send or cross-transfer action, then finishes.
 * initClientConnection has to run before checkTargetAlbum: without a client or a configuration,
 * the check returns without calling the listener at all.
 */
package com.elsavo.photosync.services.smugmug

import android.content.Intent
import android.view.View
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.fragments.CaptionChangeFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs

/**
 * Lets the user enter captions before a transfer to SmugMug.
 */
class SmugMugCaptionChangeFragment : CaptionChangeFragment() {

    private var client: SmugMugRESTClient? = null

    override fun initClientConnection() {
        // With no configuration the client stays null, but isStartedForResult is still set.
        config?.let { client = SmugMugRESTClient.getInstance(it) }
        isStartedForResult = true
    }

    override fun onOKButtonClick(view: View?) {
        PhotoSyncApp.captions = captions

        // A transfer is broadcast only for a configured service with a target folder; otherwise
        // the activity just finishes.
        val currentTransferConfig = PhotoSyncApp.getTransferServiceConfiguration(isCrossTransfer)
        if (currentTransferConfig != null && !sendToUnconfiguredService && currentTransferConfig.targetFolder.isNotEmpty()) {
            // Cross transfers and plain sends use different broadcast actions. The captions are
            // stored above before this check, so they are set even when no broadcast goes out.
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
        restClient.getTargetInfo(targetConfig.targetFolder, object : SmugMugRESTClient.TargetInfoListener {
            // Any successful lookup passes, whether the target is an album or not; the ids and the
            // URI are ignored.
            override fun onTargetInfoSuccess(isAlbum: Boolean, nodeId: String, albumId: String, albumUri: String) {
                listener?.onCheckTargetAlbumSuccess()
            }

            override fun onTargetInfoFailure(statusCode: Int, statusText: String) {
                listener?.onCheckTArgetAlbumFailure()
            }
        })
    }
}
