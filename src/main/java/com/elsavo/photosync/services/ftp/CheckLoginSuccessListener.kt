package com.elsavo.photosync.services.ftp

import android.app.Activity

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.settings.SettingsActivity

internal class CheckLoginSuccessListener(
    private val attachedActivity: FragmentActivity?,
    private val fragment: FTPConnectionFragment,
) : FTPSettingsFragment.StoreLoginListener {
    override fun onStoreSuccess() {
        // The cast throws if the activity is null or not a SettingsActivity. Only when initiating
        // a transfer is the configuration made current and RESULT_OK set.
        if ((attachedActivity as SettingsActivity).isInitiatingTransfer()) {
            attachedActivity.setCurrentServiceConfiguration(
                fragment.serviceConfiguration
            )
            attachedActivity.setResult(Activity.RESULT_OK)
            attachedActivity.popOrClose()
            return
        }
        attachedActivity.popOrClose()
    }
}
