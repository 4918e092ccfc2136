/*
 * Adds the connection text block preference to a preference screen; the suspend function never
 * actually suspends.
 */
package com.elsavo.photosync.services.googleplus

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomTextblockPreference

internal suspend fun addConnectionInfo(screen: PreferenceScreen, connectionInfo: CustomTextblockPreference) {
    screen.addPreference(connectionInfo)
}
