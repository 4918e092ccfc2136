/*
 * Extension that passes a possibly null switch preference straight to the screen's addPreference,
 * without a null check.
 */
package com.elsavo.photosync.services.camera

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomSwitchPreference

internal fun PreferenceScreen.addSwitchPreferenceToScreen(addCaptureEntry: CustomSwitchPreference?) {
    this.addPreference(addCaptureEntry)
}
