/*
 * Adds the chunked-upload preference to the given preference screen when invoked as a suspend
 * function that takes a CoroutineScope.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

import kotlinx.coroutines.CoroutineScope

internal class ServiceSettingsChunkedUploadAdd(
    private val screen: PreferenceScreen,
    private val useChunkedUploads: CustomPreference
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        screen.addPreference(useChunkedUploads)
    }
}
