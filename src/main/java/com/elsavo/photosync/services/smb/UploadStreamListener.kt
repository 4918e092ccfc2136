/*
 * Feeds an upload from a local stream to the SMB2 stream uploader, then finishes or retries it.
 * The uploader pulls data through onReadInputStream, reports progress, and ends in onUploadSuccess
 * or onUploadFailure. Success either renames the temporary file onto the final name and then sets
 * its creation date, or sets the date directly. A cancel flag on the client turns success into
 * deletion of the temporary file. Failures restart the whole upload through the client up to a
 * retry count kept on the client, and after that the failure is reported and cleaned up.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.libsmb2.SMBStreamUploadListener
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity

import java.io.InputStream
import java.util.Date

import kotlin.jvm.internal.Ref
import kotlin.math.min

import okhttp3.internal.closeQuietly

import org.apache.log4j.Logger

internal class UploadStreamListener(
    private val changeListener: ProgressRequestEntity.UploadListener?,
    private val fileLen: Long,
    private val client: SMBRESTClient,
    private val total: Long,
    private val existingStream: InputStream,
    private val bigArray: Ref.ObjectRef<ByteArray?>,
    private val fis: InputStream,
    private val mediaFile: MediaFile,
    private val targetFolder: String,
    private val uploadFilename: String,
    private val tempUploadFilename: String,
    private val creationDate: Date,
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?
) : SMBStreamUploadListener {
    /**
     * Returns null once the client is cancelled; otherwise it returns the next bytes up to total.
     * It returns an empty array at or past the end, and after any read error.
     */
    override fun onReadInputStream(fileHandle: Long, maxLen: Int): ByteArray? {
        if (client._cancel) {
            return null
        }
        try {
            if (fileHandle > total) {
                return ByteArray(0)
            }
            // Near the end only the remainder is read. With total 1000, fileHandle 900 and maxLen
            // 256, a 100-byte array is filled, and a short read of 60 returns a 60-byte copy.
            if (fileHandle + maxLen > total) {
                val difference = (total - fileHandle).toInt()
                if (difference == 0) return ByteArray(0)
                val array = ByteArray(difference)
                val len = existingStream.read(array)
                Logger.getLogger(SMBRESTClient.TAG)
                    .debug("SMB read " + maxLen + " bytes into array with " + array.size + ", got " + len)
                if (len > 0) return if (len < array.size) array.copyOf(len) else array
                return ByteArray(0)
            } else {
                // The buffer lives in a shared ref and is sized by the first maxLen seen, so later
                // calls read at most that many bytes.
                if (bigArray.element == null) {
                    bigArray.element = ByteArray(maxLen)
                }
                bigArray.element?.let { bigArray ->
                    val len = existingStream.read(bigArray)
                    Logger.getLogger(SMBRESTClient.TAG)
                        .debug("SMB read " + maxLen + " bytes into array with " + bigArray.size + ", got " + len)
                    // A full read returns the shared buffer itself, whose contents the next call
                    // overwrites; a short read returns a copy.
                    if (len > 0) return if (len < bigArray.size) bigArray.copyOf(len) else bigArray
                    return ByteArray(0)
                }
            }
            return ByteArray(0)
        } catch (exception: Exception) {
            Logger.getLogger(SMBRESTClient.TAG)
                .error("SMB read exception " + exception.javaClass.simpleName + ": " + exception.message)
            return ByteArray(0)
        }
    }

    override fun onProgress(progress: Long) {
        // Progress becomes a fraction of fileLen capped at 1.0, so 1500 of 1000 gives 1.0.
        changeListener?.onChange(min(progress.toDouble() / fileLen, 1.0))
    }

    override fun onUploadSuccess() {
        existingStream.closeQuietly()
        // A cancelled upload leaves only cleanup: the temporary file is deleted if present, and
        // the listener hears nothing.
        if (client._cancel) {
            if (client.exists(targetFolder.stringByAddingPathComponent(tempUploadFilename))) {
                client.deleteFile(targetFolder.stringByAddingPathComponent(tempUploadFilename))
            }
        } else {
            // Transfer complete
            if (client.getTransferToTemporaryFile()) {
                // On SMBv1 an existing target file is removed before the rename
                if (client.requiresSMBv1()) {
                    if (client.exists(targetFolder.stringByAddingPathComponent(uploadFilename))) {
                        client.deleteFile(targetFolder.stringByAddingPathComponent(uploadFilename))
                    }
                }

                Logger.getLogger(SMBRESTClient.TAG)
                    .info(
                        PhotoSyncApp.INSTANCE.logInfo + "Rename " + client.buildLocalPath(
                            targetFolder
                                .stringByAddingPathComponent(tempUploadFilename), false
                        ) + " to " + client.buildLocalPath(
                            targetFolder
                                .stringByAddingPathComponent(uploadFilename), false
                        )
                    )

                // The creation date is set only after the rename succeeds, and it is set on the
                // final name.
                client.rename(targetFolder,
                    tempUploadFilename,
                    uploadFilename,
                    object : SMBRESTClient.RenameFileListener {
                        override fun onRenameSuccess() {
                            client.setCreationDate(targetFolder, uploadFilename, creationDate)
                            listener?.onFileUploadSuccess(uploadFilename, 0, "success")
                        }

                        override fun onRenameFailure(
                            responseCode: Int,
                            errorMessage: String?
                        ) {
                            listener?.onFileUploadFailure(
                                mediaFile, responseCode, if (errorMessage.isNullOrEmpty())
                                    String.format(
                                        resourceTranslation(R.string.smb_error_rename),
                                        responseCode,
                                        tempUploadFilename,
                                        uploadFilename
                                    )
                                else errorMessage
                            )
                        }
                    })
            } else {
                // Without a temporary transfer no rename happens, so the date is set on
                // tempUploadFilename and success is reported under uploadFilename.
                client.setCreationDate(targetFolder, tempUploadFilename, creationDate)
                listener?.onFileUploadSuccess(uploadFilename, 0, "success")
            }
        }
    }

    override fun onUploadFailure(errorCode: Int, errorMessage: String?) {
        // Counter values 0, 1 and 2 each trigger another full upload attempt after fis is closed.
        // The counter is a field on the client, so every upload through that client shares it.
        if (client.uploadRetryCount < 3) {
            client.uploadRetryCount++
            fis.closeQuietly()

            client.smb2MediaObjectUpload(
                mediaFile, targetFolder, uploadFilename, tempUploadFilename,
                fileLen, creationDate, listener, changeListener
            )
        } else {
            existingStream.closeQuietly()
            // Once retries run out, the listener is told of the failure before the temporary file
            // is removed.
            listener?.onFileUploadFailure(
                mediaFile,
                errorCode,
                errorMessage ?: "Unknown error"
            )
            if (client.exists(targetFolder.stringByAddingPathComponent(tempUploadFilename))) {
                client.deleteFile(targetFolder.stringByAddingPathComponent(tempUploadFilename))
            }
        }
    }
}
