/*
 * Browses SmugMug folders by keeping a stack of visited directories and loading the listing for
 * the current path through the REST client. The stack is rebuilt from the configuration's saved
 * path history. The navigation methods only reshape that stack. reloadDirectory then fetches off
 * the UI thread, filters and sorts the entries, and hands them back on the UI scope. When there is
 * no client or configuration, the view receives an empty listing.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SmugMugRemoteFileBrowserFragment : RemoteFileBrowserFragment() {
    /**
     * Created only when a configuration exists at construction; while it stays null, every reload
     * posts an empty list.
     */
    private var client: SmugMugRESTClient? = null
    /**
     * Last listing fetched by reloadDirectory, already filtered and sorted.
     */
    var currentDirectory: ArrayList<RemoteFile> = ArrayList()

    private var requiresPermission: Boolean = false

    init {
        if (serviceConfiguration != null) {
            client = SmugMugRESTClient(serviceConfiguration!!)
        }
    }

    val pathString: String
        get() {
            if (history.size > 0) {
                return history.last().fullpath
            }
            return "/"
        }

    override fun initDirHistory() {
        dirHistory = if (serviceConfiguration != null) {
            try {
                // Expects the stored history as a JSON array of objects, each turned into a
                // RemoteFile; any parse error falls back to a history holding only the root.
                val array = JSONArray(serviceConfiguration!!.remotePathHistory)
                java.util.ArrayList((0 until array.length()).map { i ->
                    val jsonObject = array.getJSONObject(i)
                    RemoteFile(jsonObject)
                })
            } catch (e: JSONException) {
                java.util.ArrayList<RemoteFile>().apply {
                    add(root)
                }
            }
        } else {
            // Without a configuration the history starts empty.
            java.util.ArrayList()
        }
    }

    override fun changeToParentFolder() {
        // Never drops the last remaining entry, so the root stays: [/, /a] becomes [/], while [/]
        // is left as is.
        if (dirHistory.size > 1) {
            dirHistory = ArrayList(dirHistory.subList(0, dirHistory.size - 1))
        }
    }

    override fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean) {
        if (file.filename == null || file.fullpath == null)
            return

        // A new directory is pushed as a fresh RemoteFile built from only its fullpath and
        // filename, then marked as a directory.
        if (isNewDirectory) {
            // create new dir history entry
            val fileObject = JSONObject()
            try {
                fileObject.put("fullpath", file.fullpath)
                fileObject.put("filename", file.filename)
            } catch (e: JSONException) {
                // Error building JSON object
            }

            val f = RemoteFile(fileObject)
            f.isDirectory = true
            appendDirHistoryEntry(f)
        } else {
            // truncate dir history after the matching entry
            var index = 0
            for (historyFile in dirHistory) {
                if (historyFile.fullpath == file.fullpath) {
                    break
                }
                index++
            }

            dirHistory = ArrayList(dirHistory.subList(0, index + 1))
        }
    }

    /**
     * Builds a fresh root entry on each access, dated with the current time.
     */
    protected val root: RemoteFile
        get() {
            val rf = RemoteFile("/")
            rf.isDirectory = true
            rf.creationDate = Date()
            rf.lastModificationDate = Date()
            return rf
        }

    override fun reloadDirectory(appendData: Boolean) {
        super.reloadDirectory(appendData)

        // Network work runs on networkScope; results reach the view only through uiScope.
        networkScope.launch {
            if (client != null) {
                if (this@SmugMugRemoteFileBrowserFragment.serviceConfiguration != null) {
                    try {
                        currentDirectory = client!!.loadDirectory(pathString)
                        loaderException = null
                    } catch (e: RemoteDirectoryLoadException) {
                        currentDirectory = ArrayList()
                        loaderException = e
                    }

                    // apply file type filters
                    currentDirectory = ArrayList(currentDirectory.filter {
                        // Directories always pass; files pass only if canFilter accepts the
                        // configured filter, or all files pass if the configuration is null.
                        it.isDirectory || (serviceConfiguration?.let { config -> it.canFilter(config.filter) } ?: true)
                    })

                    // Ordering comes from the inherited compare.
                    currentDirectory.sortWith { file1: RemoteFile, file2: RemoteFile -> compare(file1, file2) }

                    uiScope.launch {
                        // post data on UI thread
                        loadDirectory(currentDirectory, appendData)
                    }
                } else {
                    uiScope.launch {
                        // post data on UI thread
                        loadDirectory(ArrayList(), appendData)
                    }
                }
            } else {
                uiScope.launch {
                    // post data on UI thread
                    loadDirectory(ArrayList(), appendData)
                }
            }
        }
    }

}
