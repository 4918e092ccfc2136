package com.elsavo.photosync.services.box

import androidx.preference.PreferenceScreen

import com.elsavo.photosync.settings.views.CustomPreferenceCategory

/** Adds the account category to the screen. */
fun addAccountCategory(screen: PreferenceScreen, accountCat: CustomPreferenceCategory) = screen.addPreference(accountCat)
