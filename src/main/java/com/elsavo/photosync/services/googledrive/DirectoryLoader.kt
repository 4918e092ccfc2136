/*
 * Lists the children of one Google Drive folder and hands them to a LoadDirectoryListener.
 * whichDirectory is either a JSON object with fileId and an optional driveId, or a plain folder
 * id. Special ids change the route: null or "root_root" return the client's root folder list, "/"
 * and "root_my" map to the stored root folder id, and "root_shared" hands off to loadSharedDrives.
 * For other ids it builds a files.list query filtered by type, pages through the results and drops
 * hidden files. On success it replaces RemoteFileHelper.currentFolderContent and then calls the
 * listener; paging errors report a failure and return without touching that shared list.
 */
package com.elsavo.photosync.services.googledrive

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.drive.Drive
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.RemoteFileHelper
import com.elsavo.util.JSONUtil

import java.io.IOException

internal class DirectoryLoader(
    private val whichDirectory: String?,
    private val client: GoogleDriveRESTClient,
    private val listener: GoogleDriveRESTClient.LoadDirectoryListener?,
    private val drive: Drive?,
    private val type: Int,
    private val parentName: String
    ) {

    fun execute() {
        val gps = ArrayList<GoogleDriveFile>()
        var parentFolderId: String? = null
        var driveId:String? = null
        // When fileId is absent, the whole string is used as the folder id.
        if (JSONUtil.deserializeObject(whichDirectory).has("fileId")) {
            parentFolderId = JSONUtil.stringForKey("fileId", JSONUtil.deserializeObject(whichDirectory))
            driveId = JSONUtil.stringForKey("driveId", JSONUtil.deserializeObject(whichDirectory))
        }
        else
            parentFolderId = whichDirectory

        // A null id or "root_root" skips the query and goes to the root-folder listing at the end.
        if ((parentFolderId != null) && (!parentFolderId.equals("root_root"))) {
            if (parentFolderId.equals("/")) parentFolderId = client.getStringPreference("pref-rootfolder")
            if (parentFolderId.equals("root_my")) parentFolderId = client.getStringPreference("pref-rootfolder")
            // Returns at once; the shared-drives listing reports to the same listener.
            if (parentFolderId.equals("root_shared")) {
                client.loadSharedDrives(listener)
                return
            }

            // If list() throws, emp stays null, and the method reports an empty success.
            var emp: Drive.Files.List? = null
            try {
                emp = drive!!.files().list()
            } catch (e2: IOException) {
                e2.printStackTrace()
            }

            if (emp != null) {
                try {
                    // A non-empty driveId scopes the listing to that shared drive instead of the
                    // user's own files.
                    if (driveId != null && driveId.length>0) {
                        emp.setDriveId(driveId)
                        emp.setCorpora("drive")
                        emp.setIncludeItemsFromAllDrives(true)
                        emp.setSupportsTeamDrives(true)
                    }
                    // nextPageToken is requested because the paging loop below depends on it.
                    emp.setFields("files(createdTime,modifiedTime,mimeType,name,size,id,driveId,teamDriveId,thumbnailLink,trashed),kind,nextPageToken")
                    emp.setPageSize(1000)
                    // Type 1 keeps only folders, type 2 keeps only non-folders, and any other type
                    // adds no filter. In the root folder, items shared with the user are also
                    // matched.
                    val typeStr = when (type) {
                        1 -> if (parentFolderId.equals(client.getStringPreference("pref-rootfolder")))
                                " and mimeType = 'application/vnd.google-apps.folder' and trashed = false or (sharedWithMe and mimeType = 'application/vnd.google-apps.folder' and trashed = false)"
                            else
                                " and mimeType = 'application/vnd.google-apps.folder' and trashed = false"
                        2 -> if (parentFolderId.equals(client.getStringPreference("pref-rootfolder")))
                                " and mimeType != 'application/vnd.google-apps.folder' and trashed = false or (sharedWithMe and mimeType != 'application/vnd.google-apps.folder' and trashed = false)"
                            else
                                " and mimeType != 'application/vnd.google-apps.folder' and trashed = false"
                        else -> ""
                    }
                    // Example: {"fileId":"root_my","driveId":"D1"} maps to the root preference
                    // here, which then becomes "D1". The query reads "'D1' in parents ...", while
                    // typeStr was already chosen with the root rule.
                    if (parentFolderId.equals(client.getStringPreference("pref-rootfolder"))) {
                        if (driveId != null && driveId.length > 0) parentFolderId = driveId
                    }
                    // Example with type 1 below the root: "'X' in parents and mimeType =
                    // 'application/vnd.google-apps.folder' and trashed = false".
                    val params = String.format(
                        "'%1\$s' in parents%2\$s",
                        client.escapeParameter(parentFolderId),
                        typeStr)
                    emp.setQ(params)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // Each page stores its nextPageToken, and the loop ends once the token is null or
                // empty.
                do {
                    try
                    {

                        val fl = emp.execute()
                        if (fl != null) {
                            for (g1 in fl.files) {
                                // Entries are tagged with "Drive." plus the stored username and
                                // carry parentName.
                                val gp1 = GoogleDriveFile(g1, "Drive." + client.getStringPreference("pref-username"), parentName)
                                //Ensure that hidden files are not listed anywhere
                                if (!gp1.isHidden()) gps.add(gp1)
                            }
                            emp.setPageToken(fl.nextPageToken)
                        }
                    }
                    catch (ex: UserRecoverableAuthIOException) {
                        // UserRecoverableAuthIOException extends IOException, so it has to be
                        // caught before the IOException clause to reach this callback.
                        emp.setPageToken(null)
                        listener?.onUserRecoverableAuthException(ex)
                        return
                    }
                    catch (e: IllegalArgumentException) {
                        // Like the other catches, this one reports the failure and returns.
                        emp.setPageToken(null)
                        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot load directory: "))
                        return
                    }
                    catch (e: IOException) {
                        emp.setPageToken(null)
                        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot load directory: "))
                        return
                    }
                } while ((emp.pageToken != null) && (emp.pageToken.length > 0))
            }

            // The shared content is replaced only after every page has loaded.
            RemoteFileHelper.currentFolderContent.clear()
            RemoteFileHelper.currentFolderContent.addAll(gps)
            listener?.onLoadDirectorySuccess(gps)
            return
        }
        RemoteFileHelper.currentFolderContent.clear()
        RemoteFileHelper.currentFolderContent.addAll(client.getRootFolder())
        listener?.onLoadDirectorySuccess(client.getRootFolder())
        return
    }

}
