package com.elsavo.photosync.services.files

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.PhotoSyncPrefs

/**
 * Chooses the target folder of a Files configuration (the destination folder in its settings, and the folder that a
 * transfer asks for first). It browses like FilesRemoteFolderBrowserFragment, which chooses the folder to receive
 * from, and stores the chosen folder as the configuration's targetFolder, with the description of its volume.
 */
class FilesFolderBrowserFragment : FilesRemoteFolderBrowserFragment() {

    override fun saveSelectedFolder() {
        config?.let {
            it.targetFolder = getCurrentDirectory()
            client?.storageVolumeForPath(getCurrentDirectory())?.let { volume ->
                PhotoSyncPrefs.setPreference(it, "PREF_KEY_FILES_VOLUME_DESCRIPTION", volume.getDescription(PhotoSyncApp.appContext))
            }
            saveDirHistory()
            it.save()
        }
        finishActivity(true)
    }
}
