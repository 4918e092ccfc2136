/*
 * Browses the Adobe cloud folder tree and keeps a breadcrumb history of the folders visited.
 * initDirHistory restores that history from JSON stored in the service configuration, and
 * changeDirectory and changeToParentFolder push or trim entries. reloadDirectory loads the listing
 * for the path of the last history entry on networkScope, keeps folders and the files the
 * configuration's filter accepts, sorts them and hands the list to loadDirectory on uiScope. The
 * REST client is built once, from the configuration present when the fragment is constructed.
 */
package com.elsavo.photosync.services.adobecloud

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdobeCloudRemoteFileBrowserFragment : RemoteFileBrowserFragment() {
    private var requiresPermission = false
    /**
     * Stays null when no configuration existed at construction; reloadDirectory then delivers an
     * empty list.
     */
    private var client: AdobeCloudRESTClient? = null
    /**
     * The latest filtered and sorted listing; each reload replaces it.
     */
    var currentDirectory: ArrayList<RemoteFile> = ArrayList()

    init {
        val configuration = serviceConfiguration
        if (configuration != null) {
            client = AdobeCloudRESTClient(configuration)
        }
    }

    /**
     * Gives the fullpath of the last history entry, or "/" when the history is empty; the result
     * is null if that entry has no fullpath.
     */
    protected fun getPathString(): String? {
        if (history.size > 0) {
            val remoteFile = history.last()
            return remoteFile.fullpath
        }
        return "/"
    }

    /**
     * remotePathHistory is parsed as a JSON array of objects, one RemoteFile each. Without a
     * configuration the history stays empty.
     */
    override fun initDirHistory() {
        var dirHistory: ArrayList<RemoteFile> = ArrayList()
        if (serviceConfiguration != null) {
            try {
                val remotePathHistoryStr = serviceConfiguration!!.remotePathHistory
                val jsonDirs = JSONArray(remotePathHistoryStr)
                for (i in 0 until jsonDirs.length()) {
                    val remoteFileJson = jsonDirs.getJSONObject(i)
                    dirHistory.add(RemoteFile(remoteFileJson))
                }
            } catch (e: JSONException) {
                // Entries parsed before the error are dropped and the history falls back to the
                // root alone.
                dirHistory = ArrayList()
                dirHistory.add(getRoot())
            }
        }
        this.dirHistory = dirHistory
    }

    /**
     * At least one entry is always kept, so the first one is never removed: three entries become
     * two, one stays one.
     */
    override fun changeToParentFolder() {
        if (dirHistory.size > 1) {
            // subList is a view of the old list; wrapping it in ArrayList copies it into a list of
            // its own.
            dirHistory =
                ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    /**
     * Entries without a filename or fullpath are ignored. Otherwise the history is trimmed after
     * the first entry with the same fullpath: [/, /a, /a/b] with target /a gives [/, /a].
     */
    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename != null && file.fullpath != null) {
            if (isNewDirectory) {
                val json = JSONObject()
                // A JSONException here is ignored, and the entry keeps whatever fields were put.
                try {
                    json.put("fullpath", file.fullpath)
                    json.put("filename", file.filename)
                } catch (e: JSONException) {
                }
                val newLastElement = RemoteFile(json)
                // The JSON holds only a path and a name, so the entry is marked as a folder here.
                newLastElement.isDirectory = true
                appendDirHistoryEntry(newLastElement)
            } else {
                // Counts the entries before the matching one, so i + 1 keeps the entries up to and
                // including the match.
                var i = 0
                val iter: Iterator<RemoteFile> = dirHistory.iterator()
                while (iter.hasNext()) {
                    val fileInList =
                        iter.next()
                    if (fileInList.fullpath == file.fullpath) break
                    i++
                }
                dirHistory =
                    ArrayList(
                        dirHistory.subList(
                            0,
                            i + 1
                        )
                    )
            }
        }
    }

    /**
     * Builds a root entry for "/" that is stamped with the current time for both of its dates.
     */
    protected fun getRoot(): RemoteFile {
        val root = RemoteFile("/")
        root.isDirectory = true
        root.creationDate = Date()
        root.lastModificationDate = Date()
        return root
    }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)
        networkScope.launch {
            if (client != null && serviceConfiguration != null) {
                try {
                    val directory: ArrayList<RemoteFile> = client!!.loadDirectory(getPathString())
                    currentDirectory = directory
                    // Clears an earlier error so the loader shows the new listing.
                    loaderException = null
                } catch (e: RemoteDirectoryLoadException) {
                    // On failure an empty list is delivered together with the exception.
                    currentDirectory = ArrayList()
                    loaderException = e
                }
                // Folders are always kept so navigation still works. Files stay if the
                // configuration's filter accepts them, or without any filter when the
                // configuration has become null.
                val filteredList: List<RemoteFile> =
                    currentDirectory.filter { file: RemoteFile ->
                        file.isDirectory || (serviceConfiguration?.let { file.canFilter(it.filter) } ?: true)
                    }
                currentDirectory = ArrayList(filteredList)
                currentDirectory.sortWith { file, to ->
                    compare(
                        file,
                        to
                    )
                }
                // The list is handed to loadDirectory on uiScope.
                uiScope.launch { loadDirectory(currentDirectory, appendData) }
            } else {
                // Without a client or configuration an empty list is still delivered, so the
                // loader finishes.
                uiScope.launch { loadDirectory(ArrayList(), appendData) }
            }
        }
    }
}
