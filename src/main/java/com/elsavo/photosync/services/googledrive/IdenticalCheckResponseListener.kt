/*
 * Handles a JSON reply saying whether a media file is identical to a stored copy. It either
 * reports success without uploading or starts a resumable upload. In both branches the file name
 * comes from the response.
 */
package com.elsavo.photosync.services.googledrive

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendListener
import java.util.Date
import org.json.JSONObject

class IdenticalCheckResponseListener(
	private val sendListener: SendListener?,
	private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
	private val client: GoogleDriveRESTClient,
	private val mediaFile: MediaFile,
	private val folderId: String,
	private val driveId: String?,
	private val creationDate: Date?,
	private val changeListener: ProgressRequestEntity.UploadListener?) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
	override fun onJSONObjectResponseSuccess(response: JSONObject) {
		// Runs before the branch, so the extra information is hidden for both identical and
		// differing replies.
		sendListener?.onHideAdditionalInformation()
		// optBoolean returns false when the key is missing or not a boolean, so such replies lead
		// to an upload.
		val identical = response.optBoolean("identical")
		if (identical) {
			// Reports a fixed 200 "success" even though no bytes are transferred.
			listener?.onFileUploadSuccess(response.optString("filename"), 200, "success")
		} else {
			// No existing-file id is passed here, unlike FileExistsResumeListener's success path.
			client.resumableUpload(mediaFile, response.optString("filename"), folderId, driveId, creationDate, null, listener, changeListener, sendListener)
		}
	}

	override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
		listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
	}
}
