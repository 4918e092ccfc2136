/*
 * Base for background loaders that list a remote folder's files. It holds the navigation path as a
 * list of RemoteFile entries, lets subclasses change folders, and orders entries for display. Path
 * changes are tentative: replacing or appending to the path keeps a backup. restoreDirHistory
 * reinstates that backup, while saveDirHistory discards it and writes the path as JSON into the
 * service configuration. compare ranks entries by the configuration's sortFiles mode, with
 * directories ahead of files, and subclasses supply the folder-changing methods plus
 * initDirHistory, which runs during construction.
 */
package com.elsavo.photosync.services

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.RemoteFile
import java.text.Collator
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The fragment and configuration are stored by the init block, and the task is always created with
 * the fixed name "taskname".
 */
abstract class RemoteFileLoaderAsyncTask(fragment: RemoteFileBrowserFragment, config: ServiceConfiguration) : CoroutinesAsyncTask<Void, Void?, ArrayList<RemoteFile>>("taskname") {

    companion object {
        /**
         * Orders entries by filename with a default-locale collator. Unlike compare, it ignores
         * entry type and sort mode.
         */
        private val ALPHA_COMPARATOR: Comparator<RemoteFile> = object : Comparator<RemoteFile> {
            var sCollator = Collator.getInstance()
            override fun compare(object1: RemoteFile, object2: RemoteFile): Int {
                return sCollator.compare(object1.filename, object2.filename)
            }
        }
    }

    /**
     * Set when loading fails; hasError reports whether it is non-null.
     */
    var loaderException: Exception? = null
    protected var history: ArrayList<RemoteFile> = ArrayList()
    /**
     * Non-null only while a changed path has been neither saved nor restored.
     */
    protected var historyBackup: ArrayList<RemoteFile>? = null
    protected var browserFragment: RemoteFileBrowserFragment?
    var lastIndex = 1
    var appendData = false
    var nextPageToken: String = ""
    var showIcon: Boolean = true

    protected var serviceConfiguration: ServiceConfiguration? = null

    var additionalInformation: JSONObject = JSONObject()

    abstract fun initDirHistory()
    abstract fun changeToParentFolder()
    abstract fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean)

    init {
        serviceConfiguration = config
        browserFragment = fragment
        // The properties declared above are initialised before this block runs, so initDirHistory
        // already has a history list and the configuration.
        initDirHistory()
    }

    open fun init() {

    }

    fun hasError(): Boolean {
        return loaderException != null
    }

    public fun changeToRootFolder() {
        // Keeps only the first entry as root, so [root, a, b] becomes [root]. The assignment goes
        // through the dirHistory setter, so the old path is kept as a backup. A path of one or
        // zero entries is left as is.
        if (dirHistory.size > 1) {
            val newList = ArrayList<RemoteFile>(dirHistory.subList(0, 1));
            dirHistory = newList;
        }
    }

    // Replacing the history keeps the previous one as backup until it is saved or restored
    public var dirHistory: ArrayList<RemoteFile>
        get() {
            return history;
        }
        set(value) {
            if (historyBackup == null)
                // Only the first replacement is backed up, so a restore returns to the path from
                // before the whole series of changes, not just the last one.
                historyBackup = history;
            history = value;
        }

    public fun appendDirHistoryEntry(f: RemoteFile) {
        // A copy is needed because add below changes the current list in place; a shared reference
        // would grow along with it.
        if (historyBackup == null) historyBackup = ArrayList(dirHistory)
        history.add(f);
    }

    public fun restoreDirHistory() {
        // Without a backup, the current path stays.
        if (historyBackup != null) history = historyBackup!!
        historyBackup = null;
    }

    public fun saveDirHistory() {
        // The backup is dropped even when there is no configuration to write to.
        historyBackup = null;
        val jsonDirHistory = JSONArray();
        for (f in history) {
            jsonDirHistory.put(f.jsonRepresentation);
        }
        if (serviceConfiguration != null) {
            serviceConfiguration!!.remotePathHistory = jsonDirHistory.toString();
            serviceConfiguration!!.save();
        }
    }

    fun compare(f1: RemoteFile, f2: RemoteFile): Int {
        var returnValue = 0
        // With no configuration, every pair compares as 0.
        if(serviceConfiguration != null) {
            val ext1: String = com.elsavo.extensions.fileExtension(f1.filename)
            val ext2: String = com.elsavo.extensions.fileExtension(f2.filename)

            // For two directories the mode decides, and an unknown sortFiles value leaves 0. Date
            // ties fall back to ascending collator order of names in both date directions.
            if(f1.isDirectory && f2.isDirectory) {
                // Directories have no size, so size sorting falls back to the name
                if(serviceConfiguration!!.sortFiles == "date_asc") {
                    returnValue = f1.creationDate.compareTo(f2.creationDate)
                    if(returnValue == 0) returnValue = Collator.getInstance(Locale.getDefault()).compare(f1.filename, f2.filename)
                } else if(serviceConfiguration!!.sortFiles == "date_desc") {
                    returnValue = f2.creationDate.compareTo(f1.creationDate)
                    if(returnValue == 0) returnValue = Collator.getInstance(Locale.getDefault()).compare(f1.filename, f2.filename)
                } else if(serviceConfiguration!!.sortFiles == "name_asc") {
                    returnValue = Collator.getInstance(Locale.getDefault()).compare(f1.filename, f2.filename)
                } else if(serviceConfiguration!!.sortFiles == "name_desc") {
                    returnValue = Collator.getInstance(Locale.getDefault()).compare(f2.filename, f1.filename)
                } else if(serviceConfiguration!!.sortFiles == "size_asc") {
                    returnValue = f1.filename.compareTo(f2.filename, ignoreCase = true)
                } else if(serviceConfiguration!!.sortFiles == "size_desc") {
                    returnValue = f2.filename.compareTo(f1.filename, ignoreCase = true)
                } else if(serviceConfiguration!!.sortFiles == "extension_asc") {
                    // Equal extensions are ordered by name ascending in both extension modes.
                    if(ext1.equals(ext2, ignoreCase = true)) {
                        returnValue = f1.filename.compareTo(f2.filename, ignoreCase = true)
                    } else {
                        returnValue = ext1.compareTo(ext2, ignoreCase = true)
                    }
                } else if(serviceConfiguration!!.sortFiles == "extension_desc") {
                    if(ext1.equals(ext2, ignoreCase = true)) {
                        returnValue = f1.filename.compareTo(f2.filename, ignoreCase = true)
                    } else {
                        returnValue = ext2.compareTo(ext1, ignoreCase = true)
                    }
                }
            } else if (f1.isDirectory && !f2.isDirectory) {
                // A directory always comes before a file, whatever the mode: directory "b" against
                // file "a" gives -1.
                returnValue = -1
            } else if (!f1.isDirectory && f2.isDirectory) {
                returnValue = 1
            } else if (!f1.isDirectory && !f2.isDirectory) {
                if(serviceConfiguration!!.sortFiles == "date_asc") {
                    returnValue = f1.creationDate.compareTo(f2.creationDate)
                    if(returnValue == 0) returnValue = Collator.getInstance(Locale.getDefault()).compare(f1.filename, f2.filename)
                } else if(serviceConfiguration!!.sortFiles == "date_desc") {
                    returnValue = f2.creationDate.compareTo(f1.creationDate)
                    if(returnValue == 0) returnValue = Collator.getInstance(Locale.getDefault()).compare(f1.filename, f2.filename)
                } else if(serviceConfiguration!!.sortFiles == "name_asc") {
                    returnValue = Collator.getInstance(Locale.getDefault()).compare(f1.filename, f2.filename)
                } else if(serviceConfiguration!!.sortFiles == "name_desc") {
                    returnValue = Collator.getInstance(Locale.getDefault()).compare(f2.filename, f1.filename)
                } else if(serviceConfiguration!!.sortFiles == "size_asc") {
                    // Length alone decides; equal lengths give 0 with no name tiebreak.
                    if(f1.length < f2.length)
                        returnValue = -1
                    else if(f1.length == f2.length)
                        returnValue = 0
                    else
                        returnValue = 1
                } else if(serviceConfiguration!!.sortFiles == "size_desc") {
                    // Reversed order: lengths 10 and 20 give 1, so the larger file comes first.
                    if(f2.length < f1.length)
                        returnValue = -1
                    else if(f1.length == f2.length)
                        returnValue = 0
                    else
                        returnValue = 1
                } else if(serviceConfiguration!!.sortFiles == "extension_asc") {
                    if(ext1.equals(ext2, ignoreCase = true)) {
                        returnValue = f1.filename.compareTo(f2.filename, ignoreCase = true)
                    } else {
                        returnValue = ext1.compareTo(ext2, ignoreCase = true)
                    }
                } else if(serviceConfiguration!!.sortFiles == "extension_desc") {
                    if(ext1.equals(ext2, ignoreCase = true)) {
                        returnValue = f1.filename.compareTo(f2.filename, ignoreCase = true)
                    } else {
                        returnValue = ext2.compareTo(ext1, ignoreCase = true)
                    }
                }
            }

        }
        return returnValue
    }
    fun handleOnResume() {

    }

    override fun onPostExecute(result: ArrayList<RemoteFile>?) {

    }
}
