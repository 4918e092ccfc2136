package com.elsavo.photosync.services.adobecloud

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.CaptionChangeFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs

class AdobeCloudCaptionChangeFragment : CaptionChangeFragment() {
    private var client: AdobeCloudRESTClient? = null

    override fun initClientConnection() {
        config?.let {
            client = AdobeCloudRESTClient.getInstance(it)
        }

        // This is set even when config is null, which leaves client null.
        isStartedForResult = true
    }

    lateinit var albumSelectionNeededResultContract: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The launcher is registered in onCreate because activity-result launchers must be
        // registered before the fragment reaches STARTED. Registering later throws.
        albumSelectionNeededResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // Handle the result here
            // It's the result from the AlertDialog screen
            when (result.resultCode) {
                // Only result code 10 from the alert screen goes on to the gallery browser. Cancel
                // or any other code leaves this screen open.
                10 -> {
                    // Handle the activity result here
                    startGalleryBrowser()
                }
            }
        }
    }

    override fun onOKButtonClick(v: View?) {
        // Captions are stored before any check, so they are kept even when no configuration is
        // found and nothing is sent.
        PhotoSyncApp.captions = captions

        if (isCrossTransfer) {
            val serviceConfig = PhotoSyncApp.getTransferServiceConfiguration(isCrossTransfer)
            if (serviceConfig == null) {
                return
            }

            // An unconfigured service or an empty target folder shows the album-selection warning
            // instead of sending.
            if (sendToUnconfiguredService || serviceConfig.targetFolder.length <= 0) {
                // launch alert to ask if they want to upload to the root
                val data = Bundle()
                data.putString("ttitle", resourceTranslation(R.string.warning))
                data.putString("tmessage", resourceTranslation(R.string.album_selection_needed))
                data.putString("tpositive", resourceTranslation(R.string.text_continue))
                data.putString("tnegative", resourceTranslation(R.string.cancel))
                data.putInt("dialogtype", 0)

                activity?.startAlertDialogFor(albumSelectionNeededResultContract, data)
            } else {
                // Cross transfers broadcast the cross action, and the activity finishes only after
                // the broadcast is sent.
                val refreshIntent = Intent("com.elsavo.photosync.webservice-cross")
                PhotoSyncApp.appContext.sendBroadcast(refreshIntent)

                activity?.finish()
                return
            }
        } else {
            val serviceConfig = PhotoSyncApp.getTransferServiceConfiguration(isCrossTransfer)

            if (serviceConfig == null) {
                return
            }

            if (sendToUnconfiguredService || serviceConfig.targetFolder.length <= 0) {
                // launch alert to ask if they want to upload to the root
                val data = Bundle()
                data.putString("ttitle", resourceTranslation(R.string.warning))
                data.putString("tmessage", resourceTranslation(R.string.album_selection_needed))
                data.putString("tpositive", resourceTranslation(R.string.text_continue))
                data.putString("tnegative", resourceTranslation(R.string.cancel))
                data.putInt("dialogtype", 0)

                activity?.startAlertDialogFor(albumSelectionNeededResultContract, data)
            } else {
                val transferIntent = Intent("com.elsavo.photosync.webservice-send")
                PhotoSyncApp.appContext.sendBroadcast(transferIntent)

                activity?.finish()
                return
            }
        }
    }

    override fun pageTitle() : String {
        return resourceTranslation(R.string.caption_change_captions)
    }

    override fun targetAlbumTitle() : String {
        return resourceTranslation(R.string.destination_folder)
    }

    override fun getTargetAlbumName() : String {
        // This uses the configuration chosen by isCrossTransfer, the same one onOKButtonClick
        // checks.
        return PhotoSyncPrefs.getStringPreference(PhotoSyncApp.getTransferServiceConfiguration(isCrossTransfer), "pref-targetfoldername")
    }
}
