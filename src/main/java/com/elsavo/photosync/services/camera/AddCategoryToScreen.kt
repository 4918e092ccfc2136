/*
 * Extension that forwards a possibly null category to the screen's addPreference, unchecked.
 */
package com.elsavo.photosync.services.camera

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

internal fun PreferenceScreen.addCategoryToScreen(category: CustomPreferenceCategory?) {
    this.addPreference(category)
}
