/*
 * Lists one remote Wasabi directory for the file browser and keeps the navigation history that
 * decides which directory that is. The history is a list whose last entry is the current
 * directory. It is seeded from the stored JSON path history, grown or cut back by changeDirectory,
 * and shortened by changeToParentFolder. doInBackground lists that path through the shared client
 * on a worker thread and waits for the callback. It then filters the entries and hands them to the
 * fragment in onPostExecute.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.services.RemoteFileLoaderAsyncTask
import org.json.JSONArray
import org.json.JSONException
import java.util.Date
import java.util.concurrent.CountDownLatch

class WasabiRemoteDirectoryLoader(fragment: RemoteFileBrowserFragment, config: ServiceConfiguration) : RemoteFileLoaderAsyncTask(fragment, config) {

    private var currentDirectory: ArrayList<RemoteFile>? = null
    private var client: WasabiRESTClient? = null

    init {
        client = WasabiRESTClient.getInstance(config)
    }

    /**
     * Reads the last history entry, so the history must never be empty, and initDirHistory falls
     * back to root to keep that true.
     */
    protected val fullpath: String?
        get() {
            return dirHistory[dirHistory.size - 1].fullpath
        }

    override fun doInBackground(vararg params: Void): ArrayList<RemoteFile>? {

        val path = fullpath

        if (path == "" || path == "/") {
            // the root
        }

        var e: Exception? = null
        // Has a single count, released by whichever callback fires, so the background call blocks
        // until the listing answers.
        val latch = CountDownLatch(1)
        val list = ArrayList<RemoteFile>()
        Thread {
            client?.listRequestForPath(path, object : WasabiRESTClient.IListFolderListener {
                override fun onListFolderFailure(exception: Exception) {
                    e = exception
                    latch.countDown()
                }

                // Folders are added before files, and filtering keeps that order.
                override fun onListFolderSuccess(folders: List<WasabiFile>, files: List<WasabiFile>) {
                    list.addAll(folders)
                    list.addAll(files)
                    latch.countDown()
                }

            })
        }.start()
        try {
            latch.await()
        } catch (ex: InterruptedException) {
            // continue with whatever has been collected so far
        }
        // A listing error becomes a load exception with code "400", while whatever entries were
        // collected are still returned.
        if (e != null) {
            loaderException = RemoteDirectoryLoadException(400.toString(), e!!.localizedMessage)
        } else {
            loaderException = null
        }

        val fullresult = ArrayList<RemoteFile>()
        var result: ArrayList<RemoteFile>
        for (remoteFile in list) {
            if (remoteFile.isDirectory) {
            }
            // Without a service configuration, every entry is kept.
            val canFilter = serviceConfiguration?.let { remoteFile.canFilter(it.filter) } ?: true
            if (canFilter) {
                fullresult.add(remoteFile)
            }
        }

        result = ArrayList(fullresult)
        this.currentDirectory = result
        return result
    }

    override fun onPostExecute(result: ArrayList<RemoteFile>?) {
        if (result != null) {
            this.browserFragment?.loadDirectory(result, false)
        }
    }

    override fun initDirHistory() {
        var history = ArrayList<RemoteFile>()
        // Try to parse the JSON from the stored remote path history
        try {
            val configuration = serviceConfiguration
            if (configuration != null) {
                val json = configuration.remotePathHistory
                // Expects a JSON array of objects, each with a string "fullpath". Malformed JSON
                // resets the history to root alone, and a missing configuration or an empty array
                // also ends with root alone.
                val jsonArray = JSONArray(json)
                val len = jsonArray.length()
                for (i in 0 until len) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val fullpath = jsonObject["fullpath"] as String
                    history.add(RemoteFile(fullpath))
                }
            }
        } catch(e: JSONException) {
            history = ArrayList()
            history.add(root)
        }
        if (history.isEmpty()) {
            history.add(root)
        }
        this.dirHistory = history
    }

    override fun changeToParentFolder() {
        // The first entry is never removed, so going up from the top level does nothing.
        if (dirHistory.size > 1) {
            this.dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename == null || file.fullpath == null) {
            return
        }
        if (isNewDirectory) {
            // Only the full path is carried into the new entry, which is marked as a directory
            // before being appended.
            val theNewDirectory = RemoteFile(file.fullpath)
            theNewDirectory.isDirectory = true
            appendDirHistoryEntry(theNewDirectory)
        } else {
            // Keeps everything up to and including the first entry with the same full path. For
            // example, a history of /, /a, /a/b with /a selected gives index 1 and leaves /, /a.
            var index = 0
            for (entry in dirHistory) {
                if (entry.fullpath == file.fullpath) {
                    break
                }
                index++
            }
            this.dirHistory = ArrayList(dirHistory.subList(0, index + 1))
        }
    }

    /**
     * Appends each entry's file name followed by a slash, then collapses doubled slashes, so names
     * a and b give "a/b/".
     */
    protected val pathString: String
        get() {
            var path = ""
            for (f in dirHistory) {
                path += f.filename + "/"
            }
            path = path.replace("//", "/")
            return path
        }

    /**
     * Built anew on each access, with both dates set to the current time.
     */
    protected val root: RemoteFile
        get() {
            val remoteFile = RemoteFile("/")
            remoteFile.isDirectory = true
            remoteFile.creationDate = Date()
            remoteFile.lastModificationDate = Date()
            return remoteFile
        }

    companion object {
        private const val TAG = "WasabiRemoteDirectoryLoader"
    }
}
