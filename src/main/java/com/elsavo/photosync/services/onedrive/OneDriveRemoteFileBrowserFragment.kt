/*
 * Browses OneDrive folders through a navigation history of RemoteFile entries. initDirHistory
 * rebuilds that history from the stored JSON path list, and changeDirectory and
 * changeToParentFolder grow or trim it. reloadDirectory fetches the folder named by pathString
 * through the REST client on the network scope, then filters and sorts the listing. It hands the
 * result to the UI scope. Without a client or configuration, the UI gets an empty list instead.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException

import java.util.Collections
import java.util.Date

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OneDriveRemoteFileBrowserFragment : RemoteFileBrowserFragment() {

    /**
     * Replaced on every reload; holds the filtered, sorted listing last passed to the UI.
     */
    private var currentDirectory: ArrayList<RemoteFile> = ArrayList()
    private var client: OneDriveRESTClient? = null
    private var requiresPermission = false

    init {
        // The client is built once, at construction; if no configuration exists then, it stays
        // null and every reload shows an empty list.
        if (serviceConfiguration != null) {
            client = OneDriveRESTClient(serviceConfiguration!!)
        }
    }

    open override fun initDirHistory() {
        serviceConfiguration?.let {
            var dirHistoryList = arrayListOf<RemoteFile>()
            try {
                val dirHistoryJsonArray = JSONArray(it.remotePathHistory)
                val jsonArraySize = dirHistoryJsonArray.length()
                for (i in 0 until jsonArraySize) {
                    val jsonObject = dirHistoryJsonArray.getJSONObject(i)
                    dirHistoryList.add(RemoteFile(jsonObject))
                }
                // An empty stored history falls back to the drive root alone.
                if (dirHistoryList.size == 0) {
                    dirHistoryList.add(this.getRoot())
                } else if (dirHistoryList.size > 0 && dirHistoryList[0].fullpath.equals("/")) {
                    // A stored "/" entry is replaced by the drive root followed by the personal root
                    dirHistoryList.removeAt(0)
                    dirHistoryList.add(0, getPersonalRoot())
                    // Inserting both at index 0 puts the root first, e.g. stored ["/", "/A"]
                    // becomes [root, My files "/", "/A"].
                    dirHistoryList.add(0, getRoot())
                }
            } catch (e: JSONException) {
                // Any parse error discards entries read so far, so the history is never partially
                // restored.
                dirHistoryList = arrayListOf<RemoteFile>()
                dirHistoryList.add(getRoot())
            }
            // Assigned only when a configuration exists; otherwise dirHistory keeps its previous
            // value.
            dirHistory = dirHistoryList
        }
    }

    /**
     * Returns to the next higher remote directory if available
     */
    override fun changeToParentFolder() {
        // The first entry is never removed, so the history always keeps its root.
        if (dirHistory.size > 1) {
            dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    /**
     * Navigates to the specified remote directory.
     * @param file Remote directory to navigate into.
     * @param [isNewDirectory] Whether the directory is appended to the navigation history; otherwise the history is cut back to it.
     */
    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        // Entries lacking a name or path are ignored without any change.
        if (file.filename != null && file.fullpath != null) {
            if (isNewDirectory) {
                // The appended entry carries only fullpath and filename, marked as a directory;
                // other fields of file are not copied.
                val jsonObject = JSONObject()
                try {
                    jsonObject.put("fullpath", file.fullpath)
                    jsonObject.put("filename", file.filename)
                } catch (e: JSONException) {
                }
                val remoteFile = RemoteFile(jsonObject)
                remoteFile.isDirectory = true
                appendDirHistoryEntry(remoteFile)
            } else {
                // Finds the first history entry with the same path and keeps it and everything
                // before it, e.g. [root, /, /A, /B] with /A gives index 2 and three entries.
                var index = 0
                for (_file in dirHistory) {
                    if (_file.fullpath == file.fullpath) {
                        break
                    }
                    index++
                }
                dirHistory = ArrayList<RemoteFile>(dirHistory.subList(0, index + 1))
            }
        }
    }

    /**
     * At the drive root this is "root", the root entry's fullpath; "/" is returned only for an
     * empty history.
     */
    val pathString: String
        get() {
            return if (history.size > 0) {
                history.last().fullpath
            } else {
                "/"
            }
        }

    /**
     * Uses "/" as path with a translated display name; its dates are set to the current time on
     * each call.
     */
    protected fun getPersonalRoot(): RemoteFile {
        val json = JSONObject()
        json.put("fullpath", "/")
        json.put("filename", resourceTranslation(R.string.onedrive_myfiles))
        json.put("specialfolder", true)

        val personalRootDossier = OneDriveFile(json)
        personalRootDossier.isDirectory = true
        personalRootDossier.creationDate = Date()
        personalRootDossier.lastModificationDate = Date()

        return personalRootDossier
    }

    /**
     * Path and name are the reverse of the personal root: path "root", shown as "/".
     */
    protected fun getRoot(): RemoteFile {
        val json = JSONObject()
        json.put("fullpath", "root")
        json.put("filename", "/")
        json.put("specialfolder", true)

        val rootDossier = OneDriveFile(json)
        rootDossier.isDirectory = true
        rootDossier.creationDate = Date()
        rootDossier.lastModificationDate = Date()

        return rootDossier
    }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)

        networkScope.launch {
            if (client != null) {
                if (serviceConfiguration != null) {
                    try {
                        currentDirectory = client!!.loadDirectory(pathString)
                        // A failed load still continues with an empty listing, so the UI is
                        // updated and can read loaderException.
                        loaderException = null
                    } catch (e: RemoteDirectoryLoadException) {
                        currentDirectory = arrayListOf()
                        loaderException = e
                    }
                    // The history is saved whether or not the load succeeded.
                    saveDirHistory()
                    decryptNameIfNecessary(currentDirectory)

                    // Directories are always kept; files must pass the configured filter, or are
                    // kept if the configuration is gone.
                    val currentDirectoryFiltered = currentDirectory.filter { file -> file.isDirectory || serviceConfiguration?.let { file.canFilter(it.filter) } ?: true }
                    currentDirectory = ArrayList(currentDirectoryFiltered)
                    Collections.sort(currentDirectory) { o1, o2 -> compare(o1, o2) }

                    // Results are handed to the UI only from uiScope, after the network work has
                    // finished.
                    uiScope.launch {
                        loadDirectory(currentDirectory, appendData)
                    }
                } else {
                    uiScope.launch {
                        loadDirectory(arrayListOf<RemoteFile>(), appendData)
                    }
                }
            } else {
                uiScope.launch {
                    loadDirectory(arrayListOf<RemoteFile>(), appendData)
                }
            }
        }
    }
}
