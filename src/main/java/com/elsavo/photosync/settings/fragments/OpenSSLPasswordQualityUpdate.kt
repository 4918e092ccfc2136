/*
 * Shows the strength of an OpenSSL password on the quality indicator of
 * rCloneGeneratePasswordPref, and does nothing while that preference is null.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.extensions.PasswordStrength
import com.elsavo.extensions.passwordStrength

internal fun ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.updateOpenSSLPasswordQuality(value: String) {
    // An empty value shows no quality at all instead of being rated.
    if (value.isEmpty()) {
        rCloneGeneratePasswordPref?.setQualityNone()
        return
    }

    // Any rating other than the four named ones shows as very strong.
    when (value.passwordStrength()) {
        PasswordStrength.VERY_WEAK -> rCloneGeneratePasswordPref?.setQualityVeryWeak()
        PasswordStrength.WEAK -> rCloneGeneratePasswordPref?.setQualityWeak()
        PasswordStrength.REASONABLE -> rCloneGeneratePasswordPref?.setQualityFair()
        PasswordStrength.STRONG -> rCloneGeneratePasswordPref?.setQualityStrong()
        else -> rCloneGeneratePasswordPref?.setQualityVeryStrong()
    }
}
