/*
 * Browses a Backblaze bucket as a stack of directories, where the last entry of dirHistory is the
 * current folder. initDirHistory rebuilds that stack from the saved JSON path history.
 * changeDirectory and changeToParentFolder push entries onto it or cut it back. reloadDirectory
 * joins the entry names into a path, lists that path through the REST client on a separate thread,
 * filters the files and hands the result to loadDirectory on the UI scope.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import java.util.Date
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

class BackblazeRemoteFileBrowserFragment() : RemoteFileBrowserFragment() {
    var currentDirectory: ArrayList<RemoteFile> = arrayListOf()
    private var client: BackblazeRESTClient? = null
    private var requiresPermission = false

    init {
        // The client is built only if a configuration is present at construction; otherwise it
        // stays null and every reload yields an empty listing.
        serviceConfiguration?.let {
            client = BackblazeRESTClient(it)
        }
    }

    protected fun getFullpath(): String? {
        // Precondition: dirHistory must hold at least one entry, since the last index is read
        // directly.
        return dirHistory[dirHistory.count()-1].fullpath
    }

    protected fun getPathString(): String {
        var path = ""
        for(d in dirHistory) {
            path += d.filename + "/"
        }
        // Collapses doubled slashes left by an entry whose name is or ends in "/". For example,
        // names "/" and "photos" join to "//photos/" and become "/photos/".
        path = path.replace("//", "/")
        return path
    }

    protected fun getRoot(): RemoteFile {
        val root = RemoteFile("/")
        root.isDirectory = true
        root.creationDate = Date()
        root.lastModificationDate = Date()
        return root
    }

    override fun initDirHistory() {
        var newArrayList: ArrayList<RemoteFile> = arrayListOf()
        try {
            this.serviceConfiguration?.let { config ->
                val fp = config.remotePathHistory
                val jsonArray = JSONArray(fp)

                val tempFpArr: ArrayList<String> = arrayListOf()
                for (i in 0 until jsonArray.length()) {
                    // Only each entry's "fullpath" string is kept; any other fields in the saved
                    // history are dropped.
                    tempFpArr.add(jsonArray.getJSONObject(i).get("fullpath") as String)
                }

                tempFpArr.forEach {
                    newArrayList.add(RemoteFile(it))
                }
            }
        } catch (err: JSONException) {
            // Malformed saved history falls back to a stack holding only the root. With no
            // configuration at all, the stack ends up empty.
            newArrayList = arrayListOf()
            newArrayList.add(this.getRoot())
        }
        this.dirHistory = newArrayList
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        file.let {
            if (it.filename != null && it.fullpath != null) {
                if (isNewDirectory) {
                    // append
                    val newDir = RemoteFile(it.fullpath)
                    newDir.isDirectory = true
                    this.appendDirHistoryEntry(newDir)
                } else {
                    // find index of
                    var i=0
                    for(p in this.dirHistory) {
                        if(p.fullpath == it.fullpath) {
                            break
                        }
                        i += 1
                    }

                    this.dirHistory = ArrayList(this.dirHistory.subList(0, i+1))
                }
            }
        }
    }

    override fun changeToParentFolder() {
        // The first entry is never popped, so the root survives repeated "up" actions.
        if(this.dirHistory.count() > 1) {
            this.dirHistory = ArrayList(this.dirHistory.subList(0, this.dirHistory.count() - 1))
        }
    }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)
        
        networkScope.launch { 
            var exception: Exception? = null
            // A missing client or configuration still calls loadDirectory, with an empty list, so
            // the UI leaves its loading state.
            if(client == null) {
                uiScope.launch {
                    loadDirectory(arrayListOf(), appendData)
                }
                return@launch
            }
            if (serviceConfiguration == null) {
                uiScope.launch {
                    loadDirectory(arrayListOf(), appendData)
                }
                return@launch
            }
            val path = getPathString()
            val isRootFolder = path == null || path == "" || path == "/"

            // The listener fires exactly one of its two callbacks, and each counts down once, so
            // await returns after either success or failure.
            val countDownLatch = CountDownLatch(1)
            var allFiles: ArrayList<RemoteFile> = arrayListOf()
            Thread {
                client?.listRequestForPath(path, object : BackblazeRESTClient.IB2ListFolderListener {
                    override fun onListFolderSuccess(folders: List<BackblazeFile>, files: List<BackblazeFile>) {
                        allFiles.addAll(folders)
                        allFiles.addAll(files)
                        countDownLatch.countDown()
                    }

                    override fun onListFolderFailure(e: Exception) {
                        exception = e
                        countDownLatch.countDown()
                    }
                })
            }.start()

            try {
                // If the wait is interrupted, the code carries on with whatever allFiles holds at
                // that moment.
                countDownLatch.await()
            } catch (ex: InterruptedException) {
                // ignored
            }

            currentDirectory = allFiles

            val ex = exception
            if(ex != null) {
                // Every listing failure is reported with the same "400" code, whatever the
                // underlying cause.
                loaderException = RemoteDirectoryLoadException("400", ex.localizedMessage)
            } else {
                loaderException = null
            }
            decryptNameIfNecessary(currentDirectory)
            val filteredArray: ArrayList<RemoteFile> = arrayListOf()
            for (file: RemoteFile in currentDirectory) {
                var allowed = true
                // Directories always pass the filter; only files are tested against the configured
                // filter, so navigation is never hidden.
                if (!file.isDirectory) {
                    serviceConfiguration?.let {
                        allowed = file.canFilter(it.filter)
                    }
                }
                if (allowed) {
                    filteredArray.add(file)
                }
            }
            currentDirectory = ArrayList(filteredArray)

            uiScope.launch {
                loadDirectory(currentDirectory, appendData)
            }
        }
    }
}
