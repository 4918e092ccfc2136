/*
 * Adds the camera Wi-Fi SSID preference to the given preference screen when invoked as a suspend
 * function that takes a CoroutineScope.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

import kotlinx.coroutines.CoroutineScope

internal class ServiceSettingsCameraWifiSSIDAdd(
    private val screen: PreferenceScreen,
    private val cameraWifiSSID: CustomPreference
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        screen.addPreference(cameraWifiSSID)
    }
}
