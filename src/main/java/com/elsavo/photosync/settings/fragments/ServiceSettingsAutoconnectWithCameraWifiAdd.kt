/*
 * Adds the switch for connecting with the camera Wi-Fi to the given preference screen; the suspend
 * function type lets it run as a coroutine block.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomSwitchPreference

import kotlinx.coroutines.CoroutineScope

internal class ServiceSettingsAutoconnectWithCameraWifiAdd(
    private val screen: PreferenceScreen,
    private val connectWithWifiCamera: CustomSwitchPreference
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        screen.addPreference(connectWithWifiCamera)
    }
}
