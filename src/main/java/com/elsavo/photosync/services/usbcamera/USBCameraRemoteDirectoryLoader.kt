/*
 * Lists one USB camera directory through USBCameraRESTClient as a background task. dirHistory is
 * seeded by initDirHistory and extended or cut by changeDirectory and changeToParentFolder. It is
 * joined into pathString, which doInBackground loads, filters and sorts before onPostExecute
 * passes the list to the browser fragment.
 */
package com.elsavo.photosync.services.usbcamera

import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.services.RemoteFileLoaderAsyncTask
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONException

class USBCameraRemoteDirectoryLoader(fragment: RemoteFileBrowserFragment, config: ServiceConfiguration) : 
    RemoteFileLoaderAsyncTask(fragment, config) {
    private val networkScope = CoroutineScope(Dispatchers.IO)

    companion object {
        private const val TAG = "USBCameraRemoteDirectoryLoader"
    }

    private val client = USBCameraRESTClient(config)
    private var currentDirectory = ArrayList<RemoteFile>()

    /**
     * When the load fails, returns an empty list and keeps the error in loaderException; on
     * success, clears the error and replaces currentDirectory with the listing.
     */
    override fun doInBackground(vararg params: Void?): ArrayList<RemoteFile> {
        try {
            currentDirectory = client.loadDirectory(pathString)
            loaderException = null
        } catch (e: RemoteDirectoryLoadException) {
            loaderException = e
            return ArrayList()
        }

        // Filtering and sorting happen only with a configuration; directories always pass the
        // filter.
        serviceConfiguration?.let { config ->
            // Filter files based on configuration
            val filteredFiles = currentDirectory.filter { remoteFile ->
                remoteFile.isDirectory || remoteFile.canFilter(config.filter)
            }
            currentDirectory = ArrayList(filteredFiles)

            // Sort files
            try {
                currentDirectory.sortWith { file1, file2 -> compare(file1, file2) }
            } catch (e: IllegalArgumentException) {
                // Keep the filtered order if sorting fails
            }
        }

        return currentDirectory
    }

    /**
     * A null result leaves the fragment unchanged, and appendData is passed through as is.
     */
    override fun onPostExecute(result: ArrayList<RemoteFile>?) {
        if (result != null) {
            browserFragment?.loadDirectory(result, appendData)
        }
    }

    override fun initDirHistory() {
        if (serviceConfiguration != null) {
            val tempHistory: List<RemoteFile> = try {
                // remotePathHistory is read as a JSON array of objects, each giving a folder by
                // "fullpath". Any JSON error resets the history to the root alone.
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
        // The first entry is never removed, so with a one-entry history this does nothing.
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
            // Counts the entries before the first one whose fullpath matches. With history [/,
            // DCIM, 100] and a target matching DCIM, index stops at 1 and subList(0, 2) keeps [/,
            // DCIM].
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
            // Each filename is followed by a slash, and each non-overlapping pair of slashes
            // collapses once, so a name ending in a slash yields a single separator.
            return path.replace("//", "/")
        }

    protected val root: RemoteFile
        get() = RemoteFile("/").apply {
            isDirectory = true
            creationDate = Date()
            lastModificationDate = Date()
        }
}
