/*
 * The fragment lets the user browse a pCloud folder tree, keeping the navigation state as a list
 * of folders whose last entry is the folder on display. initDirHistory restores that list from
 * JSON stored in the service configuration and falls back to the root if parsing fails;
 * changeDirectory and changeToParentFolder extend or trim it. reloadDirectory asks the REST client
 * for the folder at the last history entry's path on a network coroutine and blocks until a
 * listener callback arrives. It then filters out non-folder entries that fail the configured
 * filter and passes the listing to loadDirectory on the UI scope.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PCloudRemoteFileBrowserFragment() : RemoteFileBrowserFragment() {
    private var currentDirectory: ArrayList<RemoteFile> = ArrayList()
    private var client: PCloudRESTClient? = null
    private var requiresPermission = false

    /**
     * The client is created only if serviceConfiguration is available at construction time;
     * otherwise it stays null and every reload delivers an empty listing.
     */
    init {
        val configuration = serviceConfiguration
        if (configuration != null) {
            client = PCloudRESTClient(configuration)
        }
    }

    protected val fullpath: String
        get() {
            // The last history entry must be a PCloudFile, because its complex path is what gets
            // sent to the REST client.
            val path = (history.last() as PCloudFile).getComplexPath()
            return path.toString()
        }

    override fun initDirHistory() {
        val history: ArrayList<RemoteFile> = ArrayList<RemoteFile>()
        // A valid but empty array, or a null configuration, leaves the history empty; only a JSON
        // parse error falls back to the root.
        try {
            serviceConfiguration?.let {
                val jsonArray = JSONArray(it.remotePathHistory)
                val length: Int = jsonArray.length()
                for (i in 0..<length) {
                    val entry: JSONObject = jsonArray.getJSONObject(i)
                    history.add(PCloudFile(entry))
                }
            }
        } catch (e: JSONException) {
            history.clear()
            history.add(root)
        }
        dirHistory = history
    }

    override fun changeToParentFolder() {
        // The first entry is never removed, so a non-empty history always keeps at least one
        // folder.
        if (dirHistory.size > 1) {
            dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename == null || file.fullpath == null) {
            return
        }

        if (isNewDirectory) {
            appendDirHistoryEntry(file)
        } else {
            // Change to selected directory, cut off directories beyond that point
            // based on the fullpath attribute
            var index = 0
            // Keeps entries up to and including the first one with the same fullpath; for example,
            // selecting b in [/, a, b, c] gives index 2 and keeps [/, a, b].
            for (f in dirHistory) {
                if (f.fullpath == file.fullpath) {
                    break
                }
                index++
            }
            dirHistory = ArrayList(dirHistory.subList(0, index + 1))
        }
    }

    protected val pathString: String
        get() {
            var pathString = ""
            for (file in dirHistory) {
                pathString += file.filename + "/"
            }
            // The root's filename is "/", so joining produces a leading "//" that is collapsed
            // here; for example, [/, a] gives "//a/" and then "/a/".
            return pathString.replace("//", "/")
        }

    val root: RemoteFile
        /**
         * Returns the root folder fake file object
         */
        get() {
            // A synthetic folder with folder id 0, an empty id and path "/" stands for the
            // account's root.
            val content: Content = Content()
            content.isfolder = true
            content.name = "/"
            content.path = "/"
            content.id = ""
            content.folderid = 0;
            return PCloudFile(content, "")
        }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)
        networkScope.launch {
            val restClient = client
            if (restClient != null) {
                if (serviceConfiguration != null) {
                    var exception: Exception? = null
                    val fullpath = this@PCloudRemoteFileBrowserFragment.fullpath
                    // Wait for the async call to complete
                    val latch = CountDownLatch(1)
                    val newDirectory = ArrayList<RemoteFile>()
                    networkScope.launch {
                        restClient.loadDirectory(
                            fullpath,
                            false,
                            object : PCloudRESTClient.LoadDirectoryListener {
                                override fun onLoadDirectoryFailure(
                                    statusCode: Int,
                                    statusText: String
                                ) {
                                    exception = RemoteDirectoryLoadException(
                                        statusCode.toString(),
                                        statusText
                                    )
                                    latch.countDown()
                                }

                                override fun onLoadDirectorySuccess(files: List<PCloudFile>) {
                                    newDirectory.addAll(files)
                                    latch.countDown()
                                }
                            })
                    }
                    // Wait for countdown at 0
                    try {
                        // An interruption is swallowed, and processing continues with whatever
                        // newDirectory and exception hold at that moment.
                        latch.await()
                    } catch (e: InterruptedException) {
                    }
                    currentDirectory = newDirectory

                    decryptNameIfNecessary(currentDirectory)

                    // On success this stores null, which clears any error from a previous load.
                    loaderException = exception

                    val filteredDirectory = ArrayList<RemoteFile>()
                    for (file in currentDirectory) {
                        // Only apply filter to non-directories
                        var canFilter = true
                        val configuration = serviceConfiguration
                        // Folders are always kept; files are kept only when they pass the
                        // configured filter.
                        if (!file.isDirectory && configuration != null) {
                            canFilter = file.canFilter(configuration.filter)
                        }
                        if (canFilter) {
                            filteredDirectory.add(file)
                        }
                    }
                    currentDirectory = ArrayList(filteredDirectory)

                    // The filtered listing is handed to loadDirectory on the UI scope, and
                    // appendData is passed through unchanged.
                    uiScope.launch {
                        loadDirectory(currentDirectory, appendData)
                    }
                } else {
                    // Without a configuration or a client, the view still receives an empty
                    // listing instead of no call at all.
                    uiScope.launch {
                        loadDirectory(ArrayList(), appendData)
                    }
                }
            } else {
                uiScope.launch {
                    loadDirectory(ArrayList(), appendData)
                }
            }
        }
    }
}
