/*
 * Finds a child folder by exact name under a parent folder and reports its id to the listener,
 * along with the shared-drive id if one was given. The parent is a JSON object with fileId and
 * driveId, or a plain id. "/" and root_my become the saved root folder, and a shared drive's root
 * becomes its drive id. The query lists only non-trashed folders, and the name is compared on the
 * client while every result page is walked.
 */
package com.elsavo.photosync.services.googledrive

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.drive.Drive
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.util.JSONUtil
import org.apache.log4j.Logger
import java.io.IOException

internal suspend fun folderExistsCheck(parentId: String?, client: GoogleDriveRESTClient, listener: GoogleDriveRESTClient.FolderExistsListener?, name: String) {
    val files: MutableList<com.google.api.services.drive.model.File> = ArrayList<com.google.api.services.drive.model.File>()
    var folderId: String? = "/"
    var driveId: String? = null
    // parentId must not be null; it is dereferenced before parsing.
    if (JSONUtil.deserializeObject(parentId!!).has("fileId")){
        val fileIdValue = JSONUtil.stringForKey("fileId", JSONUtil.deserializeObject(parentId))
        if (fileIdValue != null) folderId = fileIdValue
        driveId = JSONUtil.stringForKey("driveId", JSONUtil.deserializeObject(parentId))
    }else{
        folderId = parentId
    }
    if (folderId == "/") {
        folderId = client.getStringPreference("pref-rootfolder")
    }
    if (folderId == "root_my")
        folderId = client.getStringPreference("pref-rootfolder")
    var q = ""
    var request: Drive.Files.List? = null
    try {
        val service = client.driveService
        if (service != null) {
            request = service.files().list()
            if (driveId!=null) {
                request?.setDriveId(driveId)
                request?.setCorpora("drive")
                request?.setIncludeItemsFromAllDrives(true)
                request?.setSupportsTeamDrives(true)
                // Example: a missing fileId with driveId "D1" gives "/", then the root preference,
                // then "D1".
                if (folderId == client.getStringPreference("pref-rootfolder") && driveId.length > 0) folderId = driveId
            }
            val s = folderId
            q = String.format("'%1\$s' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed = false", client.escapeParameter(s))
            request?.q = q
            Logger.getLogger(GoogleDriveRESTClient.TAG).debug(PhotoSyncApp.INSTANCE.logInfo +"Folder search query: "+ q)
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
    try {
        if (request != null) {
            do {
            val searchResults = request.execute()
            Logger.getLogger(GoogleDriveRESTClient.TAG).debug(PhotoSyncApp.INSTANCE.logInfo +java.lang.String.format("Folder search results: %1\$d folder(s) found", searchResults.files.size))
            // An empty page with no continuation token ends the search at once with a failure.
            if (searchResults.files.size == 0 && searchResults.nextPageToken.isNullOrEmpty()) {
                listener?.onFolderExistsFailure()
                return
            }
            for (file in searchResults.files) {
                val googlefile = GoogleDriveFile(file,"Drive." + client.getStringPreference("pref-username"),"")
                // The name filter is applied here, not in the query, so a match depends on
                // GoogleDriveFile's filename and isDirectory.
                if (googlefile.isDirectory && googlefile.filename == name) {
                    val id = file.id
                    listener?.onFolderExistsSuccess(id, driveId)
                    return
                }
            }
            // Carrying the token forward fetches the next page; an empty token ends the loop and
            // falls through to the failure below.
            request.pageToken = searchResults.nextPageToken
            } while (!request.pageToken.isNullOrEmpty())
        }
    } catch (e: UserRecoverableAuthIOException) {
        Logger.getLogger(GoogleDriveRESTClient.TAG).error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "Folder search error: "))
    } catch (e: IllegalArgumentException) {
        Logger.getLogger(GoogleDriveRESTClient.TAG).error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "Folder search error: "))
    } catch (e: IOException) {
        Logger.getLogger(GoogleDriveRESTClient.TAG).error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "Folder search error: "))
    }
    // Reached when no page held a match or after an error was logged.
    if (listener!=null) {
        listener?.onFolderExistsFailure()
    }
}
