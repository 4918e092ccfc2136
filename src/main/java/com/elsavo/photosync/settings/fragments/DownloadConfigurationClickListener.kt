/*
 * On click, opens the download menu for the fragment's service configuration, anchored to the view
 * of the download-configuration button and using the fragment's default scope.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

import com.elsavo.photosync.encryption.openDownloadMenu

class DownloadConfigurationClickListener(private val fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // The activity, the service configuration and the button's view must all be non-null. If
        // any one is missing, the click is ignored.
        fragment.activity?.let { activity ->
            fragment.serviceConfiguration?.let { serviceConfiguration ->
                fragment.downloadConfigurationButton?.view?.let {
                    activity.openDownloadMenu(it, serviceConfiguration, fragment.defaultScope)
                }
            }
        }
    }
}
