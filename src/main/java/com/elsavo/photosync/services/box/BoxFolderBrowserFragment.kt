/*
 * Lets the user browse Box folders and choose one as the target folder. BoxRESTClient reports
 * results back through this fragment's directory and create-folder listener methods. The current
 * folder is the last entry of the navigation history, or the root when the history is empty. A 401
 * from a directory load starts an OAuth login. The returned response updates the client's auth
 * state and is exchanged for an access token, and success repeats the same directory load.
 */
package com.elsavo.photosync.services.box

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse

class BoxFolderBrowserFragment : RemoteFolderListFragment(), BoxRESTClient.LoadDirectoryListener, BoxRESTClient.CreateFolderListener {

    companion object {
        val TAG = "BoxFolderBrowserFragment"
    }

    /**
     * Set only by initClientConnection. While it is null, directory loads and folder creation do
     * nothing.
     */
    var client: BoxRESTClient? = null

    override fun loadDirectory(reload: Boolean) {
        // The load is asynchronous. Its result arrives in onLoadDirectorySuccess or
        // onLoadDirectoryFailure.
        startWaiting()
        client?.loadDirectoryFolders(getCurrentDirectory(), this)
    }

    override fun getCurrentDirectory(): String {
            // Uses the fullpath of the last history entry. For example, history [A, A/B] gives the
            // path of A/B, and an empty history gives the root's path.
            return if (history.size > 0) {
                val rf = history.last()
                rf.fullpath
            } else {
                getRoot().fullpath
            }
        }

    override fun initClientConnection() {
        val conf = config ?: return
        client = BoxRESTClient.getInstance(conf)
    }

    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    override fun onOKButtonClick(v: View?) {
        val conf = config ?: return
        // The chosen folder's path goes into the config, and its display name is stored
        // separately. History and config are saved before the activity finishes with a positive
        // result.
        conf.targetFolder = getCurrentDirectory()
        val client = BoxRESTClient.getInstance(conf)
        // The display name is the last history entry's filename, or the root's filename when no
        // folder was opened.
        client?.setPreference("targetFolderName", history.lastOrNull()?.filename ?: getRoot().filename)
        saveDirHistory()
        conf.save()
        finishActivity(true)
    }

    override fun onLoadDirectorySuccess(files: java.util.ArrayList<BoxFile>) {
        // Names are decrypted first, so the sort below compares readable names.
        decryptNameIfNecessary(files)

        // now sort depending on reverse/asc
        val sortedList: MutableList<RemoteFile> = java.util.ArrayList<RemoteFile>(files)
        // Sorts by filename, ignoring case. With "asc", the names "b", "A" become A, b. Any other
        // order value negates the comparison, giving b, A.
        sortedList.sortWith { f1, f2 ->
            val fileName1 = f1.filename
            val fileName2 = f2.filename
            if (directorySortOrder == "asc") fileName1.compareTo(
                fileName2,
                true
            ) else -fileName1.compareTo(
                fileName2, true
            )
        }
        // The list is built on the callback's thread, and only the UI updates are posted to
        // uiScope.
        uiScope.launch {
            updatePathInfo()
            adapter?.setEntries(sortedList)
            adapter?.notifyDataSetChanged()
            hideRefreshStatus()
        }
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        // A 401 means the authorization is no longer accepted, so a login starts instead of an
        // error. The load is retried once a token arrives. Other codes are reported directly.
        if (statusCode == 401) {
            login()
        } else {
            loadDirectoryFailure(statusCode, statusText)
        }
    }

    /**
     * Prevents a second login from launching while one is open. It is set in openLoginActivity and
     * cleared on every outcome of the result callback.
     */
    private var isLoginRunning = false
    /**
     * Registered as a field initializer so the launcher exists before the fragment starts, as the
     * Activity Result API requires.
     */
    val oauthLoginContract: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        // There are no request codes
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data
            if (data != null) {
                val resp = AuthorizationResponse.fromIntent(data)
                if (resp != null) {
                    // authorization completed
                    val ex = AuthorizationException.fromIntent(data)
                    BoxRESTClient.getInstance(config).authState?.update(resp, ex)
                    // The token exchange runs only while the fragment is attached and configured.
                    // Otherwise it is reported as a reauthentication failure.
                    if (activity != null && config != null) {
                        BoxRESTClient.getInstance(config).getAccessToken(resp, object : AbstractPhotoSyncTransferClient.OAuthAccessTokenListener {
                            override fun onReceivedAccessToken() {
                                isLoginRunning = false
                                // Retries the directory that first returned 401, now with the new
                                // token.
                                client?.loadDirectoryFolders(getCurrentDirectory(), this@BoxFolderBrowserFragment)
                            }

                            override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                                isLoginRunning = false
                                loadDirectoryFailure(401, String.format(resources.getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()))
                            }
                        })
                    } else {
                        isLoginRunning = false
                        loadDirectoryFailure(401, String.format(resources.getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()))
                    }
                } else {
                    isLoginRunning = false
                    loadDirectoryFailure(401, String.format(resources.getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()))
                }
            } else {
                isLoginRunning = false
                loadDirectoryFailure(401, String.format(resources.getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()))
            }
        } else {
            isLoginRunning = false
            loadDirectoryFailure(401, String.format(resources.getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()))
        }
    }

    protected fun openLoginActivity(url: String?) {
        // Synchronizing makes the flag check and set one step, so concurrent callers start at most
        // one login. If there is no top-most activity, config or auth request, nothing launches
        // and the flag stays false.
        synchronized(this) {
            if (!isLoginRunning) {
                if (PhotoSyncApp.topMostActivity != null) {
                    val conf = config
                    if (conf != null) {
                        val authRequest: AuthorizationRequest? = BoxRESTClient.getInstance(conf).authRequest
                        if (authRequest != null) {
                            val authIntent = PhotoSyncApp.authorizationService().getAuthorizationRequestIntent(authRequest)
                            isLoginRunning = true
                            oauthLoginContract.launch(authIntent)
                        }
                    }
                }
            }
        }
    }

    private fun login() {
        // A failure to obtain the authorization URL is reported with the client's own status code,
        // not 401.
        client?.getAuthorizationUrl(object : AbstractPhotoSyncTransferClient.OAuthAuthorizationListener {
            override fun onReceivedAuthorizationURL(url: String) {
                openLoginActivity(url)
            }

            override fun onReceiveAuthrorizationURLFailed(statusCode: Int, statusText: String) {
                loadDirectoryFailure(statusCode, statusText)
            }
        })
    }

    override fun createFolder(foldername: String) {
        client?.createFolder(getCurrentDirectory(), foldername, this)
    }

    override fun onCreateFolderSuccess(folderId: String) {
        // Reloads the current directory so the new folder appears in the list.
        loadDirectory(true)
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        // Shows an error dialog that has the server's status text as its message and a single
        // cancel button.
        val newArgs = Bundle()
        newArgs.putString("ttitle", R.string.error.resourceTranslation())
        newArgs.putString("tmessage", statusText)
        newArgs.putString("tpositive", R.string.cancel.resourceTranslation())
        newArgs.putInt("dialogtype", 2)
        activity?.startAlertDialogFor(emptyResultContract, newArgs)
    }
}
