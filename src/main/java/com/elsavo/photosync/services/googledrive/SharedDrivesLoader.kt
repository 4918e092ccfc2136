/*
 * Lists the user's Google Drive shared drives through drives.list, 100 per page, and wraps each
 * one as a GoogleDriveFile tagged with "Drive." plus the stored username. After the last page it
 * replaces RemoteFileHelper.currentFolderContent and calls onLoadDirectorySuccess. A recoverable
 * auth error goes to onUserRecoverableAuthException, while other request errors go to
 * onLoadDirectoryFailure with code -1.
 */
package com.elsavo.photosync.services.googledrive

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.DriveList
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.RemoteFileHelper

import java.io.IOException

internal class SharedDrivesLoader(
    private val drive: Drive,
    private val listener: GoogleDriveRESTClient.LoadDirectoryListener?,
    private val client: GoogleDriveRESTClient
) {

    fun execute() {
        val gps = ArrayList<GoogleDriveFile>()
        var emp: Drive.Drives.List? = null
        try {
            // If this throws, emp stays null, and the listener receives an empty success.
            emp = drive.drives().list()
            emp.setPageSize(100)
        }
        catch (e: IOException) {
            e.printStackTrace()
        }

        if (emp != null) {
            // Each page stores its nextPageToken, and the loop stops once the token is null or
            // empty.
            do
            {
                try
                {

                    val fl: DriveList? = emp.execute()
                    if (fl != null) {
                        for (g1 in fl.drives) {
                            // Unlike folder entries, shared drives are built without a parent
                            // name.
                            val gp1 = GoogleDriveFile(g1, "Drive." + client.getStringPreference("pref-username"))
                            gps.add(gp1)
                        }
                        emp.setPageToken(fl.getNextPageToken())
                    }
                }
                catch (ex: UserRecoverableAuthIOException) {
                    // This catch comes before the IOException clause because
                    // UserRecoverableAuthIOException is a subclass of IOException.
                    emp.setPageToken(null)
                    listener?.onUserRecoverableAuthException(ex)
                    return
                }
                catch (e: IllegalArgumentException) {
                    // This path returns after the failure callback. The drives gathered so far are
                    // not reported as success.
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
        // Shared content is cleared and refilled only after paging has finished without an
        // exception.
        RemoteFileHelper.currentFolderContent.clear()
        RemoteFileHelper.currentFolderContent.addAll(gps)
        listener?.onLoadDirectorySuccess(gps)
    }
}
