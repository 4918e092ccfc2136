package com.elsavo.photosync.services.camera

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

/**
 * Same forwarding as addCustomPreferenceEntryToScreen; the preference may be null and is passed on
 * unchecked.
 */
internal fun PreferenceScreen.addCustomPreferenceToScreen(addCaptureEntry: CustomPreference?) {
    this.addPreference(addCaptureEntry)
}
