/*
 * Continues an upload once the client has fetched the upload URLs. If overwriting is off, it asks
 * the client for a filename that does not collide with a differently sized remote file and
 * continues in UploadFileJsonResponseListener. If overwriting is on, it looks up the same name for
 * replacement through ZenfolioRESTClientUploadFindFileListener. The urls object is carried down
 * the chain so the final request can pick the endpoint for the media type.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import com.elsavo.photosync.services.ProgressRequestEntity.UploadListener
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Date
import org.json.JSONObject

internal class ZenfolioRESTClientUploadUrlListener(private val config: ServiceConfiguration, private val sendListener: SendListener?, private val client: ZenfolioRESTClient, private val localpath: String, private val filename: String, private val mediaFile: MediaFile, private val listener: UploadFileListener?, private val creationDate: Date, private val caption: String?, private val changeListener: UploadListener?) : ZenfolioRESTClient.UploadURLListener {

    override fun onUploadURLSuccess(urls: JSONObject) {
        if (!PhotoSyncPrefs.getFileOverwrite(config)) {
            sendListener?.onShowAdditionalInformation(PhotoSyncApp.getAppContext().resources.getString(R.string.check_for_duplicates))
            // The file's length goes to the name check, so a remote file is judged by size as well
            // as name.
            client.getSafeFilenameIfFileWithDifferentSizeAndNameExists(config, localpath, filename, mediaFile.calculateLength(), 1, UploadFileJsonResponseListener(sendListener, listener, client, mediaFile, localpath, urls, creationDate, caption, changeListener))
        } else {
            sendListener?.onShowAdditionalInformation(PhotoSyncApp.getAppContext().resources.getString(R.string.check_for_duplicates))
            client.findFile(filename, localpath, ZenfolioRESTClientUploadFindFileListener(sendListener, client, mediaFile, filename, localpath, urls, creationDate, caption, listener, changeListener))
        }
    }

    override fun onUploadURLFailure(statusCode: Int, statusText: String) {
        // Without upload URLs nothing can be sent, so the upload ends with the status code and
        // text from the URL request.
        this.listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
    }

}
