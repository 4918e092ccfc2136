/*
 * Lets the user browse Dropbox folders and pick one as the sync target. `loadDirectory` first
 * checks that the last history entry still exists, then asks the REST client for its listing.
 * `onLoadDirectorySuccess` keeps only folders, sorts them and refreshes the list inside `uiScope`.
 * A 401 from the listing starts an OAuth authorization through `startOauthContract`, and a
 * received token re-runs the listing. `history` is the navigation stack with the root at index 0,
 * and a size of one is how the three current-directory accessors detect the root.
 * `initClientConnection` must run first, since every call through a null `client` is skipped.
 */
package com.elsavo.photosync.services.dropbox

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
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DropboxFolderBrowserFragment : RemoteFolderListFragment(), DropboxRESTClient.LoadDirectoryListener, DropboxRESTClient.CreateFolderListener {

    companion object {
        val TAG: String = "DropboxFolderBrowserFragment"
    }

    /**
     * Stays null until `initClientConnection` runs with a non-null config. Until then, every
     * `client?.` call in this class does nothing.
     */
    var client: DropboxRESTClient? = null
    private var reauthCalled = false
    /**
     * Set just before the authorization intent is launched and cleared on every path of the result
     * callback. While true, `openLoginActivity` starts no second login.
     */
    var isLoginRunning: Boolean = false
        private set

    override fun loadDirectory(reload: Boolean) {
        reauthCalled = false
        startWaiting()
        // Seeding an empty history with the root keeps `history.last()` below from throwing.
        if (history.size == 0) {
            history.add(getRoot())
        }

        // The listing is requested only after the existence check succeeds. A failed check goes to
        // `handleMissingFolder` with the caller's reload flag instead.
        client?.fileExists(history.last() as DropboxFile, object: DropboxRESTClient.FileExistsListener {
            override fun onFileExistsSuccess(entry: JSONObject) {
                // At depth one, `currentDirectoryObject` is a synthetic object with `path_lower`
                // set to "root" rather than the root entry's own JSON.
                client?.loadDirectory(currentDirectoryObject, ArrayList<RemoteFile>(),this@DropboxFolderBrowserFragment)
            }

            override fun onFileExistsFailure(statusCode: Int, statusText: String) {
                handleMissingFolder(reload)
            }
        })
    }

    override fun initClientConnection() {
        config?.let { sharedConfig ->
            client = DropboxRESTClient.getInstance(sharedConfig)
        }
    }

    override fun onCancelButtonClick(v: View?) {
        finishActivity(false)
    }

    override fun onOKButtonClick(v: View?) {
        // The target is stored as the JSON text of the current directory, so picking the root
        // saves {"path_lower":"root"}.
        config?.targetFolder = this.currentDirectoryObject.toString()

        // The folder and the history are written before `finishActivity(true)` closes the screen
        // with a positive result.
        saveDirHistory()
        config?.save()
        finishActivity(true)
    }

    override fun onLoadDirectorySuccess(files: ArrayList<RemoteFile>) {
        // Names are decrypted before filtering and sorting, so the sort compares the readable
        // filenames.
        decryptNameIfNecessary(files)
        val sortedFolders = ArrayList<RemoteFile>()
        // Null entries and plain files are dropped, and only folders reach the adapter.
        for (file in files) {
            file?.let {
                if (it.isDirectory) {
                    sortedFolders.add(file)
                }
            }
        }
        // Sorting is case-insensitive. Any order value other than "asc" negates the comparison:
        // "b" against "A" gives 1 under "asc" and -1 otherwise.
        Collections.sort(sortedFolders) {
            file1: RemoteFile, file2: RemoteFile ->
            if (directorySortOrder == "asc") {
                file1.filename.compareTo(file2.filename,true)
            } else {
                file1.filename.compareTo(file2.filename,true) * -1
            }

        }
        // The adapter, the buttons and the refresh indicator are touched only inside this
        // `uiScope` coroutine.
        uiScope.launch {
            updatePathInfo()
            adapter?.setEntries(sortedFolders)
            adapter?.notifyDataSetChanged()
            // If `client` is null, the buttons keep whatever state they had.
            client?.let { sharedClient ->
                if (getCurrentDirectory() == "root" && sharedClient.isAccountTypeBusiness) {
                    // Business account at the root folder: commands and adding folders are disabled
                    disableCommandButton()
                    disableAddButton()

                } else {
                    enableCommandButton()
                    enableAddButton()
                }
            }
            hideRefreshStatus()
        }
    }


    override fun initDirHistory() {
        // For transfers with the memorize preference turned off (it defaults to true), browsing
        // always starts at the root and ignores the saved path.
        if (isTransfer && !PhotoSyncPrefs.getBooleanPreference(config, "pref_key_memorize_folder", true)) {
            history = ArrayList()
            history.add(getRoot())
        } else {

            // With a null config, `history` is left exactly as it was.
            config?.let { sharedConfig ->
                try {
                    history = ArrayList()
                    val historyJsonStr = sharedConfig.pathHistory
                    // `pathHistory` is read as a JSON array of `DropboxFile` objects. Malformed
                    // text lands in the catch below, which resets history to the root alone.
                    val jArray = JSONArray(historyJsonStr)
                    var json_obj: JSONObject
                    for (i in 0 until jArray.length()) {
                        json_obj = jArray.getJSONObject(i)
                        val dropboxFile = DropboxFile(json_obj)
                        history.add(dropboxFile)
                    }
                    // A stored empty array still yields the root, so history is never empty after
                    // parsing.
                    if (history.size == 0) {
                        history.add(getRoot())
                    }
                } catch (e: JSONException) {
                    history = ArrayList()
                    history.add(getRoot())
                }

            }
        }
    }

    override fun getRoot(): RemoteFile {
        // A fresh root is built on every call, with both dates set to the current time and "/" as
        // its display name.
        val rootDir = DropboxFile("root")
        rootDir.alternateName = "/"
        rootDir.isDirectory = true
        rootDir.creationDate = Date()
        rootDir.lastModificationDate = Date()
        return rootDir
    }

    /**
     * At the root this returns {"path_lower":"root"}. Deeper, it returns the last entry's JSON, or
     * an empty object if that entry has none.
     */
    val currentDirectoryObject: JSONObject get() {
        if (history.size == 1) {
            val obj = JSONObject()
            obj.put("path_lower", "root")

            return obj
        }
            return  history.last().jsonRepresentation ?: JSONObject()
    }

    fun getCurrentDirectoryName(): String {
        if (history.size == 1) {
            return "/"
        }
        return history.last().filename
    }


    /**
     * The "root" value is what `onLoadDirectorySuccess` compares against to lock the buttons for
     * business accounts.
     */
    override fun getCurrentDirectory(): String {
        if (history.size == 1) {
            return "root"    // special case: root dir
        }
        return history.last().fullpath
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String){
        // A 401 is treated as expired authorization and starts a login instead of showing an
        // error.
        if (statusCode == 401) {
            login()
        }else{
            loadDirectoryFailure(statusCode, statusText)
        }
    }

    protected fun openLoginActivity() {
        // The lock and the `isLoginRunning` check keep two overlapping calls from launching two
        // authorizations. If there is no top-most activity, config or auth request, nothing is
        // launched and the flag stays false.
        synchronized(this) {
            if (!isLoginRunning && PhotoSyncApp.topMostActivity != null) {
                config?.let { sharedConfig ->
                    val authRequest : AuthorizationRequest? = DropboxRESTClient.getInstance(sharedConfig).authRequest
                    authRequest?.let {
                        val customTabs = PhotoSyncApp.authorizationService().getAuthorizationRequestIntent(it)
                        isLoginRunning = true
                        startOauthContract.launch(customTabs)
                    }
                }
            }
        }
    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is
     * constructed, before it is started.
     */
    val startOauthContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            // There are no request codes
            if (result.resultCode == Activity.RESULT_OK) run {
                val data: Intent? = result.data
                data?.let {
                    val response = AuthorizationResponse.fromIntent(it)
                    response?.let { sharedResponse ->
                        val authException = AuthorizationException.fromIntent(it)
                        // The shared auth state records the response and any exception before the
                        // token exchange starts.
                        DropboxRESTClient.getInstance(config).authState?.update(sharedResponse,authException)
                        config?.let { sharedConfig ->
                            DropboxRESTClient.getInstance(sharedConfig).getAccessToken(sharedResponse, object:
                                AbstractPhotoSyncTransferClient.OAuthAccessTokenListener {
                                // After the token arrives, the current folder is listed again
                                // directly, without repeating the existence check.
                                override fun onReceivedAccessToken() {
                                    isLoginRunning = false
                                    // re-run the dir listing
                                    client?.loadDirectory(currentDirectoryObject, ArrayList<RemoteFile>(),this@DropboxFolderBrowserFragment)
                                }

                                override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                                    isLoginRunning = false
                                    val reauthenticationError = resources.getString(R.string.error_reauthentication_failed)
                                    val errorMessage = java.lang.String.format(reauthenticationError, PhotoSyncPrefs.appName())
                                    loadDirectoryFailure(401, errorMessage)
                                }
                            })
                            // Returning here leaves the login flag set. The listener callbacks
                            // above clear it once the token exchange finishes.
                            return@registerForActivityResult
                        }
                        this.isLoginRunning = false
                        val reauthenticationError = resources.getString(R.string.error_reauthentication_failed)
                        val errorMessage = java.lang.String.format(reauthenticationError, PhotoSyncPrefs.appName())
                        loadDirectoryFailure(401, errorMessage)
                        return@registerForActivityResult
                    }
                    this.isLoginRunning = false
                    val reauthenticationError = resources.getString(R.string.error_reauthentication_failed)
                    val errorMessage = java.lang.String.format(reauthenticationError, PhotoSyncPrefs.appName())
                    loadDirectoryFailure(401, errorMessage)
                    return@registerForActivityResult
                }
                this.isLoginRunning = false
                val reauthenticationError = resources.getString(R.string.error_reauthentication_failed)
                val errorMessage = java.lang.String.format(reauthenticationError, PhotoSyncPrefs.appName())
                loadDirectoryFailure(401, errorMessage)
                return@registerForActivityResult
            }
            this.isLoginRunning = false
            val reauthenticationError = resources.getString(R.string.error_reauthentication_failed)
            val errorMessage = java.lang.String.format(reauthenticationError, PhotoSyncPrefs.appName())
            loadDirectoryFailure(401, errorMessage)
        }
    private fun login() {
        openLoginActivity()
    }


    override fun createFolder(foldername: String) {
        // The new folder is created inside the current directory. At the root, the `DropboxFile`
        // is built from the synthetic {"path_lower":"root"} object.
        client?.createFolder(DropboxFile(currentDirectoryObject), foldername,this)
    }

    override fun onCreateFolderSuccess(folder: JSONObject) {
        // Reloading lists the folder again, so the newly created folder appears in the list.
        loadDirectory(true)
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        val args = Bundle()
        args.putString("ttitle", resourceTranslation(R.string.error))
        args.putString("tmessage", statusText)
        args.putString("tpositive", resourceTranslation(R.string.cancel))
        // Together with the keys above, this builds a dialog that shows the server's error text
        // with a single cancel button.
        args.putInt("dialogtype", 2)

        activity?.startAlertDialogFor(emptyResultContract,args)
    }

}
