/*
 * Handles overwrite mode, where an existing remote file with the same name is replaced. When
 * findFile returns a match, that file is deleted and UploadFileDeleteListener continues the
 * upload. When there is no match or the lookup fails, the upload goes straight to
 * uploadFileWithNameToFolder under the original filename.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.FindFileListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import com.elsavo.photosync.services.ProgressRequestEntity.UploadListener
import com.elsavo.photosync.services.SendListener
import java.util.Date
import org.json.JSONObject

internal class ZenfolioRESTClientUploadFindFileListener(private val sendListener: SendListener?, private val client: ZenfolioRESTClient, private val mediaFile: MediaFile, private val filename: String, private val localpath: String, private val urls: JSONObject, private val creationDate: Date, private val caption: String?, private val listener: UploadFileListener?, private val changeListener: UploadListener?) : FindFileListener {
    override fun onFindFileSuccess(file: RemoteFile?) {
        // An empty string replaces the duplicate-check message that was shown before the lookup.
        sendListener?.onShowAdditionalInformation("")
        if (file != null) {
            // The cast requires the client's findFile to return ZenfolioFile instances. Its
            // fullpath and fileType identify the item to delete.
            client.deleteRemoteFileWithId(file.fullpath, (file as ZenfolioFile).fileType, UploadFileDeleteListener(client, mediaFile, filename, localpath, urls, creationDate, caption, listener, changeListener, sendListener))
        } else {
            client.uploadFileWithNameToFolder(mediaFile, filename, localpath, urls, creationDate, caption, listener, changeListener, sendListener)
        }
    }

    /**
     * A failed lookup is not fatal: the upload goes ahead as if no remote file existed.
     */
    override fun onFindFileFailure(statusCode: Int, statusText: String) {
        sendListener?.onShowAdditionalInformation("")
        client.uploadFileWithNameToFolder(mediaFile, filename, localpath, urls, creationDate, caption, listener, changeListener, sendListener)
    }

}
