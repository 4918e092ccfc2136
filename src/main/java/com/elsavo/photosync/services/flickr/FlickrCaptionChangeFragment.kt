/*
 * Flickr-specific caption screen built on CaptionChangeFragment. It gets a FlickrRESTClient
 * through getInstance using the configuration. It saves captions and fires a send or
 * cross-transfer broadcast. It checks the target photoset through the client. initClientConnection
 * has to run before checkTargetAlbum, because the check does nothing while client is null.
 */
package com.elsavo.photosync.services.flickr

import android.content.Intent
import android.view.View
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.CaptionChangeFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs

class FlickrCaptionChangeFragment : CaptionChangeFragment() {

    /**
     * Stays null until initClientConnection runs with a non-null config.
     */
    private var client: FlickrRESTClient? = null

    override fun initClientConnection() {
        if (config != null) client = FlickrRESTClient.getInstance(config!!)
        isStartedForResult = true
    }

    override fun onOKButtonClick(v: View?) {
        PhotoSyncApp.setCaptions(captions)

        // Cross transfers and ordinary sends use different broadcast actions. Either one fires
        // only when a configuration exists, sending to unconfigured services is off, and a target
        // folder is set.
        if (isCrossTransfer) {
            val currentTransferConfig = PhotoSyncApp.getTransferServiceConfiguration(isCrossTransfer)
            if (currentTransferConfig != null && !sendToUnconfiguredService && currentTransferConfig.targetFolder.isNotEmpty())  {
                val intent = Intent("com.elsavo.photosync.webservice-cross")
                PhotoSyncApp.getAppContext().sendBroadcast(intent)
            }
        } else {
            val currentTransferConfig = PhotoSyncApp.getTransferServiceConfiguration(isCrossTransfer)
            if (currentTransferConfig != null && !sendToUnconfiguredService && currentTransferConfig.targetFolder.isNotEmpty()) {
                val intent = Intent("com.elsavo.photosync.webservice-send")
                PhotoSyncApp.getAppContext().sendBroadcast(intent)
            }
        }
        // The host activity is closed whether or not a broadcast went out.
        val hostActivity = activity
        if (hostActivity != null) {
            hostActivity.finish()
        }
    }

    /**
     * Falls back to the translated photostream name when no targetfolder_name preference is
     * stored.
     */
    override fun getTargetAlbumName(): String =
        PhotoSyncPrefs.getStringPreference(PhotoSyncApp.getTransferServiceConfiguration(isCrossTransfer), "targetfolder_name", resourceTranslation(R.string.flickr_photostream))

    override fun checkTargetAlbum(listener: CheckTargetAlbumListener?) {
        // The album counts as valid whenever the photoset lookup succeeds, and the returned info
        // is ignored. Nothing is reported if config or client is null.
        if (config != null && client != null) client!!.photosetInfo(config!!.targetFolder, object : FlickrRESTClient.PhotosetInfoListener {
            override fun onPhotosetInfoSuccess(photosetInfo: PhotosetInfo?) {
                if (listener != null) listener.onCheckTargetAlbumSuccess()
            }

            override fun onPhotosetInfoFailure(statusCode: Int, statusText: String) {
                if (listener != null) listener.onCheckTArgetAlbumFailure()
            }
        })
    }
}
