/*
 * Lets removable storage volumes such as USB OTG drives act as a transfer target behind the shared
 * transfer-client interface. getInstance keeps one shared instance. Listings walk the system
 * storage volumes and wrap entries as FilesFile. Reads, copies, deletes and folder creation go
 * through HybridFile, plain java.io files or SAF document files, chosen by SAF.isSAF. Image
 * thumbnails come from readChunk being called in 1 MB steps until BitmapUtil has enough bytes, and
 * uploads first consult the overwrite preference or an existing-file check before copying on
 * networkScope.
 */
package com.elsavo.photosync.services.files

import android.content.Context
import android.graphics.Bitmap
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.util.Size

import com.anggrayudi.storage.file.isWritable
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.SAF
import com.elsavo.extensions.otgPartitionFromPath
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.extensions.volumeRoot
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.ProgressiveThumbnailRemoteListener
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.saf.HybridFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.services.RemoteFileHelper
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.usb.USBDeviceManager
import com.elsavo.photosync.toInputStream
import com.elsavo.util.FileStreamTransferProgress
import com.elsavo.util.FileUtil

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Date
import java.util.concurrent.CountDownLatch

import okio.Buffer
import okio.buffer
import okio.source

import org.apache.log4j.Logger
import org.json.JSONObject

import kotlinx.coroutines.launch

class FilesRESTClient : AbstractPhotoSyncTransferClient {

    /**
     * getInstance builds the client on first use, with or without settings. Later calls never
     * build a new client; non-null settings are handed to initWithSettings on the existing one. A
     * null argument on a later call returns the instance unchanged.
     */
    companion object {
        private var _client: FilesRESTClient? = null
        val TAG = "FilesRESTClient"

        fun getInstance(settings: ServiceConfiguration?): FilesRESTClient {
            if (_client == null) {
                _client = if (settings != null) {
                    FilesRESTClient(settings)
                } else {
                    FilesRESTClient()
                }
            } else {
                if (settings != null) {
                    _client!!.initWithSettings(settings)
                }
            }
            return _client!!
        }
    }

    /**
     * Both constructors fetch this from the application context. Volume enumeration in
     * storageVolumeForPath and loadDirectory depends on it.
     */
    private val storageManager: StorageManager

    constructor() : super() {
        val ctx = PhotoSyncApp.getAppContext()
        storageManager =
            ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager
    }

    constructor(settings: ServiceConfiguration) : super(settings) {
        val ctx = PhotoSyncApp.getAppContext()
        storageManager =
            ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        initWithSettings(settings)
    }

    protected fun initWithSettings(settings: ServiceConfiguration) {
    }

    /**
     * Only removable volumes are considered, and the first one whose root path is a prefix of path
     * is returned; null if none match. In SAF mode both strings have "/mnt/media_rw" rewritten to
     * "/storage" so the two spellings of a mount compare equal. For example,
     * "/mnt/media_rw/X/DCIM" becomes "/storage/X/DCIM", which matches a root of "/storage/X".
     */
    fun storageVolumeForPath(path: String): StorageVolume? {
        var path = path
        for (sv in storageManager.storageVolumes!!) {
            if (sv.isRemovable) {
                val root = volumeRoot(sv)
                if (root != null) {
                    var rootPath = root.absolutePath
                    if (SAF.isSAF) {
                        rootPath = root.absolutePath.replace("/mnt/media_rw", "/storage")
                        path = path.replace("/mnt/media_rw", "/storage")
                    }
                    if (path.startsWith(rootPath)) return sv
                }
            }
        }
        return null
    }

    /**
     * An empty path or "/" lists the roots of removable volumes whose path yields a non-empty OTG
     * partition name. Any other path lists its children, but only when it lies on a removable
     * volume and is a directory. Otherwise the list stays empty.
     */
    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(path: String): ArrayList<RemoteFile> {
        val files = ArrayList<RemoteFile>()
        if (path == "" || path == "/") {
            for (sv in storageManager.storageVolumes!!) {
                if (sv.isRemovable) {
                    val root = volumeRoot(sv)
                    if (root != null) {
                        if (otgPartitionFromPath(root.absolutePath).isNotEmpty()) {
                            val hybridFile = HybridFile(root.absolutePath)
                            files.add(FilesFile(sv, hybridFile))
                        }
                    }
                }
            }
        } else {
            val hybridFile = HybridFile(path)
            val sv = storageVolumeForPath(path)
            if (sv != null && hybridFile.isDirectory()) {
                val content = hybridFile.listFiles()
                if (content != null) {
                    for (c in content) {
                        files.add(FilesFile(sv, c))
                    }
                }
            }
        }
        // The shared RemoteFileHelper.currentFolderContent is replaced with this result on every
        // call, including an empty one, so other readers see the last listing loaded.
        RemoteFileHelper.currentFolderContent.clear()
        RemoteFileHelper.currentFolderContent.addAll(files)
        return files
    }

    /**
     * This callback wrapper reports RemoteDirectoryLoadException as failure code -1. A generic
     * message naming the path is used when the exception carries none.
     */
    fun loadDirectory(path: String, listener: LoadDirectoryListener) {
        try {
            val files = loadDirectory(path)
            listener.onLoadDirectorySuccess(files)
        } catch (e: RemoteDirectoryLoadException) {
            listener.onLoadDirectoryFailure(-1, e.message ?: "Error loading directory $path")
        }
    }

    /**
     * This is synchronized, so concurrent callers on the shared client run one at a time. A fresh
     * stream is opened on each call, so a chunk at a later position costs a skip from the start of
     * the file. The return value is the number of bytes copied into b starting at off. It is -1
     * when no stream can be opened, when any exception occurs, or when nothing was read.
     */
    @Synchronized
    override fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
        val inputStream = if (SAF.isSAF) {
            (file as? FilesFile)?.asInputStream()
        } else {
            try { FileInputStream(File(file.fullpath)) } catch (e: Exception) { null }
        }
        if (inputStream == null) {
            return -1
        }
        var bytesRead = 0
        try {
            // From the start, the request is clamped to the file size. With len 1,048,576 and a
            // 300,000-byte file, readLength becomes 300,000.
            if (position <= 0) {
                var readLength = len
                if (len >= file.length) {
                    readLength = file.length.toInt()
                }
                val source = inputStream.source().buffer()
                val buffer = Buffer()
                // readFully throws if the stream ends before readLength bytes arrive. The catch then
                // leaves bytesRead at 0 and the call returns -1.
                source.readFully(buffer, readLength.toLong())
                bytesRead = buffer.size.toInt()
                val g = buffer.readByteArray()
                g.copyInto(b, off, 0, bytesRead)
                inputStream.close()
            } else {
                var readLength = len
                // The request is clamped to what remains. For a 2,621,440-byte file at position
                // 2,097,152 with len 1,048,576, the end passes the file length, so readLength = 524,288.
                if (position + len >= file.length) {
                    readLength = (file.length - position).toInt()
                }
                val source = inputStream.source().buffer()
                // okio's skip throws EOFException if the source ends first. The catch below then
                // turns that into a -1 return.
                source.skip(position)
                val buffer = Buffer()
                source.readFully(buffer, readLength.toLong())
                bytesRead = buffer.size.toInt()
                val g = buffer.readByteArray()
                g.copyInto(b, off, 0, bytesRead)
                inputStream.close()
            }
        } catch (e: Exception) {
        } finally {
            try { inputStream.close() } catch (e: Exception) { }
        }
        // Zero is mapped to -1 so that callers testing "<= 0" treat an empty read the same as a
        // failure.
        return if (bytesRead != 0) bytesRead else -1
    }

    /**
     * Without a service configuration this reports failure 3. Videos go to retrieveVideoThumbnail,
     * and a null result gives failure 2. For other files, chunks accumulate in one buffer, and
     * after each chunk the filled prefix is handed to BitmapUtil. BitmapUtil reports to the
     * listener and decides whether to read more. The loop also ends when readChunk returns no
     * bytes, which reports failure 4.
     */
    override fun progressiveImageDownload(
        file: RemoteFile,
        loadLimit: Long,
        task: CoroutinesAsyncTask<*, *, *>?,
        listener: ProgressiveImageDownloadListener
    ) {
        val conf = this.serviceConfiguration
        if (conf != null) {
            if (file.isVideo()) {
                val thumb = retrieveVideoThumbnail(file, task)
                if (thumb != null) {
                    listener.onSuccess(thumb)
                } else {
                    listener.onFailure(2, "no progressive image found")
                }
            } else {
                val byteArrayChunk = ByteArray(1024 * 1024) // 1 MB per chunk
                // The buffer is the smaller of the file length and 15,728,640 bytes. A
                // 4,000,000-byte file gets a 4,000,000-byte array, and a 20,000,000-byte file gets
                // 15,728,640.
                val byteArrayAll = ByteArray(Math.min(file.length, 15728640L).toInt())
                var bytesReadTotal: Long = 0
                var continueDownloading = true
                while (continueDownloading) {
                    // The running total doubles as the read position, so the second pass reads
                    // from byte 1,048,576 and the third from 2,097,152.
                    val bytesRead = readChunk(file, byteArrayChunk, bytesReadTotal, 0, byteArrayChunk.size).toLong()
                    if (bytesRead <= 0L) {
                        listener.onFailure(4, "0 bytes read")
                        return
                    }
                    byteArrayChunk.copyInto(byteArrayAll, bytesReadTotal.toInt(), 0, bytesRead.toInt())
                    bytesReadTotal += bytesRead
                    // Only the bytes received so far are copied out and passed along, together
                    // with the same 15,728,640 cap used for the buffer.
                    continueDownloading = BitmapUtil.continueGeneratingProgressiveThumbnailForRemoteFile(
                        file,
                        byteArrayAll.copyOfRange(0, bytesReadTotal.toInt()),
                        500,
                        false,
                        15728640,
                        conf,
                        object : ProgressiveThumbnailRemoteListener {
                            override fun onFailure(message: String) {
                                listener.onFailure(4, message)
                            }

                            // A null bitmap is reported as failure 4 rather than passed on as a
                            // success.
                            override fun onSuccess(bitmap: Bitmap?) {
                                if (bitmap != null) listener.onSuccess(bitmap) else listener.onFailure(4, "No image")
                            }
                        }
                    )
                }
            }
        } else {
            listener.onFailure(3, "no service configuration found")
        }
    }

    /**
     * This turns the callback-based download into a blocking return. The latch opens on the first
     * success or failure. If onSuccess fires more than once, the last bitmap stored is the one
     * converted. After a failure or an interrupted wait, the result is null.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        var thumb: Bitmap? = null
        val latch = CountDownLatch(1)
        progressiveImageDownload(
            file,
            15728640,
            null,
            object : ProgressiveImageDownloadListener {
                override fun onSuccess(bitmap: Bitmap) {
                    thumb = bitmap
                    latch.countDown()
                }

                override fun onFailure(statusCode: Int, statusText: String) {
                    latch.countDown()
                }
            }
        )
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        return thumb?.toInputStream()
    }

    /**
     * If the task is already cancelled, this returns without calling the listener. Otherwise the
     * source is copied whole into tempfile, with progress reported as the running total against
     * file.length.
     */
    override fun downloadRemoteFileToTempfile(
        file: RemoteFile,
        tempfile: File,
        listener: DownloadFileListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {
        if (task != null && task.isCancelled) return
        val inputStream = if (SAF.isSAF) {
            (file as? FilesFile)?.asInputStream()
        } else {
            FileInputStream(File(file.fullpath))
        }
        inputStream?.let {
            val fos = FileOutputStream(tempfile)
            // copyFile returns whether the copy completed, and that result alone picks the success
            // callback (code 0) or the failure callback (-1).
            if (FileUtil.copyFile(inputStream, fos, null, object: FileStreamTransferProgress {
                    override fun onChunkTransferred(currentChunk: Long, totalTransferred: Long) {
                        listener?.onFileDownloadProgress(file, totalTransferred, file.length)
                    }
                }
            )) {
                listener?.onFileDownloadSuccess(file, 0, "success")
            } else {
                listener?.onFileDownloadFailure(file, -1, "Could not copy file")
            }
        } ?: run {
            listener?.onFileDownloadFailure(file, -1, "Could not generate input stream for file")
        }
    }

    override fun cancel() {
    }

    override fun disconnect() {
    }

    /**
     * The result of deletion through HybridFile maps to success code 0 or failure code -1.
     */
    override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {
        val hybridFile = HybridFile(file.fullpath)
        if (hybridFile.delete()) {
            listener?.onFileDeleteSuccess(0, "success")
        } else {
            listener?.onFileDeleteFailure(-1, "Could not delete file")
        }
    }

    /**
     * The file is first copied to a temporary ".tmp" file. processFileForFullScreenPreview runs on
     * that copy before success is reported. Any download failure is reported as -1 "No
     * connection", whatever the underlying status was. If no temporary file can be obtained, the
     * listener is never called.
     */
    override fun createFullScreenPreview(
        file: RemoteFile,
        listener: CreateFullScreenPreviewListener?,
        task: CoroutinesAsyncTask<*, *, *>?
    ) {
        val temp = TemporaryDataManager.getTemporaryFile(".tmp")
        if (temp != null) {
            downloadRemoteFileToTempfile(
                file,
                temp,
                object : DownloadFileListener {
                    override fun onFileDownloadSuccess(
                        f: RemoteFile,
                        statusCode: Int,
                        statusText: String
                    ) {
                        processFileForFullScreenPreview(file, temp)
                        listener?.onFileDownloadSuccess(file, 0, "success")
                    }

                    override fun onFileDownloadProgress(
                        f: RemoteFile,
                        readChunk: Long,
                        fileLength: Long
                    ) {
                        listener?.onFileDownloadProgress(file, readChunk, fileLength)
                    }

                    override fun onFileDownloadFailure(
                        f: RemoteFile,
                        statusCode: Int,
                        statusText: String
                    ) {
                        listener?.onFileDownloadFailure(file, -1, "No connection")
                    }
                },
                task
            )
        }
    }

    /**
     * A false result from mkdirs still counts as success when the folder exists afterwards, for
     * example when it was already present. Only when it is still missing is the error logged and
     * failure -1 reported. Success always carries null.
     */
    fun createFolder(
        currentDirectory: String,
        folderName: String,
        listener: CreateFolderListener
    ) {
        val hybridFile = HybridFile(stringByAddingPathComponent(currentDirectory, folderName))
        if (!hybridFile.mkdirs()) {
            if (!hybridFile.exists()) {
                val errMsg = "Error creating folder $folderName in $currentDirectory"
                Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + errMsg)
                listener.onCreateFolderFailure(-1, errMsg)
                return
            }
            listener.onCreateFolderSuccess(null)
        } else {
            listener.onCreateFolderSuccess(null)
        }
    }

    /**
     * This uses the same rule as createFolder but returns it as a Boolean. A folder that already
     * exists gives true, and one that could not be created gives false.
     */
    fun createFolderRecursive(
        localpath: String,
        folder: String,
        continueOnFailure: Boolean
    ): Boolean {
        val hybridFile = HybridFile(stringByAddingPathComponent(localpath, folder))
        if (!hybridFile.mkdirs()) {
            if (!hybridFile.exists()) {
                return false
            }
        }
        return true
    }

    /**
     * An existing file reports true with its length in bytes. A missing file reports false with 0.
     */
    override fun fileInfo(fileName: String, path: String, listener: FileInfoListener) {
        val hybridFile = HybridFile(stringByAddingPathComponent(path, fileName))
        if (hybridFile.exists()) {
            listener.onFileInfo(true, hybridFile.length())
        } else {
            listener.onFileInfo(false, 0L)
        }
    }

    /**
     * An existing file reports success with its second flag set to whether the sizes match. An
     * existing 1,000-byte file checked against a filesize of 1,200 gives (true, false). A missing
     * file reports failure -1 with its absolute path.
     */
    private fun fileExists(
        localpath: String,
        filename: String,
        isDirectory: Boolean,
        filesize: Long,
        listener: FileExistsListener?
    ) {
        val hybridFile = HybridFile(stringByAddingPathComponent(localpath, filename))
        if (hybridFile.exists()) {
            if (hybridFile.length() == filesize) { // also check size here
                listener?.onFileExistsSuccess(true, true)
            } else {
                listener?.onFileExistsSuccess(true, false)
            }
        } else {
            listener?.onFileExistsFailure(
                -1,
                "File " + hybridFile.absolutePath + " doesn't exist"
            )
        }
    }

    /**
     * The work runs in a coroutine on networkScope, so this returns at once and the listeners fire
     * from that coroutine. The target is localpath/folder/fn. In SAF mode the folder is resolved
     * to a document file, fn is created in it with an empty MIME type, and bytes are written
     * through the content resolver. Otherwise a FileOutputStream is opened on the full path.
     */
    fun _uploadFileToFolder(
        mediaFile: MediaFile,
        fn: String,
        fileLen: Long,
        localpath: String,
        folder: String?,
        creationDate: Date,
        listener: UploadFileListener?,
        changeListener: ProgressRequestEntity.UploadListener?
    ) {
        networkScope.launch {
            val targetPath = stringByAddingPathComponent(localpath, folder)
            val fullPath = stringByAddingPathComponent(targetPath, fn)
            if (SAF.isSAF) {
                val inputStream = mediaFile.asInputStream
                inputStream?.let {
                    val targetDir = FileUtil.fromFile(File(targetPath))
                    targetDir?.let { td ->
                        val targetFile = td!!.createFile("", fn)
                        targetFile?.let { tf ->
                            if (FileUtil.copyFile(inputStream, PhotoSyncApp.getContentResolver().openOutputStream(targetFile!!.uri)!!, null, object: FileStreamTransferProgress {
                                    override fun onChunkTransferred(currentChunk: Long, totalTransferred: Long) {
                                        // Progress is a fraction of fileLen. For example, 524,288
                                        // of 2,097,152 bytes gives 0.25, and a final 1.0 is sent
                                        // once the copy succeeds.
                                        changeListener?.onChange(totalTransferred.toDouble() / fileLen)
                                    }
                                })) {
                                changeListener?.onChange(1.0)
                                listener?.onFileUploadSuccess(fn, 0, "success")
                            } else {
                                listener?.onFileUploadFailure(mediaFile, -1, "copyFile error")
                            }
                        } ?: run {
                            listener?.onFileUploadFailure(mediaFile, -1, "cannot create target file")
                        }
                    } ?: run {
                        listener?.onFileUploadFailure(mediaFile, -1, "cannot open target folder")
                    }

                } ?: run {
                    listener?.onFileUploadFailure(mediaFile, -1, "Could not create media file for ${mediaFile.filename}")
                }
            } else {
                val inputStream = mediaFile.asInputStream
                inputStream?.let {
                    val fos = FileOutputStream(fullPath)
                    if (FileUtil.copyFile(inputStream, fos, null, object: FileStreamTransferProgress {
                            override fun onChunkTransferred(currentChunk: Long, totalTransferred: Long) {
                                // This branch divides by mediaFile.size rather than fileLen, and
                                // sends no final 1.0.
                                changeListener?.onChange(totalTransferred.toDouble() / mediaFile.size.toDouble())
                            }
                        })) {
                        listener?.onFileUploadSuccess(fn, 0, "success")
                    } else {
                        listener?.onFileUploadFailure(mediaFile, -1, "Could not copy ${mediaFile.filename} to $fullPath")
                    }
                } ?: run {
                    listener?.onFileUploadFailure(mediaFile, -1, "Could not create input stream for ${mediaFile.filename}")
                }
            }
        }
    }

    /**
     * Nothing happens and no listener is called when there is no service configuration. A
     * non-empty folder is created first. With overwrite enabled, any existing target is deleted
     * and the upload keeps the name fn. Otherwise the inherited filename check decides, through
     * its JSON response, whether to skip the copy or which name to upload under.
     */
    fun uploadFileToFolder(
        mediaFile: MediaFile,
        fn: String,
        localpath: String,
        folder: String?,
        creationDate: Date,
        listener: UploadFileListener?,
        changeListener: ProgressRequestEntity.UploadListener?
    ) {
        val conf = this.serviceConfiguration
        if (conf != null) {
            if (folder != null) {
                if (folder.isNotEmpty()) {
                    createFolderRecursive(localpath, folder, true)
                }
            }
            // This size is used both for the existing-file comparison and as the denominator of
            // SAF upload progress.
            val size = mediaFile.calculateLength()
            if (PhotoSyncPrefs.getFileOverwrite(conf)) {
                // delete an existing target file so the upload replaces it
                val targetPath = stringByAddingPathComponent(localpath, folder)
                val fullPath = stringByAddingPathComponent(targetPath, fn)
                // FileUtil.fromFile is given the full file path here, so td is the target file
                // itself, not its folder.
                val targetDir = FileUtil.fromFile(File(fullPath))
                targetDir?.let { td ->
                    if (td!!.exists()) {
                        td!!.delete()
                    }
                }
                _uploadFileToFolder(
                    mediaFile,
                    fn,
                    size,
                    localpath,
                    folder,
                    creationDate,
                    listener,
                    changeListener
                )
                return
            }
            getSafeFilenameIfFileWithDifferentSizeAndNameExists(
                conf,
                stringByAddingPathComponent(localpath, folder),
                fn,
                size,
                1,
                object : JSONObjectResponseListener {
                    // An existing identical file counts as uploaded. Success is reported with the
                    // existing filename and status 200, and no copy happens. Any other answer
                    // uploads under the filename returned in the response.
                    override fun onJSONObjectResponseSuccess(response: JSONObject) {
                        if (
                            response.optBoolean("exists") &&
                            response.optBoolean("identical") &&
                            !PhotoSyncPrefs.getFileOverwrite(conf)
                        ) {
                            listener?.let {
                                val filePath = response.optString("filename")
                                listener!!.onFileUploadSuccess(filePath, 200, "success")
                            }
                        } else {
                            val filePath = response.optString("filename")
                            _uploadFileToFolder(
                                mediaFile,
                                filePath!!,
                                size,
                                localpath,
                                folder,
                                creationDate,
                                listener,
                                changeListener
                            )
                        }
                    }

                    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
                        listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
                    }
                }
            )
        }
    }

    /**
     * With no configuration, or when the USB device for the target folder's OTG partition is not
     * attached, this returns false. A target of "/" counts as writable. Any other target asks the
     * storage library whether its SAF document file is writable, and false is returned if no
     * document file resolves.
     */
    fun isDestinationFolderWritable(): Boolean {
        val dest = serviceConfiguration

        dest?.let {
            val partitionName = otgPartitionFromPath(dest.targetFolder)
            if (!USBDeviceManager.isDeviceAttached(partitionName)) {
                return false
            }
            if (dest.targetFolder == "/") {
                return true
            } else {
                return HybridFile(dest.targetFolder).documentFile?.isWritable(PhotoSyncApp.getAppContext()) ?: false
            }
        }
        return false
    }

    /**
     * Despite the name, no EXIF data is read here. Videos use retrieveVideoThumbnail and other
     * files go through generateThumbnail. A cancelled task yields null before any I/O.
     */
    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        if (task != null && task.isCancelled) return null
        if (file.isVideo()) return retrieveVideoThumbnail(file, task)
        return generateThumbnail(file, task)
    }

    // decodes the whole file to create a thumbnail
    private fun generateThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        // The cancellation check happens only before decoding starts. In SAF mode a file that is
        // not a FilesFile has no stream and yields null, and any exception during decoding also
        // returns null.
        if (task != null && task.isCancelled) return null
        return try {
            if (SAF.isSAF) {
                val inputStream = (file as? FilesFile)?.asInputStream()
                inputStream?.let {
                    BitmapUtil.decodeStream(
                        inputStream,
                        500,
                        false
                    )
                }
            } else {
                BitmapUtil.decodeFile(
                    File(file.fullpath),
                    500,
                    false
                )
            }
        } catch (e: java.lang.Exception) {
            null
        }
    }

}
