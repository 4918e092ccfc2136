/*
 * Adds the rows of the key derivation screen to a PreferenceScreen, one helper per row. The
 * category is always added. The other rows come from nullable preference fields of the fragment,
 * and a null field is skipped without error, so those fields must be created before the helpers
 * run or their rows will be missing.
 */
package com.elsavo.photosync.settings.fragments

import androidx.preference.PreferenceScreen
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

/*
 * Screen steps of the key derivation page; addEntries posts them to uiScope in display order.
 */

internal fun addEntriesDerivationHeader(screen: PreferenceScreen, keyDerivationCategory: CustomPreferenceCategory) {
    screen.addPreference(keyDerivationCategory)
}

/**
 * Only adds the usePBKDF2Pref row; no listener is registered here.
 */
internal fun addEntriesUsePbkdf2Listeners(fragment: ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment, screen: PreferenceScreen) {
    fragment.usePBKDF2Pref?.let { screen.addPreference(it) }
}

internal fun addEntriesIterationsTail(fragment: ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment, screen: PreferenceScreen) {
    fragment.iterationsPref?.let { screen.addPreference(it) }
}

internal fun addEntriesHashingTail(fragment: ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment, screen: PreferenceScreen) {
    fragment.hashingAlgorithmPref?.let { screen.addPreference(it) }
}

internal fun addEntriesDescriptionTail(fragment: ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment, screen: PreferenceScreen) {
    fragment.keyDerivationDescriptionPref?.let { screen.addPreference(it) }
}
