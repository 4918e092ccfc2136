/*
 * Lets the user pick a OneDrive folder: the shared OneDriveRESTClient first checks that the
 * current folder exists, then lists it, and only its subfolders are shown, sorted by name.
 * Navigation lives in `history`, a list of RemoteFile entries whose last entry is the current
 * directory; it is rebuilt from the config's JSON path history. A 401 from either step starts
 * login: the client supplies an authorization URL, openLoginActivity launches the AppAuth intent,
 * and the result callback updates the auth state, gets an access token and reloads the listing.
 * Each failure in that chain clears isLoginRunning and reports a re-authentication error.
 */
package com.elsavo.photosync.services.onedrive

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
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
import net.openid.appauth.AuthorizationResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.Date

/**
 * Implements both client listener interfaces so that it can pass itself as the callback for
 * directory loads and folder creation.
 */
class OneDriveFolderBrowserFragment : RemoteFolderListFragment(), OneDriveRESTClient.LoadDirectoryListener, OneDriveRESTClient.CreateFolderListener {

    /**
     * Stays null until initClientConnection finds a config; every use goes through `?.`, so
     * without a client, loads, login and folder creation silently do nothing.
     */
    private var client: OneDriveRESTClient? = null
    /**
     * Set just before the login intent is launched and cleared on every branch of the result
     * callback, so a second 401 arriving mid-login does not open another login screen.
     */
    private var isLoginRunning = false

    /**
     * Registered as a property initializer, so it is created while the fragment is constructed,
     * which registerForActivityResult requires.
     */
    val startOauthContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            run {
                // Any result other than RESULT_OK, such as the user backing out, ends in the final
                // else branch with the same re-authentication error.
                if (result.resultCode == Activity.RESULT_OK) {
                    result.data?.let {
                        val response = AuthorizationResponse.fromIntent(it)
                        if (response != null) {
                            // save authorization state
                            val ex = AuthorizationException.fromIntent(it)
                            // The response and any AuthorizationException are recorded in the auth
                            // state held by the client singleton for this config.
                            val authState = OneDriveRESTClient.getInstance(config).authState
                            authState?.update(response, ex)
                            // If the fragment has no activity, the token exchange is skipped and
                            // the error is reported instead.
                            if (activity != null) {
                                val config = config
                                if (config != null) {
                                    // Exchanges the authorization response for an access token; on
                                    // success the current directory is listed again with reload
                                    // set to true.
                                    OneDriveRESTClient.getInstance(config).getAccessToken(
                                        response,
                                        object :
                                            AbstractPhotoSyncTransferClient.OAuthAccessTokenListener {
                                            override fun onReceivedAccessToken() {
                                                isLoginRunning = false
                                                client?.loadDirectory(
                                                    getCurrentDirectory(),
                                                    true,
                                                    this@OneDriveFolderBrowserFragment
                                                )
                                            }

                                            // The client's status and text are discarded; the user
                                            // always sees the app-name re-authentication message
                                            // under HTTP_UNAUTHORIZED.
                                            override fun onReceivedAccessTokenFailed(
                                                statusCode: Int,
                                                statusText: String
                                            ) {
                                                isLoginRunning = false
                                                loadDirectoryFailure(
                                                    HttpURLConnection.HTTP_UNAUTHORIZED,
                                                    String.format(
                                                        resources.getString(R.string.error_reauthentication_failed),
                                                        PhotoSyncPrefs.appName()
                                                    )
                                                )
                                            }
                                        }
                                    )
                                } else {
                                    isLoginRunning = false
                                    loadDirectoryFailure(
                                        HttpURLConnection.HTTP_UNAUTHORIZED,
                                        String.format(
                                            resources.getString(R.string.error_reauthentication_failed),
                                            PhotoSyncPrefs.appName()
                                        )
                                    )
                                }
                            } else {
                                isLoginRunning = false
                                loadDirectoryFailure(
                                    HttpURLConnection.HTTP_UNAUTHORIZED,
                                    String.format(
                                        resources.getString(R.string.error_reauthentication_failed),
                                        PhotoSyncPrefs.appName()
                                    )
                                )
                            }
                        } else {
                            isLoginRunning = false
                            loadDirectoryFailure(
                                HttpURLConnection.HTTP_UNAUTHORIZED,
                                String.format(
                                    resources.getString(R.string.error_reauthentication_failed),
                                    PhotoSyncPrefs.appName()
                                )
                            )
                        }
                    } ?: run {
                        isLoginRunning = false
                        loadDirectoryFailure(
                            HttpURLConnection.HTTP_UNAUTHORIZED,
                            String.format(
                                resources.getString(R.string.error_reauthentication_failed),
                                PhotoSyncPrefs.appName()
                            )
                        )
                    }
                } else {
                    isLoginRunning = false
                    loadDirectoryFailure(
                        HttpURLConnection.HTTP_UNAUTHORIZED,
                        String.format(
                            resources.getString(R.string.error_reauthentication_failed),
                            PhotoSyncPrefs.appName()
                        )
                    )
                }
            }
        }

    /**
     * Works in two steps: item() checks the current directory, and only if that succeeds is it
     * listed. A 401 starts login; any other failure goes to handleMissingFolder with the caller's
     * `reload` flag, the only place that flag is used.
     */
    override fun loadDirectory(reload: Boolean) {
        startWaiting()
        val client = client
        client?.item(
            getCurrentDirectory(),
            object : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
                override fun onJSONObjectResponseSuccess(response: JSONObject) {
                    // Reads the field again inside the callback rather than the outer local, so
                    // the client current at callback time is used.
                    val client = this@OneDriveFolderBrowserFragment.client
                    if (client != null) {
                        client.loadDirectory(
                            getCurrentDirectory(),
                            true,
                            this@OneDriveFolderBrowserFragment
                        )
                    }
                }

                override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        login()
                    } else {
                        handleMissingFolder(reload)
                    }
                }
            })
    }

    /**
     * Asks the client for an authorization URL; if that fails, its status and text go straight to
     * loadDirectoryFailure.
     */
    private fun login() {
        val client = client
        client?.let {
            it.getAuthorizationUrl(object :
                AbstractPhotoSyncTransferClient.OAuthAuthorizationListener {
                override fun onReceivedAuthorizationURL(urlString: String) {
                    openLoginActivity(urlString)
                }

                override fun onReceiveAuthrorizationURLFailed(statusCode: Int, statusText: String) {
                    loadDirectoryFailure(statusCode, statusText)
                }

            })
        }
    }

    /**
     * synchronized makes the check and the setting of isLoginRunning one step. If there is no
     * top-most activity, no config or no authRequest, nothing is launched and the flag stays
     * false, so a later 401 can try again.
     */
    protected fun openLoginActivity(urlString: String) {
        synchronized(this) {
            if (!isLoginRunning) {
                if (PhotoSyncApp.getTopMostActivity() != null) {
                    val config = config
                    if (config != null) {
                        val authRequest =
                            OneDriveRESTClient.getInstance(config).authRequest
                        if (authRequest != null) {
                            val intent: Intent =
                                PhotoSyncApp.authorizationService()
                                    .getAuthorizationRequestIntent(
                                        authRequest
                                    )
                            isLoginRunning = true
                            startOauthContract.launch(intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * For transfers with "pref_key_memorize_folder" set to false, the saved path is ignored and
     * browsing starts at the top root.
     */
    override fun initDirHistory() {
        if (isTransfer) {
            val config = config
            val memorize = PhotoSyncPrefs.getBooleanPreference(
                config,
                "pref_key_memorize_folder",
                true
            )
            if (memorize == false) {
                history = ArrayList()
                history.add(getRoot())
                return
            }
        }
        // With no config, the existing history is left unchanged.
        val config = config
        if (config != null) {
            try {
                history = ArrayList()
                val string: String = config.pathHistory
                // pathHistory is a JSON array of objects, each turned into a RemoteFile in order,
                // so the last one becomes the current directory.
                val pathHistoryArray = JSONArray(string)
                for (i in 0 until pathHistoryArray.length()) {
                    val pathJSONObject = pathHistoryArray.getJSONObject(i)
                    val path = RemoteFile(pathJSONObject)
                    history.add(path)
                }
                // An empty saved array still yields a history of just the top root.
                if (history.size == 0) {
                    history.add(getRoot())
                } else if (history.size > 0 && history.get(0).fullpath.equals("/")) {
                    history.removeAt(0)
                    history.add(0, getPersonalRoot()) // Add Personal
                    history.add(0, getRoot()) // Add top root
                }
            } catch (e: JSONException) {
                // Unparseable JSON falls back to a history holding only the top root.
                history = ArrayList()
                history.add(getRoot())
            }
        }
    }

    /**
     * Builds the "My files" entry, path "/" with a translated name. New dates are set on each
     * call, so the returned object is never shared.
     */
    fun getPersonalRoot(): RemoteFile {
        val onedriveRootObject = JSONObject()
        onedriveRootObject.put("fullpath", "/")
        onedriveRootObject.put(
            "filename",
            resourceTranslation(R.string.onedrive_myfiles)
        )
        onedriveRootObject.put("specialfolder", true)
        val root: RemoteFile = OneDriveFile(onedriveRootObject)
        root.isDirectory = true
        root.creationDate = Date()
        root.lastModificationDate = Date()
        return root
    }

    /**
     * The top level uses fullpath "root" and shows "/" as its name; onLoadDirectorySuccess
     * disables the command button there.
     */
    override fun getRoot(): RemoteFile {
        val onedriveRootObject = JSONObject()
        onedriveRootObject.put("fullpath", "root")
        onedriveRootObject.put("filename", "/")
        onedriveRootObject.put("specialfolder", true)
        val root: RemoteFile = OneDriveFile(onedriveRootObject)
        root.isDirectory = true
        root.creationDate = Date()
        root.lastModificationDate = Date()
        return root
    }

    /**
     * Falls back to the root path "root" when history is empty.
     */
    override fun getCurrentDirectory(): String {
        if (history.size > 0) {
            return history.last().fullpath
        }
        val root = getRoot()
        return root.fullpath
    }

    override fun initClientConnection() {
        val config = config
        if (config != null) {
            client = OneDriveRESTClient.Companion.getInstance(config)
        }
    }

    override fun onCancelButtonClick(view: View?) {
        finishActivity(false)
    }

    /**
     * Stores the current path as targetFolder and the last entry's name as "targetFolderName".
     * saveDirHistory runs before config.save() so the saved history is written too. Without a
     * config, nothing is saved and the screen stays open.
     */
    override fun onOKButtonClick(view: View?) {
        val config = config
        if (config != null) {
            config.targetFolder = getCurrentDirectory()
            OneDriveRESTClient.getInstance(config)
                .setPreference("targetFolderName", history.last().filename)
            saveDirHistory()
            config.save()
            finishActivity(true)
        }
    }

    override fun onLoadDirectorySuccess(
        files: java.util.ArrayList<OneDriveFile>
    ) {
        // Runs before the sort, so the order follows whatever names decryptNameIfNecessary leaves.
        decryptNameIfNecessary(files)
        var copy: ArrayList<OneDriveFile> = ArrayList<OneDriveFile>(files.filter {
            (it.isDirectory)
        })

        // The comparison ignores case, so "apple" comes before "Banana" when ascending. Any order
        // value other than "asc" sorts descending.
        if (directorySortOrder == "asc") {
            copy =
                ArrayList<OneDriveFile>(copy.sortedWith { obj: OneDriveFile, another: OneDriveFile ->
                    obj.filename.compareTo(another.filename, true)
                })
        } else {
            copy =
                ArrayList<OneDriveFile>(copy.sortedWith { obj: OneDriveFile, another: OneDriveFile ->
                    another.filename.compareTo(obj.filename, true) // reversed
                })
        }
        // The filtered, sorted copy is finished before launch, so the coroutine only updates the
        // path, the button and the adapter.
        uiScope.launch {
            updatePathInfo()
            client?.let {
                // Enabled only inside an actual folder, never at the top "root", at "shared", or
                // at a path the client reports as a site.
                if ((!getCurrentDirectory().equals("root")) && (!getCurrentDirectory().equals("shared"))
                    && (!it.isSite(getCurrentDirectory()))
                ) {
                    enableCommandButton()
                } else {
                    disableCommandButton()
                }
            }
            adapter?.let {
                it.setEntries(copy)
            }
            adapter?.notifyDataSetChanged()
            hideRefreshStatus()
        }
    }

    /**
     * A 401 while listing starts login; after a successful token exchange the listing is retried.
     */
    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            login()
        } else {
            loadDirectoryFailure(statusCode, statusText)
        }
    }

    /**
     * The new folder is created inside the current directory. On success, loadDirectory(true)
     * checks the folder again and then lists it.
     */
    override fun createFolder(foldername: String) {
        client?.createFolder(getCurrentDirectory(), foldername, this)
    }

    override fun onCreateFolderSuccess(folderId: String) {
        loadDirectory(true)
    }

    /**
     * Shows the failure text in an alert with a single cancel button. Nothing is shown if the
     * fragment has no activity.
     */
    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        val bundle = Bundle()
        bundle.putString("ttitle", resourceTranslation(R.string.error))
        bundle.putString("tmessage", statusText)
        bundle.putString("tpositive", resourceTranslation(R.string.cancel))
        bundle.putInt("dialogtype", 2)
        activity?.let {
            it.startAlertDialogFor(emptyResultContract, bundle)
        }
    }

    companion object {
        val TAG = OneDriveFolderBrowserFragment::class.java.simpleName
    }
}
