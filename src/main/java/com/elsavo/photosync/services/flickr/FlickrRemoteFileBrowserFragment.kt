/*
 * Shows a Flickr account as a folder tree inside the shared remote file browser. The folder
 * history is read from JSON stored in the service configuration and grows or shrinks as the user
 * moves between folders. Each reload runs on networkScope and uses the last entry of history for
 * its path and name. It asks the REST client for that folder's entries, drops files that fail the
 * configured filter, and puts the photostream folder first at the root. The list then goes to
 * loadDirectory on uiScope, or an empty list goes there when the client or configuration is
 * missing.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections
import java.util.Date

class FlickrRemoteFileBrowserFragment : RemoteFileBrowserFragment() {
    var currentDirectory: ArrayList<RemoteFile> = ArrayList()

    private var client: FlickrRESTClient? = null
    private var requiresPermission: Boolean = false

    /**
     * The client is built only if serviceConfiguration is already set at construction; otherwise
     * it stays null and every reload delivers an empty list.
     */
    init {
        serviceConfiguration?.let {
            client = FlickrRESTClient(it)
        }
    }

    protected val pathString: String
        get() {
            if (history.size > 0)
                return history.last().fullpath

            return "/"
        }

    override fun initDirHistory() {
        // With no configuration, dirHistory is left as it was.
        val serviceConfiguration = serviceConfiguration ?: return
        var dh = ArrayList<RemoteFile>()
        try {
            val histstring = serviceConfiguration.remotePathHistory
            val jarr = JSONArray(histstring)

            for (i in 0 until jarr.length()) {
                val remoteFileJSON = jarr.getJSONObject(i)
                // Each array element becomes one RemoteFile, kept in stored order.
                val remoteFile = RemoteFile(remoteFileJSON)
                dh.add(remoteFile)
            }
        } catch (e: JSONException) {
            // A bad string or a bad entry throws away any entries already parsed, so the history
            // becomes just the root.
            dh = ArrayList()
            dh.add(root)
        }
        dirHistory = dh
    }

    override fun changeToParentFolder() {
        // A single remaining entry is never removed, so the root stays.
        if (dirHistory.size > 1) {
            dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        // don't change if filename or path is null
        if (file.filename == null || file.fullpath == null) {
            return
        }
        if (isNewDirectory) {
            // Only fullpath and filename are copied into the new entry, which is marked as a
            // folder before it is appended.
            val fileDict = JSONObject()
            try {
                fileDict.put("fullpath", file.fullpath)
                fileDict.put("filename", file.filename)
            } catch (ignored: JSONException) {
            }
            val remoteFile = RemoteFile(fileDict)
            remoteFile.isDirectory = true
            appendDirHistoryEntry(remoteFile)
        } else {
            // The history is cut after the first entry whose fullpath matches; for example, with
            // [/, /a, /a/b] and /a the index is 1, leaving [/, /a].
            var indexToDelete = 0
            for (off in dirHistory) {
                if (off.fullpath == file.fullpath) {
                    break
                }
                indexToDelete++
            }
            dirHistory = ArrayList(dirHistory.subList(0, indexToDelete + 1))
        }
    }

    protected val root: RemoteFile
        get() {
            // A fresh root is built on each access, with the current time for both dates.
            val remoteFile = RemoteFile("/")
            remoteFile.isDirectory = true
            remoteFile.creationDate = Date()
            remoteFile.lastModificationDate = Date()
            return remoteFile
        }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)

        networkScope.launch {
            client?.let {
                if (serviceConfiguration != null) {
                    var isRoot = false
                    try {
                        // Only an empty path or "/" counts as the root, which turns on the
                        // photostream ordering below.
                        isRoot = true.takeIf { pathString == "" || "/" == pathString } ?: false
                        currentDirectory =
                            it.loadDirectory(pathString, history.last().filename)

                        loaderException = null
                    } catch (e: RemoteDirectoryLoadException) {
                        currentDirectory = ArrayList()
                        loaderException = e
                    }

                    val filteredList = ArrayList<RemoteFile>()
                    for (file in currentDirectory) {
                        // Folders get a null config, so the test below is null, which is not
                        // false, and they are always kept; files are kept only when canFilter
                        // returns true.
                        val config = if (!file.isDirectory) serviceConfiguration else null

                        if (config?.let { file.canFilter(it.filter) } != false) {
                            filteredList.add(file)
                        }
                    }
                    currentDirectory = ArrayList(filteredList)

                    // sort the files such that the photostream folder is always presented as the first item
                    if (isRoot) {
                        // sort file list
                        Collections.sort(currentDirectory) { file1, file2 ->
                            if (file1.isDirectory &&
                                    file1.filename ==
                                    PhotoSyncApp.appContext.resources.getString(R.string.flickr_photostream)) {
                                return@sort -1
                            }
                            if (file2.isDirectory &&
                                    file2.filename ==
                                    PhotoSyncApp.appContext.resources.getString(R.string.flickr_photostream)) {
                                return@sort 1
                            }
                            return@sort compare(file1, file2)
                        }
                    }

                    // The filtered list is handed to the UI on uiScope, never from the network
                    // coroutine.
                    uiScope.launch {
                        loadDirectory(currentDirectory, appendData)
                    }
                } else {
                    uiScope.launch {
                        loadDirectory(ArrayList(), appendData)
                    }
                }
            } ?: uiScope.launch {
                loadDirectory(ArrayList(), appendData)
            }
        }
    }
}
