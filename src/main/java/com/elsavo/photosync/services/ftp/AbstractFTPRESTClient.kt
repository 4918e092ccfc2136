/*
 * Declares the abstract base for FTP and REST-style transfer clients on top of the shared transfer
 * client, holding no state of its own. It defines the callback interfaces through which operations
 * report back asynchronously; all but one pair a success method with a failure method that
 * receives a numeric status code and its text. Subclasses must supply EXIF thumbnail reading,
 * progressive image download, directory listing in both a blocking and a callback form, a rename
 * check, folder creation and upload into a folder.
 */
package com.elsavo.photosync.services.ftp

import android.graphics.Bitmap

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.services.SendListener

import java.util.Date

/**
 * Generic class for FTP/REST API transfer implementation
 */
abstract class AbstractFTPRESTClient : AbstractPhotoSyncTransferClient {

    /**
     * Both constructors only forward to AbstractPhotoSyncTransferClient, and this class adds no
     * fields, so all configuration lives in the superclass.
     */
    constructor() : super() {}

    constructor(settings: ServiceConfiguration) : super(settings)

    /**
     * On login success the caller learns whether renaming is possible, together with a working
     * directory string.
     */
    interface CheckLoginListener {
        fun onCheckLoginSuccess(canRename: Boolean, working_directory: String)
        fun onCheckLoginFailure(statusCode: Int, statusText: String)
    }

    interface LoadDirectoryListener {
        /**
         * Delivers FTPFile entries, whereas the blocking loadDirectory overload returns RemoteFile
         * objects.
         */
        fun onLoadDirectorySuccess( files: java.util.ArrayList<FTPFile>)
        fun onLoadDirectoryFailure(statusCode: Int, statusText: String)
    }

    interface CreateFolderListener {
        fun onCreateFolderSuccess(existed: Boolean)
        fun onCreateFolderFailure(statusCode: Int, statusText: String)
    }

    interface RealPathListener {
        fun onRealPathSuccess(path: String)
        fun onRealPathFailure(statusCode: Int, statusText: String)
    }

    interface PWDListener {
        fun onPWDSuccess(working_directory: String)
        fun onPWDFailure(statusCode: Int, statusText: String)
    }

    interface RenameFileListener {
        fun onRenameFileSuccess(statusCode: Int, statusText: String)
        fun onRenameFileFailure(statusCode: Int, statusText: String)
    }

    interface DeleteFileListener {
        fun onDeleteFileSuccess(statusCode: Int, statusText: String)
        fun onDeleteFileFailure(statusCode: Int, statusText: String)
    }

    interface ChangeDateListener {
        fun onChangeDateSuccess(statusCode: Int, statusText: String)
        fun onChangeDateFailure(statusCode: Int, statusText: String)
    }

    interface ConnectionListener {
        /**
         * The session is handed back as a Long value rather than as an object.
         */
        fun onConnectionSuccess(sftpSession: Long)
        fun onConnectionFailure(statusCode: Int, statusText: String)
    }

    interface FingerprintListener {
        fun onFingerprintSuccess(fingerprint: String)
        fun onFingerprintFailure(statusCode: Int, statusText: String)
    }

    interface FileExistsListener {
        /**
         * A single success callback carries both the exists flag and the identical flag, so one
         * query answers both questions.
         */
        fun onFileExistsSuccess(exists: Boolean, identical: Boolean)
        fun onFileExistsFailure(statusCode: Int, statusText: String)
    }

    interface SetModificationDateListener {
        fun onSetModificationDateSuccess()
        fun onSetModificationDateFailure(statusCode: Int, statusText: String)
    }

    interface FileInfoForPathListener {
        fun onFileInfoSuccess(file: FTPFile)
        fun onFileInfoFailure(statusCode: Int, statusText: String)
    }

    interface QuoteExtensionListener {
        fun onQuoteExtensionSuccess()
        fun onQuoteExtensionFailure(statusCode: Int, statusText: String)
    }

    interface RenameCheckListener {
        /**
         * Offers only one Boolean callback and no failure method, unlike the other listeners.
         */
        fun onRenameCheckResult(result: Boolean)
    }

    abstract override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap?

    abstract override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: ProgressiveImageDownloadListener)

    /**
     * This blocking overload returns the listing directly and signals failure by throwing
     * RemoteDirectoryLoadException, while the overload below reports through a listener that may
     * be null.
     */
    @Throws(RemoteDirectoryLoadException::class)
    abstract fun loadDirectory(localpath: String): java.util.ArrayList<RemoteFile>

    abstract fun loadDirectory(localpath: String, listener: LoadDirectoryListener?)

    abstract fun canRename(localpath: String, listener: RenameCheckListener?)

    abstract fun createFolder(localpath: String, folder: String, listener: CreateFolderListener?)

    /**
     * The three listeners are all nullable, creationDate may be null, and preserveDate is passed
     * as its own flag.
     */
    abstract fun uploadFileToFolder(mediaFile: MediaFile, fn: String, localpath: String, folder: String, creationDate: Date?, preserveDate: Boolean, listener: UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?, sendListener: SendListener?)
}
