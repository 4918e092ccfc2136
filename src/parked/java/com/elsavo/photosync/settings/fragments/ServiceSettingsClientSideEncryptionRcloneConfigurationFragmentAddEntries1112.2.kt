package com.elsavo.photosync.settings.fragments

import android.view.View
import com.elsavo.photosync.encryption.openDownloadMenu

/** Opens the download menu, anchored at the download configuration button. */
fun ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.downloadConfigurationClickListener() =
    View.OnClickListener {
        // Does nothing unless the fragment has an activity, a service configuration exists and the
        // button has a view.
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                downloadConfigurationButton?.view?.let { view ->
                    activity.openDownloadMenu(view, serviceConfiguration, defaultScope)
                }
            }
        }
    }
