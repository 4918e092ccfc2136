/*
 * Lets the user browse a Wasabi remote listing one folder at a time. The history list runs from
 * the root to the current folder, and all navigation works by cutting or extending that list.
 * initDirHistory restores it from the configuration's stored JSON. reloadDirectory builds a path
 * from the history and starts the listing on a separate thread. A coroutine waits on a latch until
 * the listing returns, then filters the results and passes them to loadDirectory on the UI scope.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException

import java.util.Date
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException

class WasabiRemoteFileBrowserFragment : RemoteFileBrowserFragment() {
    private val requiresPermission = false
    var currentDirectory: ArrayList<RemoteFile> = ArrayList()
    /**
     * Built only if serviceConfiguration exists at construction; otherwise every reload shows an
     * empty listing.
     */
    private var client: WasabiRESTClient? = null

    init {
        val cfg: ServiceConfiguration? = serviceConfiguration
        if (cfg != null) {
            client = WasabiRESTClient(cfg)
        }
    }

    protected val fullpath: String?
        get() {
            // Reads the last history entry, so the history must not be empty.
            val last = dirHistory[dirHistory.size - 1]
            return last.fullpath
        }

    override fun initDirHistory() {
        // Each array element must be an object with a "fullpath" string. Malformed JSON falls back
        // to a history of just the root. A null configuration yields an empty history.
        dirHistory = try {
            val history = ArrayList<RemoteFile>()
            serviceConfiguration?.let { cfg ->
                val jsonArray = JSONArray(cfg.remotePathHistory)
                var i = 0
                val l = jsonArray.length()
                while (i < l) {
                    history.add(RemoteFile(jsonArray.getJSONObject(i)["fullpath"] as String))
                    i++
                }
            }
            history
        } catch (e: JSONException) {
            val history = ArrayList<RemoteFile>()
            history.add(root)
            history
        }
    }

    override fun changeToParentFolder() {
        // Keeps at least one entry. For example, [/, a, b] becomes [/, a], but [/] stays
        // unchanged.
        if (dirHistory.size > 1) {
            val oldDirHistory = dirHistory
            dirHistory = ArrayList(oldDirHistory.subList(0, oldDirHistory.size - 1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        // Entries lacking a filename or fullpath are ignored.
        file.filename ?: return
        file.fullpath ?: return
        if (isNewDirectory) {
            val newEntry = RemoteFile(file.fullpath!!)
            newEntry.isDirectory = true
            appendDirHistoryEntry(newEntry)
            return
        }
        // Finds the first entry whose fullpath matches and keeps everything up to it. For example,
        // picking "a" in [/, a, b] gives index 1 and the history becomes [/, a].
        var index = 0
        while (index < dirHistory.size && dirHistory[index].fullpath != file.fullpath) {
            index++
        }
        val oldDirHistory = dirHistory
        dirHistory = ArrayList(oldDirHistory.subList(0, index + 1))
    }

    protected val pathString: String
        get() {
            // Each filename gets a trailing slash, and each doubled slash then collapses once, so
            // "///" still leaves "//".
            var path = ""
            for (entry in dirHistory) {
                path += entry.filename + "/"
            }
            return path.replace("//", "/")
        }

    protected val root: RemoteFile
        get() {
            // Each access builds a new root whose dates are set to the current time.
            val file = RemoteFile("/")
            file.isDirectory = true
            file.creationDate = Date()
            file.lastModificationDate = Date()
            return file
        }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)
        networkScope.launch {
            if (client == null) {
                uiScope.launch {
                    loadDirectory(ArrayList<RemoteFile>(), appendData)
                }
                return@launch
            }
            serviceConfiguration ?: run {
                uiScope.launch {
                    loadDirectory(ArrayList<RemoteFile>(), appendData)
                }
                return@launch
            }
            var exception: Exception? = null
            val requestPath = pathString
            var root = false
            if (requestPath == null || requestPath == "" || requestPath == "/") {
                root = true
            }
            // Whichever listener callback runs first counts the latch down. The countDown also
            // makes the worker's writes to children and exception visible after await returns.
            val latch = CountDownLatch(1)
            val children = ArrayList<RemoteFile>()
            Thread {
                client?.listRequestForPath(requestPath, object : WasabiRESTClient.IListFolderListener {
                    override fun onListFolderFailure(ex: Exception) {
                        exception = ex
                        latch.countDown()
                    }

                    override fun onListFolderSuccess(
                        folders: List<com.elsavo.photosync.services.wasabi.WasabiFile>,
                        files: List<com.elsavo.photosync.services.wasabi.WasabiFile>
                    ) {
                        children.addAll(folders)
                        children.addAll(files)
                        latch.countDown()
                    }
                })
            }.start()
            // Block until the listing thread reports success or failure
            try {
                latch.await()
            } catch (ignored: InterruptedException) {
            }
            // If the wait is interrupted, the code continues with whatever children were collected
            // so far.
            currentDirectory = children
            val err = exception
            if (err != null) {
                // Every listing failure is reported with code "400" plus the exception's message.
                loaderException = RemoteDirectoryLoadException("400", err.localizedMessage)
            } else {
                loaderException = null
            }
            val filteredDirectory = ArrayList<RemoteFile>()
            for (file in currentDirectory) {
                // Folders are always kept. Files are kept when canFilter accepts them under the
                // configured filter, or when there is no configuration.
                if (file.isDirectory || (serviceConfiguration?.let { file.canFilter(it.filter) } ?: true)) {
                    filteredDirectory.add(file)
                }
            }
            currentDirectory = ArrayList(filteredDirectory)
            // The filtered list is handed to the UI scope, because loadDirectory runs there.
            uiScope.launch {
                loadDirectory(currentDirectory, appendData)
            }
        }
    }
}
