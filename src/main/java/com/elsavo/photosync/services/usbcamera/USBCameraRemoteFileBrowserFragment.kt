/*
 * Shows a USB camera's folders and loads their listings in the fragment itself, with the same
 * folder-history handling as USBCameraRemoteDirectoryLoader. reloadDirectory joins dirHistory into
 * pathString, then fetches, filters and sorts the listing on networkScope. It posts the result to
 * uiScope for loadDirectory, and posts an empty list when no client or configuration is available.
 */
package com.elsavo.photosync.services.usbcamera

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

class USBCameraRemoteFileBrowserFragment @Throws(JSONException::class) constructor() : RemoteFileBrowserFragment() {
    private var requiresPermission = false
    private var client: USBCameraRESTClient? = null
    
    /**
     * The client exists only if a configuration is available during construction; otherwise every
     * reload delivers an empty list.
     */
    init {
        if (serviceConfiguration != null) {
            client = USBCameraRESTClient(serviceConfiguration!!)
        }
    }

    override fun initDirHistory() {
        if (serviceConfiguration != null) {
            val tempHistory: List<RemoteFile> = try {
                // An unreadable history falls back to the root folder alone.
                val jsonArray = JSONArray(serviceConfiguration!!.remotePathHistory)
                (0 until jsonArray.length()).map { i ->
                    RemoteFile(jsonArray.getJSONObject(i)["fullpath"] as String)
                }
            } catch (e: JSONException) {
                ArrayList<RemoteFile>().apply { add(root) }
            }
            dirHistory = ArrayList(tempHistory)
        }
    }

    override fun changeToParentFolder() {
        // The first entry always remains.
        if (dirHistory.size > 1) {
            dirHistory = ArrayList(dirHistory.dropLast(1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename == null || file.fullpath == null) {
            return
        }

        if (isNewDirectory) {
            val newFolder = RemoteFile(file.fullpath).apply {
                isDirectory = true
            }
            appendDirHistoryEntry(newFolder)
        } else {
            // Find the index of the target folder in the history
            var index = 0
            val iterator = dirHistory.iterator()
            // Stops at the first matching fullpath, so the history is cut just after that folder.
            while (iterator.hasNext() && iterator.next().fullpath != file.fullpath) {
                index++
            }
            dirHistory = ArrayList(dirHistory.subList(0, index + 1))
        }
    }

    protected val pathString: String
        get() {
            var path = ""
            for (folder in dirHistory) {
                path += folder.filename + "/"
            }
            // Doubled slashes from names ending in a slash collapse to one.
            return path.replace("//", "/")
        }

    protected val root: RemoteFile
        get() = RemoteFile("/").apply {
            isDirectory = true
            creationDate = Date()
            lastModificationDate = Date()
        }

    /**
     * Written from the network coroutine and then passed to loadDirectory on uiScope.
     */
    protected var currentDirectory = ArrayList<RemoteFile>()

    override fun reloadDirectory(appendData: Boolean) {
        // The base reload runs first, before the fetch is started.
        super.reloadDirectory(appendData)
        networkScope.launch {
            client?.let { cl ->
                serviceConfiguration?.let { config ->
                    try {
                        currentDirectory = cl.loadDirectory(pathString)
                        loaderException = null
                    } catch (e: RemoteDirectoryLoadException) {
                        // A failed load still reaches the UI as an empty list, with the error kept
                        // in loaderException.
                        currentDirectory = ArrayList()
                        loaderException = e
                    }
                    val filteredFiles = currentDirectory.filter { remoteFile ->
                        remoteFile.isDirectory || (serviceConfiguration?.let { remoteFile.canFilter(it.filter) } ?: true)
                    }
                    currentDirectory = ArrayList(filteredFiles)
                    try {
                        currentDirectory.sortWith { file1, file2 -> compare(file1, file2) }
                    } catch (e: IllegalArgumentException) {
                        // Keep the filtered order if sorting fails
                    }
                    // Only the hand-off to loadDirectory runs on uiScope; the fetch and sort stay
                    // on networkScope.
                    uiScope.launch { 
                        loadDirectory(currentDirectory, appendData) 
                    }
                } ?: run {
                    uiScope.launch { 
                        loadDirectory(ArrayList(), appendData) 
                    }
                }
            } ?: run {
                uiScope.launch { 
                    loadDirectory(ArrayList(), appendData) 
                }
            }
        }
    }
}
