/*
 * Finishes the settings screen once the login settings are stored. If the activity is starting a
 * transfer, it first passes on the fragment's service configuration and sets the result to OK.
 * Otherwise it only pops or closes the screen.
 */
package com.elsavo.photosync.services.ftp

import android.app.Activity

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.settings.SettingsActivity

import kotlinx.coroutines.launch

internal class CheckLoginSuccessListener(
    private val attachedActivity: FragmentActivity?,
    private val fragment: FTPConnectionFragment,
) : FTPSettingsFragment.StoreLoginListener {
    // Called on the store thread; the screen is closed on the main thread.
    override fun onStoreSuccess() { fragment.uiScope.launch {
        // The cast throws if the activity is null or is not a SettingsActivity.
        if ((attachedActivity as SettingsActivity).isInitiatingTransfer()) {
            attachedActivity.setCurrentServiceConfiguration(
                fragment.serviceConfiguration
            )
            attachedActivity.setResult(Activity.RESULT_OK)
            attachedActivity.popOrClose()
            return@launch
        }
        attachedActivity.popOrClose()
    } }
}
