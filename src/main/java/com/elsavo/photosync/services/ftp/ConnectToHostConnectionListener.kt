/*
 * After a successful connection, asks the server to resolve the empty path. It then removes the
 * configured directory from the end of the result to get the base path, stores the settings with
 * that path, and closes the screen the same way CheckLoginSuccessListener does. Any connection or
 * path failure hides the progress indicator and brings back the save button. All UI changes are
 * launched in the fragment's uiScope.
 */
package com.elsavo.photosync.services.ftp

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.services.ftp.AbstractFTPRESTClient.ConnectionListener
import com.elsavo.photosync.services.ftp.AbstractFTPRESTClient.RealPathListener
import com.elsavo.photosync.settings.SettingsActivity

import kotlinx.coroutines.launch

class ConnectToHostConnectionListener(
    private val client: FTPRESTClient,
    private val fragment: FTPConnectionFragment,
    private val attachedActivity: FragmentActivity?,
) : ConnectionListener {
    override fun onConnectionSuccess(sftpSession: Long) {
        client.getRealPath("", object : RealPathListener {
            override fun onRealPathSuccess(path: String) {
                fragment.uiScope.launch {
                    fragment.hideProgress()
                }

                var realPath = path

                // An empty resolved path counts as a failure: a directory error is shown and
                // nothing is stored.
                if (realPath.isEmpty()) {
                    // Failed to get real path
                    fragment.uiScope.launch {
                        fragment.setDirectoryError(resourceTranslation(R.string.error_server_login_path))
                    }
                    return
                }

                // Both strings get a trailing slash before the suffix check. For example, a real
                // path of /home/u/photos and a directory of photos become /home/u/photos/ and
                // photos/, which leaves /home/u/ as the base path.
                var pathWithSlash = realPath
                if (!pathWithSlash.endsWith("/")) {
                    pathWithSlash += "/"
                }
                var pathToCheck = fragment.directory
                if (!pathToCheck.endsWith("/") && pathToCheck.isNotEmpty()) {
                    pathToCheck = "$pathToCheck/"
                }

                // Strip the configured directory from the end to get the base path
                if (pathToCheck.isNotEmpty()) {
                    // If the resolved path does not end with the directory, realPath stays as the
                    // server returned it, without an added slash.
                    if (pathWithSlash.endsWith(pathToCheck)) {
                        realPath = pathWithSlash.substring(0, pathWithSlash.length - pathToCheck.length)
                    }
                }
                fragment.storeSettings(realPath, object : FTPSettingsFragment.StoreLoginListener {
                    override fun onStoreSuccess() { fragment.uiScope.launch {
                        // Same completion as CheckLoginSuccessListener (on the main thread); the
                        // cast throws if the activity is null.
                        if ((attachedActivity as SettingsActivity).isInitiatingTransfer()) {
                            attachedActivity.setCurrentServiceConfiguration(
                                fragment.serviceConfiguration
                            )
                            attachedActivity.setResult(Activity.RESULT_OK)
                            attachedActivity.popOrClose()
                            return@launch
                        }
                        attachedActivity.popOrClose()
                    } }
                })
            }

            // Hides the progress indicator and shows the save button again, but sets no error
            // text, unlike a connection failure.
            override fun onRealPathFailure(statusCode: Int, statusText: String) {
                fragment.uiScope.launch {
                    fragment.hideProgress()
                    fragment.addSaveButton()
                }
            }
        })
    }

    override fun onConnectionFailure(statusCode: Int, statusText: String) {
        // An IllegalStateException thrown while launching is logged instead of being passed on.
        try {
            fragment.uiScope.launch {
                fragment.hideProgress()
                fragment.addSaveButton()
                fragment.setServerError(statusText)
            }
        } catch (e: IllegalStateException) {
            Log.e(FTPConnectionFragment.TAG, "Activity was closed before connection returned a failure.")
        }
    }
}
