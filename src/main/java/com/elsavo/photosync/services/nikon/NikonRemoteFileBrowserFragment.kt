/*
 * Lets the user walk a Nikon camera's folders. dirHistory holds the path from the root to the
 * current folder, and pathString joins it into the camera path. reloadDirectory lists that path on
 * networkScope, keeps folders and the files that pass the configured filter, sorts them with
 * compare and hands them to loadDirectory on uiScope.
 */
package com.elsavo.photosync.services.nikon

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

/**
 * Browses a Nikon camera on Wi-Fi through NikonRESTClient, as the USB camera's browser does: the camera's folders
 * and files, an empty folder when the camera can't be reached (the error stays in loaderException).
 */
class NikonRemoteFileBrowserFragment : RemoteFileBrowserFragment() {
    /**
     * Null when no configuration is present at construction; reloadDirectory then shows an empty
     * folder each time.
     */
    private var client: NikonRESTClient? = serviceConfiguration?.let { NikonRESTClient(it) }

    override fun initDirHistory() {
        // A stored JSON array of objects that each have a "fullpath", such as
        // [{"fullpath":"/"},{"fullpath":"/DCIM"}], yields two entries. Text that is not such JSON
        // falls back to the root alone, and without a configuration the history is left as it is.
        serviceConfiguration?.let { config ->
            dirHistory = try {
                val jsonArray = JSONArray(config.remotePathHistory)
                ArrayList((0 until jsonArray.length()).map { i -> RemoteFile(jsonArray.getJSONObject(i)["fullpath"] as String) })
            } catch (e: JSONException) {
                arrayListOf(root)
            }
        }
    }

    override fun changeToParentFolder() {
        // The first entry is never removed.
        if (dirHistory.size > 1) {
            dirHistory = ArrayList(dirHistory.dropLast(1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename == null || file.fullpath == null) {
            return
        }
        if (isNewDirectory) {
            appendDirHistoryEntry(RemoteFile(file.fullpath).apply { isDirectory = true })
        } else {
            // Example: with history /, /DCIM, /DCIM/100, picking /DCIM gives index 1 and keeps the
            // first two entries. A path that is not in the history leaves it unchanged.
            val index = dirHistory.indexOfFirst { it.fullpath == file.fullpath }
            dirHistory = ArrayList(dirHistory.subList(0, if (index < 0) dirHistory.size else index + 1))
        }
    }

    private val pathString: String
        get() = dirHistory.joinToString("") { it.filename + "/" }.replace("//", "/")

    /**
     * A new object, dated now, on each access.
     */
    private val root: RemoteFile
        get() = RemoteFile("/").apply {
            isDirectory = true
            creationDate = Date()
            lastModificationDate = Date()
        }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)
        networkScope.launch {
            var files = ArrayList<RemoteFile>()
            val cl = client
            val config = serviceConfiguration
            if (cl != null && config != null) {
                try {
                    // Folders always pass; files must match the configuration's filter.
                    files = ArrayList(cl.loadDirectory(pathString).filter { it.isDirectory || it.canFilter(config.filter) })
                    loaderException = null
                } catch (e: RemoteDirectoryLoadException) {
                    // The list stays empty and the error is kept in loaderException.
                    loaderException = e
                }
                try {
                    files.sortWith { file1, file2 -> compare(file1, file2) }
                } catch (e: IllegalArgumentException) {
                }
            }
            // Called on failure too, so the screen gets an answer either way.
            uiScope.launch { loadDirectory(files, appendData) }
        }
    }
}
