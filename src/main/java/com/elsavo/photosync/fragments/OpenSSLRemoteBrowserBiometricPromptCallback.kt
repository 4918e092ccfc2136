package com.elsavo.photosync.fragments

import androidx.biometric.BiometricPrompt

/**
 * Same behaviour as RCloneRemoteBrowserBiometricPromptCallback: a successful authentication opens
 * the remote browser, anything else only reaches the base class.
 */
internal class OpenSSLRemoteBrowserBiometricPromptCallback(private val fragment: AlbumContentFragment) : BiometricPrompt.AuthenticationCallback() {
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
