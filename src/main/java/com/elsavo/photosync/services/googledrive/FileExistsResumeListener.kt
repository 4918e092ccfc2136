/*
 * Turns the result of a Drive existence check into a resumable upload. Both callbacks pass the
 * same stored file, name, folder, drive, date and listeners to client.resumableUpload, and differ
 * only in the existing-file id they supply.
 */
package com.elsavo.photosync.services.googledrive

import com.google.api.services.drive.model.File
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendListener
import java.util.Date

class FileExistsResumeListener(
	private val client: GoogleDriveRESTClient,
	private val mediaFile: MediaFile,
	private val fn: String,
	private val folderId: String,
	private val driveId: String?,
	private val creationDate: Date?,
	private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
	private val changeListener: ProgressRequestEntity.UploadListener?,
	private val sendListener: SendListener?) : GoogleDriveRESTClient.FileExistsListener {
	override fun onFileExistsSuccess(file: File) {
		// Passes the found file's id as the sixth argument, so the upload is given that file's
		// identity.
		client.resumableUpload(mediaFile, fn, folderId, driveId, creationDate, file.id, listener, changeListener, sendListener)
	}

	override fun onFileExistsFailure() {
		// A failed check is not reported to any listener. The upload still runs, with null in
		// place of an existing file id.
		client.resumableUpload(mediaFile, fn, folderId, driveId, creationDate, null, listener, changeListener, sendListener)
	}
}
