/*
 * Adds a password category to a preference screen, and builds the fragment's click listener for
 * the download-configuration button.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import android.view.View
import com.elsavo.photosync.encryption.openDownloadMenu

fun addPasswordCategory(
    screen: PreferenceScreen,
    category: CustomPreferenceCategory
) {
    screen.addPreference(category)
}

/** Opens the download menu, anchored at the download configuration button. */
fun ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.downloadConfigurationClickListener() =
    View.OnClickListener {
        // A click does nothing unless the activity, serviceConfiguration and the button's view are
        // all non-null; defaultScope is passed on unchanged.
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                downloadConfigurationButton?.view?.let { view ->
                    activity.openDownloadMenu(view, serviceConfiguration, defaultScope)
                }
            }
        }
    }
