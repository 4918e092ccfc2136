/*
 * Lists the folders and files of an S3 location for a remote file browser. The directory history
 * (dirHistory) is read from the service configuration's stored JSON path list and is then moved up
 * or down by the change methods. On each reload, the history is joined into a slash-separated
 * prefix. reloadDirectory runs on the network scope. It starts a thread that asks S3RESTClient for
 * that prefix and blocks on a latch until a listener callback fires. It then decrypts names, drops
 * files rejected by the configured filter, and passes the list to loadDirectory on the UI scope.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

class S3RemoteFileBrowserFragment: RemoteFileBrowserFragment() {
    private var requiresPermission: Boolean = false

    internal var currentDirectory: ArrayList<RemoteFile> = ArrayList<RemoteFile>()

    private var client: S3RESTClient? = null

    /**
     * Joins each history entry's filename with a trailing slash, then replaces "//" with "/". For
     * example, entries "/" and "photos" give "//photos/", which becomes "/photos/".
     */
    protected val pathString: String?
        get() {
            var path = ""
            for (element in dirHistory) { path = path + element.filename + "/" }
            return path.replace("//", "/")
        }

    /**
     * Builds a new "/" directory entry, stamped with the current time, on every read; it is the
     * sole history entry when the stored history fails to parse.
     */
    protected val root: RemoteFile
        get() {
            val rootFile: RemoteFile = RemoteFile("/")
            rootFile.isDirectory = true
            rootFile.creationDate = java.util.Date()
            rootFile.lastModificationDate = java.util.Date()
            return rootFile
        }

    /**
     * Reads the last history entry, so an empty dirHistory makes this throw.
     */
    protected val fullpath: String?
        get() { return dirHistory.get(dirHistory.size -1).fullpath }

    /**
     * The client exists only if a configuration is available at construction; otherwise
     * reloadDirectory returns an empty listing.
     */
    init {
        val service = serviceConfiguration
        if(service != null)
        {
            client = S3RESTClient(service)
        }
    }

    override fun initDirHistory() {
        var history = ArrayList<RemoteFile>()
        // Each array element must be an object with a "fullpath" string; any JSONException resets
        // the history to just the root, and a missing configuration leaves it empty.
        try {
            val service = serviceConfiguration
            if (service != null) {
                val remoteHistory = service.remotePathHistory
                val dirHistoryArray = JSONArray(remoteHistory)
                for (i in 0 until dirHistoryArray.length()) {
                    val item = dirHistoryArray.getJSONObject(i).get("fullpath") as String
                    history.add(RemoteFile(item))
                }
            }
        } catch (e: JSONException) {
            history = ArrayList<RemoteFile>()
            history.add(root)
        }
        dirHistory = history
    }

    override fun changeToParentFolder() {
        // At least one entry is always kept, so the root cannot be left.
        if (dirHistory.size > 1) {
            dirHistory = ArrayList<RemoteFile>(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename != null && file.fullpath != null) {
            // A new directory is appended as a directory entry built from the file's fullpath.
            if (isNewDirectory) {
                val newDirFile: RemoteFile = RemoteFile(file.fullpath)
                newDirFile.isDirectory = true
                appendDirHistoryEntry(newDirFile)
            } else {
                // Truncates after the first entry with the same fullpath; with history [/, a, b]
                // and a file matching a, index is 1 and [/, a] remains.
                var index = 0
                for (item in dirHistory) {
                    if (item.fullpath == file.fullpath) { break }
                    index++
                }
                dirHistory = ArrayList<RemoteFile>(dirHistory.subList(0, index + 1))
            }
        }
    }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)
        networkScope.launch {
            if ( client == null || serviceConfiguration == null) {
                uiScope.launch { loadDirectory(java.util.ArrayList<RemoteFile>(), appendData) }
            } else {
                var exception: Exception? = null
                // The folder's path under the Directory, from the history's names (an entry's fullpath
                // already holds the Directory, which the client puts in front again)
                val path = pathString
                val dir = path == null || path == "" || path == "/"

                // The latch turns the listener callback into a blocking wait inside the coroutine.
                val l = java.util.concurrent.CountDownLatch(1)
                val files = ArrayList<RemoteFile>()
                val thread = Thread {
                    client?.listRequestForPath(path, object :
                        S3RESTClient.IListFolderListener {
                        override fun onListFolderFailure(e: Exception) {
                            exception = e
                            l.countDown()
                        }

                        override fun onListFolderSuccess(folders: List<S3File>, items: List<S3File>) {
                            for (folder in folders) {
                                files.add(folder)
                            }
                            for (item in items) {
                                files.add(item)
                            }
                            l.countDown()
                        }
                    })
                }
                thread.start()
                try {
                    // If interrupted, the code carries on with whatever files were collected,
                    // possibly none.
                    l.await()
                } catch (e: java.lang.InterruptedException) {
                    //Ignore
                }
                currentDirectory = files

                // Any listing failure is reported with code "400" and the exception's message; a
                // successful load clears it.
                if (exception != null) {
                    loaderException = RemoteDirectoryLoadException(400.toString(), exception?.localizedMessage)
                } else {
                    loaderException = null
                }
                decryptNameIfNecessary(currentDirectory)

                val resultFiles = ArrayList(currentDirectory)

                //Filter current folder based on selected filter type
                resultFiles.removeIf { rf ->
                    val cfg = if (rf.isDirectory) null else serviceConfiguration
                    // Directories are always kept; files are removed when canFilter rejects the
                    // configured filter.
                    if (cfg != null) !rf.canFilter(cfg.filter) else false
                }

                currentDirectory = resultFiles

                uiScope.launch { loadDirectory(currentDirectory, appendData) }
            }
        }
    }
}
