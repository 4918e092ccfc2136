/*
 * Sends one blocking Drive metadata update for a file id and reports the outcome to an optional
 * listener.
 */
package com.elsavo.photosync.services.googledrive

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import java.io.IOException

class UpdateFileAction(
	
	private val drive: Drive,
	private val fileId: String?,
	private val metadata: File?,
	private val listener: GoogleDriveRESTClient.GoogleDriveUpdateListener?) {
		
	operator fun invoke() {
		try {
			// execute() throws on failure, so onUpdateSuccess is reached only after the request
			// completes.
			drive.files().update(fileId, metadata).execute()
			listener?.onUpdateSuccess()
		} catch (userRecoverable: UserRecoverableAuthIOException) {
			listener?.onUpdateFailure()
		} catch (e: IOException) {
			listener?.onUpdateFailure()
		}
	}
}
