/*
 * Fetches the metadata of one Drive file and hands it to a listener, which may be null. The id
 * comes either as a JSON object with fileId and optionally driveId, or as a plain id. Empty or "/"
 * ids resolve to the saved root folder, and the three pseudo ids root_root, root_shared and
 * root_my give a null result without any request. Auth, argument and I/O errors go to
 * onGetFailure; other exceptions propagate to the caller.
 */
package com.elsavo.photosync.services.googledrive

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.drive.Drive
import com.elsavo.util.JSONUtil
import java.io.IOException

internal suspend fun getDriveFile(fileId: String?, listener: GoogleDriveRESTClient.GoogleDriveGetListener?,client:GoogleDriveRESTClient,
                                  mGoogleDriveService: Drive
) {
    try {
        var fid: String? = fileId
        // A JSON id such as {"fileId":"abc"} takes this branch, while a plain "abc" takes the else
        // branch.
        if (JSONUtil.deserializeObject(fid)
                .has("fileId")
        ) {
            // A missing fileId defaults to "/", which the check below maps to pref-rootfolder.
            fid = JSONUtil.stringForKey("fileId", JSONUtil.deserializeObject(fid), "/")
            val driveId = JSONUtil.stringForKey("driveId", JSONUtil.deserializeObject(fileId), "")
            if (fid == "root_root" || fid == "root_shared" || fid == "root_my") {
                listener?.onGetSuccess(null)
                return
            }
            if (fid == null || fid.length == 0 || fid == "/") fid =
                client.getStringPreference("pref-rootfolder")
            val request = mGoogleDriveService.files().get(fid)
            request.fields =
                "createdTime,modifiedTime,mimeType,name,size,id,driveId,teamDriveId,trashed"
            // These flags let the get resolve items that live in shared drives.
            request.supportsAllDrives = true
            request.supportsTeamDrives = true
            val fileInfo = request.execute()
            listener?.onGetSuccess(fileInfo)
        } else {
            if (fid == null || fid.length == 0 || fid == "/") {
                fid = client.getStringPreference("pref-rootfolder")
            }
            if (fid != null && (fid.equals("root_root") || fid.equals("root_shared") || fid.equals("root_my"))) {
                listener?.onGetSuccess(null)
                return
            }
            val request = mGoogleDriveService.files().get(fid)
            request.fields =
                "createdTime,modifiedTime,mimeType,name,size,id,driveId,teamDriveId,trashed"
            val fileInfo = request.execute()
            listener?.onGetSuccess(fileInfo)
        }
    } catch (e: UserRecoverableAuthIOException) {
        if (listener!=null)
            listener?.onGetFailure(e)
    } catch (e: IllegalArgumentException) {
        if (listener!=null)
            listener?.onGetFailure(e)
    } catch (e: IOException) {
        if (listener!=null)
            listener?.onGetFailure(e)
    }
}
