package com.elsavo.photosync.services.ftp

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen

/**
 * The steps FTPConnectionFragment hands off: focusing a field again after its error dialog,
 * rebuilding the screen after a value changed, and the SFTP and FTP login steps.
 */
object FTPConnectionFragmentHelper {
    suspend fun onServerErrorDismissed(fragment: FTPConnectionFragment) = focusServerPrefCoroutine(fragment)

    suspend fun onPortErrorDismissed(fragment: FTPConnectionFragment) = focusPortPrefCoroutine(fragment)

    suspend fun onDirectoryErrorDismissed(fragment: FTPConnectionFragment) = focusDirectoryPrefCoroutine(fragment)

    suspend fun onUsernameErrorDismissed(fragment: FTPConnectionFragment) = focusUsernamePrefCoroutine(fragment)

    /**
     * SFTP checks the server's fingerprint first; FingerprintCallback goes on to connect.
     */
    suspend fun loginSftp(client: FTPRESTClient, fragment: FTPConnectionFragment) = client.checkFingerprintCoroutine(fragment)

    fun onLoginFailure(fragment: FTPConnectionFragment, statusText: String) = fragment.showCheckLoginFailure(statusText)

    suspend fun connectToHostInBackground(client: FTPRESTClient, fragment: FTPConnectionFragment, activity: FragmentActivity) =
        client.connectToHostCoroutine(fragment, activity)

    // The entries show the new values once the screen is rebuilt
    suspend fun onKeyfileRemoved(fragment: FTPConnectionFragment) = addEntriesCoroutine(fragment)

    suspend fun onKeyfileLoaded(fragment: FTPConnectionFragment) = addEntriesCoroutine(fragment)

    suspend fun onServerUrlParsed(fragment: FTPConnectionFragment) = addEntriesCoroutine(fragment)

    suspend fun onServerPathParsed(fragment: FTPConnectionFragment) = addEntriesCoroutine(fragment)

    fun onProtocolReturned(fragment: FTPConnectionFragment, rootScreen: PreferenceScreen) {
        fragment.addEntries(rootScreen)
        fragment.populateSettings()
    }

    fun onModeReturned(fragment: FTPConnectionFragment) {
        // the screen under a choice screen stays resumed (it was added over it), so no onResume refills the new rows
        fragment.root?.let { fragment.addEntries(it); fragment.populateSettings() }
    }

    fun onTlsReturned(fragment: FTPConnectionFragment) {
        fragment.root?.let { fragment.addEntries(it); fragment.populateSettings() }
    }

    fun onEncodingReturned(fragment: FTPConnectionFragment) {
        fragment.root?.let { fragment.addEntries(it); fragment.populateSettings() }
    }

    fun onServerFocused(view: View?, fragment: FTPConnectionFragment) = fragment.showKeyboardOnFocusFirst(view)

    fun onPortFocused(view: View?, fragment: FTPConnectionFragment) = fragment.showKeyboardOnFocusSecond(view)

    fun onUsernameFocused(view: View?, fragment: FTPConnectionFragment) = fragment.showKeyboardOnFocusSecond(view)

    fun onMacFocused(view: View?, fragment: FTPConnectionFragment) = fragment.showKeyboardOnFocusSecond(view)
}
