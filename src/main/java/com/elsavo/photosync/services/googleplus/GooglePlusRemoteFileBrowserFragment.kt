/*
 * Browses a remote photo service's folders inside the shared file-browser fragment. It keeps a
 * stack of visited folders in dirHistory, restores that stack from the configuration's saved JSON
 * path history, and trims or extends it as the user navigates. reloadDirectory runs the listing on
 * networkScope and picks one of three REST calls based on the current path. It then waits on a
 * one-count latch until the client's listener reports success or failure. The result becomes
 * either a loaderException or a filtered, optionally sorted list, which is handed to loadDirectory
 * on uiScope.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import java.util.Date
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GooglePlusRemoteFileBrowserFragment : RemoteFileBrowserFragment() {
    /**
     * Holds the last fetched listing. reloadDirectory replaces it wholesale, first with the raw
     * results and then with the filtered list.
     */
    private var currentDirectory = ArrayList<RemoteFile>()
    /**
     * Stays null when no serviceConfiguration existed at construction, and reloadDirectory then
     * shows an empty listing.
     */
    private var client: GooglePlusRESTClient? = null
    private var requiresPermission = false

    /**
     * Runs once at construction and is the only place client is assigned, so a configuration set
     * afterwards does not create a client.
     */
    init {
        if (serviceConfiguration != null) {
            client = GooglePlusRESTClient(serviceConfiguration!!)
        }
    }

    /**
     * Gives the full path of the last history entry, or "/" when the history is empty.
     * reloadDirectory uses it to choose which listing call to make.
     */
    val pathString: String
        get() {
            if (history.size > 0) {
                return history.last().fullpath
            }
            return "/"
        }

    /**
     * Rebuilds dirHistory from the JSON array in remotePathHistory, one RemoteFile per element in
     * stored order. Without a configuration the history is left empty.
     */
    override fun initDirHistory() {
        var list = ArrayList<RemoteFile>()
        val configuration = serviceConfiguration
        if (configuration != null) {
            try {
                val pathHistoryArray = JSONArray(configuration.remotePathHistory)
                for (i in 0 until pathHistoryArray.length()) {
                    val json = pathHistoryArray.getJSONObject(i)
                    val remoteFile = RemoteFile(json)
                    list.add(remoteFile)
                }
            } catch (e: JSONException) {
                // Any JSONException discards the entries parsed so far and falls back to a
                // one-element history holding a fresh root.
                list = ArrayList()
                list.add(root)
            }
        }
        dirHistory = list
    }

    override fun changeToParentFolder() {
        // Drops the deepest entry but never the last remaining one, so [/, A, B] becomes [/, A]
        // while [/] stays unchanged.
        if (dirHistory.size > 1) {
            dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        // The call does nothing unless the file has both a filename and a full path.
        if (file.filename != null && file.fullpath != null) {
            var count = 0
            if (isNewDirectory) {
                // A newly opened folder is copied into a fresh RemoteFile that holds only fullpath
                // and filename, is flagged as a directory, and is appended to the history.
                val entryJSON = JSONObject()
                try {
                    entryJSON.put("fullpath", file.fullpath)
                    entryJSON.put("filename", file.filename)
                } catch (e: JSONException) {
                }
                val newFile = RemoteFile(entryJSON)
                newFile.isDirectory = (true)
                appendDirHistoryEntry(newFile)
            } else {
                // Jumping back stops count at the index of the first entry with a matching
                // fullpath and cuts everything after it. For example, history [/, A, B, C] with
                // target B gives count 2 and keeps [/, A, B].
                for (remoteFile in dirHistory) {
                    if (remoteFile.fullpath == file.fullpath) {
                        break
                    }
                    count++
                }
                dirHistory = ArrayList(dirHistory.subList(0, count + 1))
            }
        }
    }

    /**
     * Builds a new root directory object on every access, with both dates set to the current time.
     */
    protected val root: RemoteFile
        get() {
            val root = RemoteFile("/")
            root.isDirectory = (true)
            root.creationDate = Date()
            root.lastModificationDate = Date()
            return root
        }

    override fun reloadDirectory(appendData: Boolean) {
        // super runs first on the calling thread, while the listing itself runs on networkScope.
        super.reloadDirectory(appendData)
        val that = this
        networkScope.launch {
            if (client != null && serviceConfiguration != null) {
                val pathString = that.pathString
                // A root listing counts as restricted mode, which later skips sorting so the
                // server's order is kept.
                val restrictedMode = pathString == null || pathString == "" || pathString == "/"
                // Each branch below counts the latch down exactly once, from success, from
                // failure, or from the skipped PHOTOS case, which releases the await further down.
                val countdownLatch = CountDownLatch(1)
                val remoteFileArrayList = ArrayList<RemoteFile>()
                val additionalInformation = JSONObject()
                networkScope.launch {
                    if (pathString == null || pathString == "" || pathString == "/") {
                        // The root is listed with the flag set to true and the last history
                        // entry's filename.
                        client!!.loadDirectory(pathString, true, object : GooglePlusRESTClient.LoadDirectoryListener {
                            override fun onLoadDirectorySuccess(files: ArrayList<GooglePlusFile>, nextPageToken: String?) {
                                remoteFileArrayList.addAll(files)
                                countdownLatch.countDown()
                            }

                            override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
                                // A failure is recorded as statusCode and statusText, which the
                                // code after the await turns into loaderException.
                                try {
                                    additionalInformation.put("statusCode", statusCode)
                                    additionalInformation.put("statusText", statusText)
                                } catch (e: JSONException) {
                                }

                                countdownLatch.countDown()
                            }
                        }, that.history.last().filename)
                    } else if (pathString == "PHOTOS") {
                        // The PHOTOS folder is paged, and the nextPageToken left in the fragment's
                        // additionalInformation by the previous reload requests the next page.
                        // With the restricted API nothing is fetched, and the listing comes back
                        // empty without an error.
                        if (!client!!.usesRestrictedApi) {
                            client!!.loadDirectoryPaged(pathString,
                                that.additionalInformation.optString("nextPageToken", ""),
                                object : GooglePlusRESTClient.LoadDirectoryListener {
                                    override fun onLoadDirectorySuccess(
                                        files: ArrayList<GooglePlusFile>,
                                        nextPageToken: String?
                                    ) {
                                        remoteFileArrayList.addAll(files)
                                        // A non-empty token is stored and sets moreToCome, while
                                        // an empty token is stored without that flag.
                                        if (nextPageToken != null) {
                                            try {
                                                additionalInformation.put("nextPageToken", nextPageToken)
                                                if (nextPageToken.length > 0) {
                                                    additionalInformation.put("moreToCome", true)
                                                }
                                            } catch (e: JSONException) {
                                            }
                                        }
                                        countdownLatch.countDown()
                                    }

                                    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
                                        try {
                                            additionalInformation.put("statusCode", statusCode)
                                            additionalInformation.put("statusText", statusText)
                                        } catch (e: JSONException) {
                                        }

                                        countdownLatch.countDown()
                                    }
                                }, that.history.last().filename)
                        } else {
                            countdownLatch.countDown()
                        }
                    } else {
                        // Any other path is listed with the flag set to false.
                        client!!.loadDirectory(pathString, false, object : GooglePlusRESTClient.LoadDirectoryListener {
                            override fun onLoadDirectorySuccess(files: ArrayList<GooglePlusFile>, nextPageToken: String?) {
                                remoteFileArrayList.addAll(files)
                                countdownLatch.countDown()
                            }

                            override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
                                try {
                                    additionalInformation.put("statusCode", statusCode)
                                    additionalInformation.put("statusText", statusText)
                                } catch (e: JSONException) {
                                }

                                countdownLatch.countDown()
                            }
                        }, that.history.last().filename)
                    }
                }
                try {
                    // Blocks this coroutine until a listener fires. An interrupt is swallowed, and
                    // whatever was collected so far is used.
                    countdownLatch.await()
                } catch (e: InterruptedException) {
                }

                that.currentDirectory = (remoteFileArrayList)
                // This is replaced only after the PHOTOS branch has read its old nextPageToken, so
                // the newly stored token is what the next reload sends.
                that.additionalInformation = additionalInformation
                // A non-empty statusText means failure. The code, or 0 if absent, becomes the
                // exception's first argument, and no list reaches the UI.
                if (additionalInformation.optString("statusText", "").length > 0) {
                    loaderException = RemoteDirectoryLoadException(additionalInformation.optInt("statusCode", 0).toString(), additionalInformation.optString("statusText", ""))
                } else {
                    loaderException = null

                    // Apply filters
                    val newList = ArrayList<RemoteFile>()

                    for (file in that.currentDirectory) {
                        // Directories always pass, and files must satisfy the configured filter.
                        if (file.isDirectory || file.canFilter(that.serviceConfiguration!!.filter)) {
                            newList.add(file)
                        }
                    }

                    that.currentDirectory = (newList)

                    // If needed, sort the directory
                    if (!restrictedMode) {
                        // Ordering comes from the fragment's compare method.
                        that.currentDirectory.sortWith { rf1, rf2 ->
                            that.compare(rf1, rf2)
                        }
                    }

                    uiScope.launch {
                        // The filtered list is delivered on uiScope with appendData passed through
                        // unchanged from the caller.
                        that.loadDirectory(that.currentDirectory, appendData)
                    }
                }
            } else {
                uiScope.launch {
                    // Without a client or configuration, an empty listing is shown and
                    // loaderException is left as it was.
                    that.loadDirectory(ArrayList(), appendData)
                }
            }
        }
    }
}
