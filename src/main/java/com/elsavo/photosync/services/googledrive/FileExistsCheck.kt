/*
 * Looks for a non-trashed file, not a folder, with an exact name directly inside a parent folder,
 * and reports the first hit to the listener. The parent is a JSON object with fileId and driveId,
 * or a plain id; "/" and root_my map to the saved root folder. A driveId scopes the search to that
 * shared drive. Only the first result page is read, and no match, a missing drive service or any
 * caught error ends in onFileExistsFailure.
 */
package com.elsavo.photosync.services.googledrive

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.drive.Drive
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.util.JSONUtil
import org.apache.log4j.Logger
import java.io.IOException

internal suspend fun fileExistsCheck(parentId: String?, client: GoogleDriveRESTClient, listener: GoogleDriveRESTClient.FileExistsListener?, name: String?) {
    val files: MutableList<com.google.api.services.drive.model.File> = ArrayList<com.google.api.services.drive.model.File>()
    var folderId: String? = "/"
    var driveId: String? = null
    if (JSONUtil.deserializeObject(parentId).has("fileId")){
        val fileIdValue = JSONUtil.stringForKey("fileId", JSONUtil.deserializeObject(parentId))
        if (fileIdValue != null) folderId = fileIdValue
        driveId = JSONUtil.stringForKey("driveId", JSONUtil.deserializeObject(parentId))
    }else{
        // parentId must not be null when it is a plain id.
        folderId = parentId!!
    }
    if (folderId == "/") {
        folderId = client.getStringPreference("pref-rootfolder")
    }
    if (folderId=="root_my")
        folderId = client.getStringPreference("pref-rootfolder")
    var q = ""
    var request: Drive.Files.List? = null
    try {
        val service = client.driveService
        if (service != null) {
            request = service.files().list()
            if (driveId!=null){
                request?.setDriveId(driveId)
                request?.setCorpora("drive")
                request?.setIncludeItemsFromAllDrives(true)
                request?.setSupportsTeamDrives(true)
                // Example: parentId {"fileId":"/","driveId":"D1"} resolves to the root preference
                // and then to "D1", because a shared drive's top folder has the drive's id.
                if (folderId == client.getStringPreference("pref-rootfolder")&&driveId.length>0)
                    folderId = driveId
            }
            // The client escapes both the folder id and the name before they are quoted into the
            // query.
            q = String.format("'%1\$s' in parents and mimeType != 'application/vnd.google-apps.folder' and name = '%2\$s' and trashed = false", client.escapeParameter(folderId), client.escapeParameter(name))
            request?.q = q
            // size is requested so that FileInfoExistsListener can report the file's length.
            request?.fields = "nextPageToken, files(id, name, kind, mimeType,size)"
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
    try {
        if (request != null) {
            val searchResults = request.execute()
            if (searchResults.files != null && searchResults.files.size >= 1){
                if (searchResults.files[0] != null) {
                    listener?.onFileExistsSuccess(searchResults.files[0])
                    return
                }
            }
        }
    } catch (e: UserRecoverableAuthIOException) {
        Logger.getLogger(GoogleDriveRESTClient.TAG).error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "File exists check error: "))
    } catch (e: IllegalArgumentException) {
        Logger.getLogger(GoogleDriveRESTClient.TAG).error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "File exists check error: "))
    } catch (e: IOException) {
        Logger.getLogger(GoogleDriveRESTClient.TAG).error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "File exists check error: "))
    }
    // Reached after a logged error, when nothing matched, or when no request was built.
    listener?.onFileExistsFailure()
}
