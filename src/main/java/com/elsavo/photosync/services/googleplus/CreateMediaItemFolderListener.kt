/*
 * Continues a media-item creation once its folder exists. On success it records the folder name
 * under "pref-targetfoldername" and the folder id as the configuration's target folder, saves, and
 * then re-issues createMediaItem with its stored arguments. A folder failure is passed on as a
 * media-item failure with the same code and text.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.media.MediaFile
import java.util.ArrayList

internal class CreateMediaItemFolderListener(
    private val client: GooglePlusRESTClient,
    private val mediaFile: MediaFile?,
    private val localpath: String,
    private val folders: ArrayList<String>?,
    private val caption: String?,
    private val uploadToken: String?,
    private val listener: GooglePlusRESTClient.CreateMediaItemListener?,
) : GooglePlusRESTClient.CreateFolderListener {

    override fun onCreateFolderSuccess(foldername: String, folderId: String) {
        client.setPreference("pref-targetfoldername", foldername)
        // When serviceConfiguration is null these two steps are skipped, but the preference is
        // still written and the request is still re-issued.
        client.serviceConfiguration?.targetFolder = folderId
        client.serviceConfiguration?.save()
        client.createMediaItem(mediaFile, localpath, folders, caption, uploadToken, listener)
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        listener?.onCreateMediaItemFailure(statusCode, statusText)
    }
}
