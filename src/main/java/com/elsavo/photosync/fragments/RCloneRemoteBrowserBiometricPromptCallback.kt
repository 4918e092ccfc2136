/*
 * Opens the fragment's remote browser only after a successful biometric authentication. Errors and
 * failed attempts go only to the base class and cause no further action.
 */
package com.elsavo.photosync.fragments

import androidx.biometric.BiometricPrompt

internal class RCloneRemoteBrowserBiometricPromptCallback(private val fragment: AlbumContentFragment) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        fragment.startRemoteBrowser()
    }

    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
    }
}
