/*
 * Appends the given custom preference category to the receiving preference screen and does nothing
 * else.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

fun PreferenceScreen.addTriggerCategory(triggerCategory: CustomPreferenceCategory) {
    this.addPreference(triggerCategory)
}
