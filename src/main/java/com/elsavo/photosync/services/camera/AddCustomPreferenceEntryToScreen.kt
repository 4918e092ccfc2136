/*
 * Extension that forwards a possibly null custom preference to the screen's addPreference,
 * unchecked.
 */
package com.elsavo.photosync.services.camera

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreference

internal fun PreferenceScreen.addCustomPreferenceEntryToScreen(addPreference: CustomPreference?) {
    this.addPreference(addPreference)
}
