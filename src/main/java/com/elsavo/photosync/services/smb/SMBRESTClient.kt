/*
 * Talks to SMB servers for listing, folder creation, renames, uploads, downloads, ranged reads and
 * thumbnails. Nearly every operation calls requiresSMBv1() first and then takes one of two routes.
 * SMB1 builds an SmbFile from BASE_URL and a server path through jcifsFile, or uses libcurl on a
 * reused handle. SMB2 and newer pass a URL from SMBUrl and the credentials to the shared LibSMB2,
 * whose listeners report the result. Folder strings go through buildLocalPath first, while listed
 * files already carry server paths. Blocking variants wait on a CountDownLatch handed to a helper
 * listener and read the result from a Ref; getInstance keeps one client and sets it up again on
 * each call.
 */
package com.elsavo.photosync.services.smb

import android.graphics.Bitmap
import android.util.Size

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.libsmb2.LibSMB2
import com.elsavo.libsmb2.SMBCommandListener
import com.elsavo.libsmb2.SMBListFolderListener
import com.elsavo.libsmb2.SMBNegotiationListener
import com.elsavo.libsmb2.SMBProtocolNegotiation
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.curl.Curl
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.toInputStream

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.CountDownLatch

import jcifs.smb.NtlmPasswordAuthentication
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import jcifs.smb.SmbFileInputStream
import jcifs.smb.SmbFileOutputStream
import jcifs.smb.SmbRandomAccessFile

import kotlin.jvm.internal.Ref
import kotlin.math.min

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.apache.log4j.Logger
import org.json.JSONObject

/**
 * SMB client. SMB1 servers are reached through jcifs (or libcurl when usecurl is set), SMB2 and
 * newer through the native libsmb2. With version "automatic" the protocol is negotiated once per
 * client.
 *
 * Paths handed in as folder strings (targetFolder, localpath, currentDirectory) are relative to the
 * configured directory, whose first component is the share. The fullpath of a listed SMBFile is
 * absolute on the server ("/share/dir/file").
 */
class SMBRESTClient : AbstractPhotoSyncTransferClient {
    /**
     * Volatile, so a cancel() from another thread is seen by the SMB1 upload loop and the libcurl
     * read callback; most operations clear it when they start.
     */
    @Volatile
    var _cancel = false
    /**
     * Credentials as given; a null one is passed to libsmb2 as "".
     */
    var _domain: String? = ""
    var _username: String? = ""
    var _password: String? = ""
    private var _server = ""
    /**
     * A port of 0 or less is replaced by 445.
     */
    private var _port = 445
    /**
     * Kept without leading or trailing slashes, for example "photos/2020".
     */
    private var _directory = ""
    /**
     * "smb1", "smb2", "smb3" and "smb3enc" fix the protocol; any other value negotiates.
     */
    private var _smbVersion = "automatic"
    /**
     * Result of the last successful negotiation, reused until connectionId changes.
     */
    private var negotiatedVersion: String? = null
    /**
     * Identifies the configuration; -1 for a client built without one.
     */
    private var connectionId: Long = -1

    /** jcifs and curl base, "smb://server:port" without a trailing slash */
    var BASE_URL = ""
    /**
     * Rebuilt from domain, user and password on each initWithSettings.
     */
    var authentication: NtlmPasswordAuthentication? = null

    /** SMB1 downloads through libcurl instead of jcifs */
    var usecurl = false
    /**
     * Reset to 0 at the start of each curl_download and compared with 131072 after it, so an Exif
     * read that was cut off can still count as a success.
     */
    var previewDownloadCounter = 0L
    /**
     * Cleared by reset().
     */
    var uploadRetryCount = 0

    /**
     * One native instance per client, used for every SMB2-or-newer call.
     */
    private val smb2 = LibSMB2()
    /**
     * 0 means no libcurl handle; only changed inside synchronized(this).
     */
    private var curlHandle = 0L

    constructor(settings: ServiceConfiguration) : super(settings) {
        initWithSettings(settings)
    }

    constructor(domain: String, server: String, port: Int, username: String, password: String, share: String, smbVersion: String, connectionId: Long) : super() {
        initWithSettings(domain, server, port, username, password, share, smbVersion, connectionId)
    }

    /**
     * A password that can't be decrypted becomes "", so the client is still set up, with an empty
     * password. Domain and version come from the configuration's preferences.
     */
    private fun initWithSettings(settings: ServiceConfiguration) {
        serviceConfiguration = settings
        var password = ""
        try {
            password = PhotoSyncApp.decrypt(settings.password)
        } catch (e: Exception) {
        }
        initWithSettings(
            PhotoSyncPrefs.getStringPreference(settings, "domain", ""),
            settings.server,
            settings.port,
            settings.username,
            password,
            settings.directory,
            PhotoSyncPrefs.getStringPreference(settings, "smbversion", "automatic"),
            settings.id
        )
    }

    /**
     * Example: share "/photos/2020/" and port 0 give _directory "photos/2020" and _port 445.
     */
    private fun initWithSettings(domain: String, server: String, port: Int, username: String, password: String, share: String, smbVersion: String, connectionId: Long) {
        _domain = domain
        _server = server
        _port = if (port > 0) port else 445
        _username = username
        _password = password
        _directory = share.trim('/')
        _smbVersion = smbVersion.ifEmpty { "automatic" }
        // A new connectionId drops the negotiated version, so the server is asked again. With the
        // same id the cached version is kept, even if the server or port changed.
        if (this.connectionId != connectionId) {
            negotiatedVersion = null
        }
        this.connectionId = connectionId
        _cancel = false
        BASE_URL = "smb://$_server:$_port"
        // Made once per setup and used by every jcifsFile.
        authentication = NtlmPasswordAuthentication(domain, username, password)
    }

    // region paths

    /** The share of the configured directory, or null when the server's shares are browsed */
    val share: String?
        get() = _directory.split("/").firstOrNull { it.isNotEmpty() }

    /** The share that the folder (relative to the configured directory) lies on */
    fun getShare(path: String): String? {
        // Example: _directory "" and path "photos/2020" give "photos"; with _directory "photos",
        // any path gives "photos".
        return buildLocalPath(path, false).split("/").firstOrNull { it.isNotEmpty() }
    }

    /**
     * Server path of a folder string: "/" + directory + "/" + path, slashes collapsed. Directories
     * end with "/".
     */
    fun buildLocalPath(path: String, isDir: Boolean): String {
        // Example: _directory "photos", path "2020//jan" and isDir true give "/photos/2020/jan/".
        // With both empty the result is "/". Runs of slashes collapse to one.
        var localPath = String.format("%1\$s%2\$s%3\$s",
            if (_directory.isNotEmpty()) "/$_directory" else "/",
            if (path.isNotEmpty()) "/$path" else "",
            if (isDir) "/" else "").replace(Regex("[\\/]+"), "/")
        // Files lose a trailing slash left by a path that ends in "/", but the root "/" stays.
        if (!isDir && localPath.endsWith("/") && localPath.length > 1) {
            localPath = localPath.substring(0, localPath.length - 1)
        }
        return localPath
    }

    /**
     * libsmb2 URL of a server path. The requested dialect travels as URL argument.
     */
    fun SMBUrl(path: String): String {
        val serverPath = if (path.startsWith("/")) path else "/$path"
        val args = when (_smbVersion) {
            "smb2" -> "?vers=2"
            "smb3" -> "?vers=3"
            "smb3enc" -> "?vers=3&seal"
            else -> ""
        }
        return "smb://$_server:$_port$serverPath$args"
    }

    private fun jcifsFile(serverPath: String, isDir: Boolean): SmbFile {
        var p = if (serverPath.startsWith("/")) serverPath else "/$serverPath"
        // jcifs treats a URL as a directory only when it ends with "/".
        if (isDir && !p.endsWith("/")) p += "/"
        return SmbFile(BASE_URL + p, authentication)
    }

    // endregion

    // region version

    interface SMBVersionListener {
        fun onRequiresSMBv1()
        fun onRequiresSMBv2OrHigher()
        fun onError(error: Error)
    }

    /**
     * Lets the helper listeners reach the same native instance.
     */
    fun getSMB2(): LibSMB2 {
        return smb2
    }

    /**
     * Answers from the configured version; "automatic" negotiates with the server once.
     */
    fun checkSMBVersion(listener: SMBVersionListener) {
        // Fixed versions are answered at once, without contacting the server.
        when (_smbVersion) {
            "smb1" -> listener.onRequiresSMBv1()
            "smb2", "smb3", "smb3enc" -> listener.onRequiresSMBv2OrHigher()
            else -> {
                // A cached result answers without a new negotiation.
                negotiatedVersion?.let {
                    if (it == "smb1") listener.onRequiresSMBv1() else listener.onRequiresSMBv2OrHigher()
                    return
                }
                SMBProtocolNegotiation(_server, _port, null).negotiate(object : SMBNegotiationListener {
                    override fun onSMBNegotiationSuccess(smbVersion: String) {
                        // Only a success is cached; after an error the next call negotiates again.
                        negotiatedVersion = smbVersion
                        if (smbVersion == "smb1") listener.onRequiresSMBv1() else listener.onRequiresSMBv2OrHigher()
                    }

                    override fun onSMBNegotiationError(error: Error) {
                        listener.onError(error)
                    }
                })
            }
        }
    }

    /**
     * A failed negotiation counts as SMB2 or higher.
     */
    fun requiresSMBv1(): Boolean {
        // result is read right after checkSMBVersion returns, so it is true only when
        // onRequiresSMBv1 has been called by then; errors are only logged.
        var result = false
        checkSMBVersion(object : SMBVersionListener {
            override fun onRequiresSMBv1() {
                result = true
            }

            override fun onRequiresSMBv2OrHigher() {}

            override fun onError(error: Error) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "SMB negotiation: " + error.message)
            }
        })
        return result
    }

    // endregion

    // region settings

    fun getTransferToTemporaryFile(): Boolean {
        // Without a configuration, uploads go through a temporary file.
        serviceConfiguration?.let {
            return PhotoSyncPrefs.getBooleanPreference(it, "pref_key_transfer_to_tempfile", true)
        }
        return true
    }

    fun getTemporaryFilePrefix(): String {
        // The default prefix is ".", so "IMG_1.jpg" is first written as ".IMG_1.jpg".
        serviceConfiguration?.let {
            return PhotoSyncPrefs.getStringPreference(it, "pref_key_tempfile_prefix", ".")
        }
        return "."
    }

    override fun cancel() {
        // Only sets the flag; the loops and callbacks that read _cancel stop at their next check.
        _cancel = true
    }

    override fun reset() {
        _cancel = false
        uploadRetryCount = 0
    }

    override fun disconnect() {
        // The handle is freed under the same lock that getHandle uses, and the next getHandle
        // creates a new one.
        synchronized(this) {
            if (curlHandle != 0L) {
                Curl.curl_cleanup(curlHandle)
            }
            curlHandle = 0L
        }
    }

    // endregion

    // region login and listings

    interface LoginListener {
        fun onLoginSuccess()
        fun onLoginFailure(message: String)

        // The SMB listeners report a code with the text
        fun onLoginFailure(statusCode: Int, statusText: String?) {
            // Example: code 13 with no text becomes "Error 13".
            onLoginFailure(statusText ?: "Error $statusCode")
        }
    }

    interface LoadDirectoryListener {
        fun onLoadDirectorySuccess(files: ArrayList<SMBFile>)
        fun onLoadDirectoryFailure(statusCode: Int, statusText: String?)
    }

    /**
     * SMB1 logs in by listing the configured folder. SMB2 and newer list the shares when no share
     * is configured, else the configured folder.
     */
    fun login(listener: LoginListener?) {
        // Clears _cancel. The route depends on the protocol and on whether the configured
        // directory names a share.
        _cancel = false
        if (requiresSMBv1()) {
            loadDirectory("", SmbLoginV1Listener(listener))
        } else if (share == null) {
            // Without a share, listing the shares is what tests the credentials.
            smb2.listShares(SMBUrl(""), _domain ?: "", _username ?: "", _password ?: "", SmbLoginV2Listener(listener), SmbLoginV2LogListener())
        } else {
            loadDirectory("", SmbLoginV2OrHigherListener(listener))
        }
    }

    /**
     * Lists a folder relative to the configured directory. At the server root (no share) the disk
     * shares are listed as folders.
     */
    fun loadDirectory(localpath: String, listener: LoadDirectoryListener?) {
        // Example: _directory "" and localpath "" give "/", the server root, where only shares are
        // listed.
        _cancel = false
        val serverPath = buildLocalPath(localpath, true)
        val files = ArrayList<SMBFile>()
        if (requiresSMBv1()) {
            try {
                val dir = jcifsFile(serverPath, true)
                // A jcifs error reaches the listener with its NT status, any other I/O error with
                // -1.
                for (f in dir.listFiles()) {
                    // At the root only share entries are kept.
                    if (serverPath == "/" && f.type != SmbFile.TYPE_SHARE) continue
                    // Administrative shares (C$, IPC$) are left out
                    if (serverPath == "/" && f.name.trimEnd('/').endsWith("$")) continue
                    files.add(SMBFile(BASE_URL, f))
                }
                listener?.onLoadDirectorySuccess(files)
            } catch (e: SmbException) {
                listener?.onLoadDirectoryFailure(e.ntStatus, e.message)
            } catch (e: IOException) {
                listener?.onLoadDirectoryFailure(-1, e.message)
            }
        } else if (serverPath == "/") {
            smb2.listShares(SMBUrl(""), _domain ?: "", _username ?: "", _password ?: "", SmbGetSharesListener(listener, files, this), SmbGetSharesLogListener())
        } else {
            // Entries get the server URL without a path, plus the folder path without its trailing
            // slash.
            val identifier = SMBUrl("")
            val path = serverPath.trimEnd('/')
            smb2.listFolder(SMBUrl(path), _domain ?: "", _username ?: "", _password ?: "", object : SMBListFolderListener {
                override fun onEntry(name: String, type: Long, size: Long, created: Long, modified: Long) {
                    // The folder's own entry and its parent entry are dropped.
                    if (name == "." || name == "..") return
                    files.add(SMBFile(identifier, path, com.elsavo.libsmb2.SMBFile(name, type, size, created, modified)))
                }

                override fun onListFolderSuccess() {
                    listener?.onLoadDirectorySuccess(files)
                }

                override fun onListFolderFailure(code: Int, message: String) {
                    listener?.onLoadDirectoryFailure(code, message)
                }
            })
        }
    }

    /**
     * Blocking listing for the directory loaders.
     */
    @Throws(RemoteDirectoryLoadException::class)
    fun loadDirectory(localpath: String): ArrayList<RemoteFile> {
        // Turns the listener form into a return value or an exception. The failure is recorded
        // before the collector, which holds the latch, is told, so it is set once the wait ends.
        val files = ArrayList<RemoteFile>()
        val latch = CountDownLatch(1)
        var failure: RemoteDirectoryLoadException? = null
        val collector = SmbLoadDirectoryListener(latch, files)
        loadDirectory(localpath, object : LoadDirectoryListener {
            override fun onLoadDirectorySuccess(files: ArrayList<SMBFile>) {
                collector.onLoadDirectorySuccess(files)
            }

            override fun onLoadDirectoryFailure(statusCode: Int, statusText: String?) {
                failure = RemoteDirectoryLoadException(statusCode.toString(), statusText)
                collector.onLoadDirectoryFailure(statusCode, statusText)
            }
        })
        try {
            // Blocks until the latch is released; an interrupt restores the thread's flag and
            // fails the listing.
            latch.await()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw RemoteDirectoryLoadException("-1", "Interrupted")
        }
        // A failure is thrown even if some entries were collected.
        failure?.let { throw it }
        return files
    }

    // endregion

    // region folders and files

    interface CreateFolderListener {
        fun onCreateFolderSuccess(statusCode: Int, statusText: String?)
        fun onCreateFolderFailure(statusCode: Int, statusText: String?)
    }

    interface RenameFileListener {
        fun onRenameSuccess()
        fun onRenameFailure(statusCode: Int, statusText: String?)
    }

    fun createFolder(localpath: String, folder: String, listener: CreateFolderListener?) {
        _cancel = false
        // Example: localpath "2020", folder "jan" and _directory "photos" give "/photos/2020/jan";
        // jcifsFile adds the trailing slash for SMB1.
        val serverPath = buildLocalPath(localpath.stringByAddingPathComponent(folder), false)
        if (requiresSMBv1()) {
            try {
                jcifsFile(serverPath, true).mkdir()
                listener?.onCreateFolderSuccess(0, "success")
            } catch (e: SmbException) {
                listener?.onCreateFolderFailure(e.ntStatus, e.message)
            }
        } else {
            smb2.mkdir(SMBUrl(serverPath), _domain ?: "", _username ?: "", _password ?: "", object : SMBCommandListener {
                override fun onCommandSuccess() {
                    listener?.onCreateFolderSuccess(0, "success")
                }

                override fun onCommandFailure(code: Int, message: String) {
                    listener?.onCreateFolderFailure(code, message)
                }
            })
        }
    }

    /**
     * Blocking creation of one folder; true when it was created.
     */
    fun createFolder(localpath: String, folder: String): Boolean {
        // An interrupt is swallowed, and the result stored so far is returned, false unless a
        // success was reported.
        val latch = CountDownLatch(1)
        val res = Ref.BooleanRef()
        createFolder(localpath, folder, CreateFolderLatchListener(latch, res))
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        return res.element
    }

    /**
     * Creates each component of folder below localpath in turn; the listener hears once the last
     * one is done. With continueOnFailure, existing folders do not stop the chain.
     */
    fun createFolderRecursiveV2(localpath: String, folder: String, continueOnFailure: Boolean, listener: CreateFolderListener?) {
        // Example: folder "/2020/jan/" is trimmed to "2020/jan", "2020" is created first and the
        // listener receives the full path to go on with. An empty folder succeeds at once, without
        // a server call.
        val trimmed = folder.trim('/')
        if (trimmed.isEmpty()) {
            listener?.onCreateFolderSuccess(0, "success")
            return
        }
        val first = trimmed.substringBefore("/")
        createFolder(localpath, first, RecursiveCreateFolderListener(continueOnFailure, this, localpath, trimmed, listener))
    }

    /**
     * A jcifs error counts as absent. For SMB2, SmbExistsListener receives the latch and the
     * result, and the answer is read after the wait.
     */
    fun exists(path: String): Boolean {
        val serverPath = buildLocalPath(path, false)
        if (requiresSMBv1()) {
            return try {
                jcifsFile(serverPath, false).exists()
            } catch (e: SmbException) {
                false
            }
        }
        val latch = CountDownLatch(1)
        val res = Ref.BooleanRef()
        smb2.stat(SMBUrl(serverPath), _domain ?: "", _username ?: "", _password ?: "", SmbExistsListener(latch, res))
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        return res.element
    }

    /**
     * True unless jcifs throws; for SMB2 the result comes from DeleteFileLatchListener after the
     * wait.
     */
    fun deleteFile(path: String): Boolean {
        val serverPath = buildLocalPath(path, false)
        if (requiresSMBv1()) {
            return try {
                jcifsFile(serverPath, false).delete()
                true
            } catch (e: SmbException) {
                false
            }
        }
        val latch = CountDownLatch(1)
        val res = Ref.BooleanRef()
        smb2.unlink(SMBUrl(serverPath), _domain ?: "", _username ?: "", _password ?: "", DeleteFileLatchListener(latch, res))
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        return res.element
    }

    override fun deleteRemoteFile(file: RemoteFile, listener: DeleteFileListener?) {
        // Runs on networkScope, so the listener is called off the caller's thread. The file's
        // fullpath is already a server path, so buildLocalPath is not used.
        networkScope.launch {
            if (requiresSMBv1()) {
                try {
                    jcifsFile(file.fullpath, file.isDirectory).delete()
                    listener?.onFileDeleteSuccess(0, "success")
                } catch (e: SmbException) {
                    listener?.onFileDeleteFailure(e.ntStatus, e.message ?: "")
                }
            } else if (file.isDirectory) {
                // libsmb2 needs rmdir for folders and unlink for files, while jcifs deletes both
                // with one call.
                smb2.rmdir(SMBUrl(file.fullpath), _domain ?: "", _username ?: "", _password ?: "", SmbDeleteFileCommandListener(listener))
            } else {
                smb2.unlink(SMBUrl(file.fullpath), _domain ?: "", _username ?: "", _password ?: "", DeleteRemoteFileListener(listener))
            }
        }
    }

    /**
     * Renames a file inside targetFolder. SMB2 passes the share URL and both paths inside the share.
     */
    fun rename(targetFolder: String, fromName: String, toName: String, listener: RenameFileListener) {
        val fromPath = buildLocalPath(targetFolder.stringByAddingPathComponent(fromName), false)
        val toPath = buildLocalPath(targetFolder.stringByAddingPathComponent(toName), false)
        if (requiresSMBv1()) {
            try {
                jcifsFile(fromPath, false).renameTo(jcifsFile(toPath, false))
                listener.onRenameSuccess()
            } catch (e: SmbException) {
                listener.onRenameFailure(e.ntStatus, e.message)
            }
        } else {
            val shareName = getShare(targetFolder) ?: ""
            val inShare = { p: String -> p.removePrefix("/$shareName").trimStart('/') }
            smb2.rename(SMBUrl("/$shareName"), _domain ?: "", _username ?: "", _password ?: "", inShare(fromPath), inShare(toPath), RenameV2CommandListener(listener))
        }
    }

    /**
     * Sets the creation date and waits for it; a failure is only logged.
     */
    fun setCreationDate(targetFolder: String, filename: String, creationDate: Date) {
        // libsmb2 takes seconds, so the milliseconds are divided by 1000 and any fraction of a
        // second is lost. The SMB2 route waits until SetCreationDateCommandListener releases the
        // latch.
        val serverPath = buildLocalPath(targetFolder.stringByAddingPathComponent(filename), false)
        if (requiresSMBv1()) {
            try {
                jcifsFile(serverPath, false).setCreateTime(creationDate.time)
            } catch (e: SmbException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Could not set creation date of $serverPath: " + e.message)
            }
        } else {
            val latch = CountDownLatch(1)
            smb2.changeCreationDate(SMBUrl(serverPath), _domain ?: "", _username ?: "", _password ?: "", creationDate.time / 1000, SetCreationDateCommandListener(latch))
            try {
                latch.await()
            } catch (e: InterruptedException) {
            }
        }
    }

    /**
     * Size of a file by its absolute server path; 0 when unknown.
     */
    fun getLength(path: String): Long {
        // path is used as given, so it must already be absolute on the server, like a listed
        // file's fullpath. An interrupted wait returns whatever size was stored, 0 if none.
        if (requiresSMBv1()) {
            return try {
                jcifsFile(path, false).length()
            } catch (e: SmbException) {
                0L
            }
        }
        val latch = CountDownLatch(1)
        val fs = Ref.LongRef()
        smb2.stat(SMBUrl(path), _domain ?: "", _username ?: "", _password ?: "", SmbGetLengthListener(latch, fs))
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        return fs.element
    }

    override fun fileInfo(fileName: String, path: String, listener: FileInfoListener) {
        // fileName is joined to path, which is relative to the configured directory. For SMB1 a
        // folder or a missing entry reports false with length 0, and a jcifs error goes to
        // onFileInfoFailure.
        val serverPath = buildLocalPath(path.stringByAddingPathComponent(fileName), false)
        if (requiresSMBv1()) {
            try {
                val f = jcifsFile(serverPath, false)
                if (f.exists() && f.isFile) {
                    listener.onFileInfo(true, f.length())
                } else {
                    listener.onFileInfo(false, 0)
                }
            } catch (e: SmbException) {
                listener.onFileInfoFailure(e)
            }
        } else {
            smb2.stat(SMBUrl(serverPath), _domain ?: "", _username ?: "", _password ?: "", SmbFileInfoListener(listener))
        }
    }

    // endregion

    // region upload

    /**
     * Uploads into localpath/folder. SMB2 and newer create the folders first
     * (SmbV2CreateFolderListener picks the name and starts smb2MediaObjectUpload); SMB1 writes
     * through jcifs or libcurl.
     */
    fun uploadFileToFolder(mediaFile: MediaFile, fn: String, localpath: String, folder: String?, creationDate: Date, listener: UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener) {
        _cancel = false
        // A missing configuration fails at once, before any background work.
        val config = serviceConfiguration
        if (config == null) {
            listener?.onFileUploadFailure(mediaFile, -1, "No configuration")
            return
        }
        networkScope.launch {
            // The length is taken once on networkScope and used both for progress and for the name
            // check.
            val fileLen = mediaFile.calculateLength()
            if (!requiresSMBv1()) {
                val folderRef = Ref.ObjectRef<String?>()
                folderRef.element = folder
                // continueOnFailure is true, so folders that already exist don't stop the upload.
                createFolderRecursiveV2(localpath, folder ?: "", true,
                    SmbV2CreateFolderListener(listener, mediaFile, localpath, folderRef, fn, config, this@SMBRESTClient, fileLen, creationDate, changeListener))
                return@launch
            }
            // Example: localpath "photos" and folder "2020" give "photos/2020"; a null or empty
            // folder uploads into localpath itself.
            val targetFolder = if (!folder.isNullOrEmpty()) "$localpath/$folder" else localpath
            try {
                // Missing folders, parents included, are made before writing; an error aborts with
                // its NT status.
                jcifsFile(buildLocalPath(targetFolder, true), true).let { if (!it.exists()) it.mkdirs() }
            } catch (e: SmbException) {
                listener?.onFileUploadFailure(mediaFile, e.ntStatus, e.message ?: "")
                return@launch
            }
            // With overwrite set, the name fn is used as it is.
            if (PhotoSyncPrefs.getFileOverwrite(config)) {
                smb1MediaObjectUpload(mediaFile, targetFolder, fn, fileLen, creationDate, listener, changeListener)
            } else {
                getSafeFilenameIfFileWithDifferentSizeAndNameExists(config, targetFolder, fn, fileLen, 1, object : JSONObjectResponseListener {
                    override fun onJSONObjectResponseSuccess(response: JSONObject) {
                        // A file of the same name that is identical is not sent again, and success
                        // is reported with its name.
                        if (response.optBoolean("exists") && response.optBoolean("identical")) {
                            listener?.onFileUploadSuccess(response.optString("filename"), 0, "success")
                        } else {
                            // Otherwise the upload uses the name returned by the check, which may
                            // differ from fn.
                            smb1MediaObjectUpload(mediaFile, targetFolder, response.optString("filename"), fileLen, creationDate, listener, changeListener)
                        }
                    }

                    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
                        // The status code from the check is not passed on.
                        listener?.onFileUploadFailure(mediaFile, -1, "filename error")
                    }
                })
            }
        }
    }

    private fun mediaFileStream(mediaFile: MediaFile): InputStream? {
        // A converted version of the media file is sent when present; otherwise the file's own
        // stream, which may be null.
        return mediaFile.convertedVersion?.let { FileInputStream(it) } ?: mediaFile.asInputStream
    }

    private fun closeQuietly(c: Closeable?) {
        try {
            c?.close()
        } catch (e: IOException) {
        }
    }

    private fun smb1MediaObjectUpload(mediaFile: MediaFile, targetFolder: String, uploadFilename: String, fileLen: Long, creationDate: Date, listener: UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?) {
        val tempUploadFilename = Ref.ObjectRef<String>()
        // Example: with a temporary file and the prefix ".", "IMG_1.jpg" is written as
        // ".IMG_1.jpg" and renamed at the end.
        tempUploadFilename.element = if (getTransferToTemporaryFile()) "${getTemporaryFilePrefix()}$uploadFilename" else uploadFilename
        val uploadPath = buildLocalPath(targetFolder.stringByAddingPathComponent(tempUploadFilename.element), false)
        // Without a temporary file, an existing target is deleted first so that the new data
        // replaces it.
        if (!getTransferToTemporaryFile() && exists(targetFolder.stringByAddingPathComponent(uploadFilename))) {
            deleteFile(targetFolder.stringByAddingPathComponent(uploadFilename))
        }
        val input = mediaFileStream(mediaFile)
        if (input == null) {
            listener?.onFileUploadFailure(mediaFile, -1, "Cannot read ${mediaFile.filePath}")
            return
        }
        if (usecurl) {
            // libcurl writes the file, then it is renamed and dated
            val handle = getHandle()
            // getHandle resets the reused handle, so options from an earlier transfer don't carry
            // over.
            Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, BASE_URL + urlEncodePath(uploadPath))
            Curl.curl_setopt(handle, 10005 /* CURLOPT_USERPWD */, curlCredentials())
            Curl.curl_setopt(handle, 46 /* CURLOPT_UPLOAD */, true)
            Curl.curl_setopt(handle, 30115 /* CURLOPT_INFILESIZE_LARGE */, fileLen)
            Curl.curl_setopt(handle, 20012 /* CURLOPT_READFUNCTION */, object : Curl.Read {
                override fun callback(buffer: ByteArray?): Int {
                    // Returning 0 tells libcurl the input is finished, which happens on cancel as
                    // well as at the end of the stream.
                    if (buffer == null || _cancel) return 0
                    val n = input.read(buffer)
                    return if (n < 0) 0 else n
                }
            })
            Curl.curl_setopt(handle, 43 /* CURLOPT_NOPROGRESS */, false)
            Curl.curl_setopt(handle, 20056 /* CURLOPT_PROGRESSFUNCTION */, UploadProgressCallback(changeListener))
            // The input is closed whatever curl_perform returned.
            val success = Curl.curl_perform(handle)
            input.close()
            if (!success) {
                // libcurl's last error code and text are reported.
                listener?.onFileUploadFailure(mediaFile, Curl.curl_errno(), Curl.curl_error())
                return
            }
            // The date is set on the name just written, before any rename.
            setCreationDate(targetFolder, tempUploadFilename.element, creationDate)
            if (getTransferToTemporaryFile()) {
                // An existing file under the final name is removed so that the rename can take its
                // place.
                if (exists(targetFolder.stringByAddingPathComponent(uploadFilename))) {
                    deleteFile(targetFolder.stringByAddingPathComponent(uploadFilename))
                }
                rename(targetFolder, tempUploadFilename.element, uploadFilename, UploadFileToFolderRenameListener(listener, uploadFilename, mediaFile, tempUploadFilename))
            } else {
                listener?.onFileUploadSuccess(uploadFilename, 0, "success")
            }
            return
        }
        // jcifs route: the file is written in 64 KiB blocks. SmbV1UploadFileListener gets the
        // temporary name, the target folder and the creation date along with the caller's
        // listener.
        val uploadFile = jcifsFile(uploadPath, false)
        val v1Listener = SmbV1UploadFileListener(uploadPath, this, targetFolder, uploadFilename, tempUploadFilename, creationDate, listener, mediaFile, uploadFile)
        var out: SmbFileOutputStream? = null
        try {
            out = SmbFileOutputStream(uploadFile)
            val buffer = ByteArray(65536)
            var written = 0L
            var n = input.read(buffer)
            while (n != -1) {
                if (_cancel) {
                    // Cancelling closes both streams and reports "Canceled" with -1; the partly
                    // written file is left on the server.
                    out.close()
                    input.close()
                    v1Listener.onFileUploadFailure(mediaFile, -1, "Canceled")
                    return
                }
                out.write(buffer, 0, n)
                written += n
                // Progress is the written fraction, capped at 1.0, and with fileLen 0 none is
                // reported. Example: 131072 of 262144 bytes gives 0.5.
                if (fileLen > 0) changeListener?.onChange(min(written.toDouble() / fileLen, 1.0))
                n = input.read(buffer)
            }
            out.close()
            input.close()
            v1Listener.onFileUploadSuccess(uploadFilename, 0, "success")
        } catch (e: IOException) {
            try {
                input.close()
            } catch (e2: IOException) {
            }
            closeQuietly(out)
            // jcifs errors carry their NT status, other I/O errors -1.
            v1Listener.onFileUploadFailure(mediaFile, if (e is SmbException) e.ntStatus else -1, e.message ?: "")
        }
    }

    /**
     * Streams the media file to tempUploadFilename with libsmb2; UploadStreamListener renames and
     * dates it, or restarts the upload on failure.
     */
    fun smb2MediaObjectUpload(mediaFile: MediaFile, targetFolder: String, uploadFilename: String, tempUploadFilename: String, fileLen: Long, creationDate: Date, listener: UploadFileListener?, changeListener: ProgressRequestEntity.UploadListener?) {
        // A media file that can't be opened fails before the server is contacted.
        val fis = mediaFileStream(mediaFile)
        if (fis == null) {
            listener?.onFileUploadFailure(mediaFile, -1, "Cannot read ${mediaFile.filePath}")
            return
        }
        val uploadPath = buildLocalPath(targetFolder.stringByAddingPathComponent(tempUploadFilename), false)
        // UploadStreamListener receives the stream, the length, this client and the names it needs
        // for the final rename.
        val streamListener = UploadStreamListener(changeListener, fileLen, this, fileLen, fis, Ref.ObjectRef<ByteArray?>(), fis,
            mediaFile, targetFolder, uploadFilename, tempUploadFilename, creationDate, listener)
        // The data goes under tempUploadFilename, as chosen by the caller.
        smb2.upload(SMBUrl(uploadPath), _domain ?: "", _username ?: "", _password ?: "", streamListener, UploadLogListener())
    }

    // endregion

    // region download

    private fun getHandle(): Long {
        // One libcurl handle per client, created on first use and reset on reuse, under the same
        // lock that disconnect uses.
        synchronized(this) {
            if (curlHandle == 0L) {
                curlHandle = Curl.curl_init()
            } else {
                Curl.curl_reset(curlHandle)
            }
            return curlHandle
        }
    }

    private fun curlCredentials(): String {
        // Example: domain "WORK", user "user" and password "pw" give "WORK;user:pw"; without a
        // domain, "user:pw".
        val user = if (!_domain.isNullOrEmpty()) "$_domain;$_username" else (_username ?: "")
        return "$user:${_password ?: ""}"
    }

    private fun urlEncodePath(path: String): String {
        // Each segment is URL-encoded, and spaces become %20 instead of "+". Example: "/My
        // Photos/a+b.jpg" gives "/My%20Photos/a%2Bb.jpg"; the empty first segment keeps the
        // leading slash.
        return path.split("/").joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
    }

    /**
     * SMB1 download through libcurl. With readExif the transfer stops after the first 128 KiB,
     * which still counts as success.
     */
    fun curl_download(remoteFile: RemoteFile, tempfile: File, listener: DownloadFileListener?, readExif: Boolean, task: CoroutinesAsyncTask<*, *, *>?) {
        // Opening the stream truncates tempfile; if it can't be opened, the exception reaches the
        // caller.
        val out = FileOutputStream(tempfile)
        // Zeroed so that the size check below counts this transfer only.
        previewDownloadCounter = 0
        val handle = getHandle()
        Curl.curl_setopt(handle, 10002 /* CURLOPT_URL */, BASE_URL + urlEncodePath(remoteFile.fullpath))
        Curl.curl_setopt(handle, 10005 /* CURLOPT_USERPWD */, curlCredentials())
        Curl.curl_setopt(handle, 46 /* CURLOPT_UPLOAD */, false)
        // CurlDownloadWriter writes into out and is told whether this is an Exif read.
        Curl.curl_setopt(handle, 20011 /* CURLOPT_WRITEFUNCTION */, CurlDownloadWriter(task, out, tempfile, readExif, this))
        Curl.curl_setopt(handle, 43 /* CURLOPT_NOPROGRESS */, false)
        Curl.curl_setopt(handle, 20056 /* CURLOPT_PROGRESSFUNCTION */, CurlDownloadProgress(listener, remoteFile))
        val success = Curl.curl_perform(handle)
        try {
            out.flush()
            out.close()
        } catch (e: IOException) {
        }
        // Example: an Exif read that ended after 140000 bytes counts as a success even when
        // curl_perform reports failure; one that ended after 100000 bytes does not.
        if (success || (readExif && previewDownloadCounter > 131072)) {
            listener?.onFileDownloadSuccess(remoteFile, 0, "success")
        } else {
            listener?.onFileDownloadFailure(remoteFile, Curl.curl_errno(), Curl.curl_error())
        }
    }

    /**
     * SMB1 download through jcifs in 64 KiB blocks, reporting progress after each block.
     */
    private fun jcifsDownload(remoteFile: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        var input: SmbFileInputStream? = null
        var out: FileOutputStream? = null
        try {
            val f = jcifsFile(remoteFile.fullpath, false)
            // The total is read before the stream is opened and is used for every progress report.
            val total = f.length()
            input = SmbFileInputStream(f)
            out = FileOutputStream(tempfile)
            val b = ByteArray(65536)
            var processed = 0L
            var n = input.read(b)
            while (n != -1) {
                // A cancelled task deletes the partly written temporary file and reports -1
                // "Canceled".
                if (task != null && task.isCancelled) {
                    out.close()
                    input.close()
                    tempfile.delete()
                    listener?.onFileDownloadFailure(remoteFile, -1, "Canceled")
                    return
                }
                out.write(b, 0, n)
                processed += n
                listener?.onFileDownloadProgress(remoteFile, processed, total)
                n = input.read(b)
            }
            out.flush()
            out.close()
            input.close()
            listener?.onFileDownloadSuccess(remoteFile, 0, "success")
        } catch (e: IOException) {
            closeQuietly(out)
            closeQuietly(input)
            listener?.onFileDownloadFailure(remoteFile, if (e is SmbException) e.ntStatus else -1, e.message ?: "I/O exception")
        }
    }

    private fun smb2Download(remoteFile: RemoteFile, tempfile: File, listener: DownloadFileWithCancelListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        try {
            val out = FileOutputStream(tempfile)
            // The open stream is handed, with the task, to SmbDownloadTempfileV2Listener; only
            // opening tempfile can fail here.
            smb2.download(SMBUrl(remoteFile.fullpath), _domain ?: "", _username ?: "", _password ?: "", SmbDownloadTempfileV2Listener(out, listener, remoteFile, task))
        } catch (e: IOException) {
            listener?.onFileDownloadFailure(remoteFile, -1, e.message ?: "I/O exception")
        }
    }

    override fun downloadRemoteFileToTempfile(file: RemoteFile, tempfile: File, listener: DownloadFileListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        // SMB1 results go through SmbDownloadTempfileV1Listener, which also gets the task; SMB2
        // results go through SmbDownloadForwardingListener.
        _cancel = false
        if (requiresSMBv1()) {
            if (usecurl) {
                curl_download(file, tempfile, SmbDownloadTempfileV1Listener(task, listener, file), false, task)
            } else {
                jcifsDownload(file, tempfile, SmbDownloadTempfileV1Listener(task, listener, file), task)
            }
        } else {
            smb2Download(file, tempfile, SmbDownloadForwardingListener(listener), task)
        }
    }

    override fun createFullScreenPreview(file: RemoteFile, listener: CreateFullScreenPreviewListener?, task: CoroutinesAsyncTask<*, *, *>?) {
        val tempfile = TemporaryDataManager.getTemporaryFile(".tmp")
        // Unlike in the download, a missing temporary file is reported to the listener.
        if (tempfile == null) {
            listener?.onFileDownloadFailure(file, -1, "No temporary file")
            return
        }
        networkScope.launch {
            // Both routes run on networkScope, so this call returns before the preview is made.
            if (requiresSMBv1()) {
                FullScreenPreviewDownloader(task, tempfile, listener, file, this@SMBRESTClient).run()
            } else {
                smb2Download(file, tempfile, FullScreenPreviewV2Listener(listener, file, this@SMBRESTClient, tempfile), task)
            }
        }
    }

    /**
     * Reads len bytes at position into b from off; returns the count read.
     */
    @Throws(IOException::class)
    override fun readChunk(file: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
        // For SMB2 and newer the count comes from ReadChunkListener, which gets the buffer, the
        // range and the latch; for SMB1 the range is read below with a random-access file. That
        // loop repeats because a read may return fewer bytes than asked, and it stops at the end
        // of the file. So near the end fewer than len bytes come back, for example 300 KiB when
        // only that much follows position.
        val latch = CountDownLatch(1)
        val downloadCounter = Ref.IntRef()
        checkSMBVersion(ReadChunkListener(latch, downloadCounter, this, file, b, position, off, len))
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        // requiresSMBv1 is asked again after the wait.
        if (requiresSMBv1()) {
            val raf = SmbRandomAccessFile(jcifsFile(file.fullpath, false), "r")
            try {
                raf.seek(position)
                var read = 0
                while (read < len) {
                    val n = raf.read(b, off + read, len - read)
                    if (n <= 0) break
                    read += n
                }
                return read
            } finally {
                raf.close()
            }
        }
        // An interrupted wait returns whatever count had been stored.
        return downloadCounter.element
    }

    /**
     * Blocks until ReadChunkSMB2Listener releases the latch; an interrupt returns the count stored
     * so far.
     */
    fun readChunkSMB2(file: RemoteFile, bytes: ByteArray, position: Long, off: Int, len: Int): Int {
        val latch = CountDownLatch(1)
        val downloadCounter = Ref.IntRef()
        // ReadChunkSMB2Listener fills its array from index 0
        val target = if (off == 0) bytes else ByteArray(len)
        smb2.downloadRange(SMBUrl(file.fullpath), _domain ?: "", _username ?: "", _password ?: "", ReadChunkSMB2Listener(target, downloadCounter, len, latch), position, len.toLong())
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        // Example: with off 512 and len 4096, up to 4096 bytes go into a new array, and the count
        // actually read is copied into bytes from index 512.
        if (off != 0) {
            System.arraycopy(target, 0, bytes, off, downloadCounter.element)
        }
        return downloadCounter.element
    }

    // endregion

    // region thumbnails

    /**
     * Reads the first 128 KiB only; on Wi-Fi a thumbnail of the whole file is made when that gives
     * no image.
     */
    override fun readExifThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        // A cancelled task returns null without any transfer.
        if (task?.isCancelled == true) {
            return null
        }
        // Videos take a separate route.
        if (file.isVideo()) {
            return retrieveVideoThumbnail(file, task)
        }
        val tempfile = TemporaryDataManager.getTemporaryFile("jpg") ?: return null
        val loaded = Ref.BooleanRef()
        if (requiresSMBv1()) {
            if (usecurl) {
                // Only a reported success marks the file as loaded.
                curl_download(file, tempfile, object : DownloadFileListener {
                    override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
                        loaded.element = true
                    }

                    override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {}
                    override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {}
                }, true, task)
            } else {
                var input: SmbFileInputStream? = null
                var out: FileOutputStream? = null
                try {
                    input = SmbFileInputStream(jcifsFile(file.fullpath, false))
                    out = FileOutputStream(tempfile)
                    val b = ByteArray(65536)
                    var total = 0L
                    var n = input.read(b)
                    // The loop stops once at least 131072 bytes are written, which is after two
                    // blocks when each read fills 64 KiB; cancellation also stops it.
                    while (n != -1 && total < 131072L && task?.isCancelled != true) {
                        out.write(b, 0, n)
                        total += n
                        n = input.read(b)
                    }
                    out.close()
                    input.close()
                    // A cancelled read leaves loaded false, so nothing is decoded.
                    loaded.element = task?.isCancelled != true
                } catch (e: IOException) {
                    closeQuietly(out)
                    closeQuietly(input)
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Exif thumbnail read of ${file.fullpath}: " + e.message)
                }
            }
        } else {
            val latch = CountDownLatch(1)
            val downloadSize = Ref.LongRef()
            // runBlocking keeps this thread until readExifThumbnailV2 returns; the latch it
            // receives is awaited after that.
            runBlocking {
                readExifThumbnailV2(tempfile, this@SMBRESTClient, file, task, downloadSize, latch, loaded)
            }
            try {
                latch.await()
            } catch (e: InterruptedException) {
            }
        }
        var result: Bitmap? = null
        if (loaded.element && tempfile.exists()) {
            // A file under 128 KiB is decoded as a whole; from 128 KiB on it holds only the start
            // of the image and goes through the progressive decoder.
            result = if (tempfile.length() < 128 * 1024L) {
                BitmapUtil.decodeFile(tempfile, 500, false)
            } else {
                FileInputStream(tempfile).use { BitmapUtil.progressiveImage(it) }
            }
        }
        // Removed before any fallback, which uses its own temporary file.
        tempfile.delete()
        // Only on Wi-Fi is the whole file fetched to make the thumbnail.
        if (result == null && PhotoSyncApp.isWifi()) {
            return generateThumbnail(file, task)
        }
        return result
    }

    /**
     * Downloads the whole file to a temporary file and decodes it with the same decodeFile
     * arguments as readExifThumbnail.
     */
    private fun generateThumbnail(file: RemoteFile, task: CoroutinesAsyncTask<*, *, *>?): Bitmap? {
        if (task?.isCancelled == true) {
            return null
        }
        val tempfile = TemporaryDataManager.getTemporaryFile("jpg") ?: return null
        val latch = CountDownLatch(1)
        if (requiresSMBv1()) {
            // SmbGenerateThumbnailListener gets the latch and the temporary file.
            downloadRemoteFileToTempfile(file, tempfile, SmbGenerateThumbnailListener(latch, tempfile), task)
            try {
                latch.await()
            } catch (e: InterruptedException) {
            }
        } else {
            val res = Ref.BooleanRef()
            smb2Download(file, tempfile, SmbGenerateThumbnailV2Listener(latch, res), task)
            try {
                latch.await()
            } catch (e: InterruptedException) {
            }
            // A failed SMB2 download deletes the file, so the exists() check below skips decoding.
            if (!res.element) tempfile.delete()
        }
        var result: Bitmap? = null
        if (tempfile.exists()) {
            result = BitmapUtil.decodeFile(tempfile, 500, false)
            tempfile.delete()
        }
        return result
    }

    /**
     * Reads the file in 1 MB chunks (at most 15 MB) until a progressive thumbnail could be made.
     */
    override fun progressiveImageDownload(file: RemoteFile, loadLimit: Long, task: CoroutinesAsyncTask<*, *, *>?, listener: ProgressiveImageDownloadListener) {
        val config = serviceConfiguration
        if (config == null) {
            listener.onFailure(3, "no service configuration found")
            return
        }
        if (file.isVideo()) {
            val bitmap = retrieveVideoThumbnail(file, task)
            if (bitmap != null) listener.onSuccess(bitmap) else listener.onFailure(2, "no progressive image found")
            return
        }
        val maxLength = 15 * 1024 * 1024L
        val chunk = ByteArray(1024 * 1024)
        // The buffer holds at most 15 MiB of the file. Example: a 3,500,000-byte file is read as
        // 1,048,576 bytes three times and then 354,272. A file of length 0 skips the loop and
        // reports that no image was found.
        val fileBuffer = ByteArray(min(file.length, maxLength).toInt())
        var fileRead = 0
        var isProgressive = true
        while (isProgressive && fileRead < fileBuffer.size) {
            if (task?.isCancelled == true) {
                listener.onFailure(1, "canceled")
                return
            }
            // Each round reads the next chunk at offset fileRead, capped by the room left in the
            // buffer.
            val read = readChunk(file, chunk, fileRead.toLong(), 0, min(chunk.size, fileBuffer.size - fileRead))
            if (read <= 0) {
                listener.onFailure(4, "0 bytes read")
                return
            }
            chunk.copyInto(fileBuffer, fileRead, 0, read)
            fileRead += read
            // The whole prefix read so far is passed each round. A false answer ends the loop, and
            // any result reaches the caller through ProgressiveImageDownloadRemoteListener.
            isProgressive = BitmapUtil.continueGeneratingProgressiveThumbnailForRemoteFile(file, fileBuffer.copyOfRange(0, fileRead), 500, false, maxLength, config, ProgressiveImageDownloadRemoteListener(listener))
        }
        // Reached when the buffer filled up or the file ended before BitmapUtil ended the loop.
        if (isProgressive) {
            listener.onFailure(2, "no progressive image found")
        }
    }

    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        // progressiveImageDownload runs on this thread; ThumbnailDownloadListener gets the Ref and
        // the latch, and the requested size is not passed on.
        val latch = CountDownLatch(1)
        val thumbnail = Ref.ObjectRef<Bitmap>()
        progressiveImageDownload(file, 15 * 1024 * 1024L, null, ThumbnailDownloadListener(thumbnail, latch))
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        // Null when no bitmap was delivered.
        return (thumbnail.element as Bitmap?)?.toInputStream()
    }

    // endregion

    companion object {
        const val TAG = "SMBRESTClient"

        /**
         * The single client returned by getInstance.
         */
        private var _client: SMBRESTClient? = null

        /**
         * One shared client, set up again from the given configuration on each call.
         */
        @JvmStatic
        fun getInstance(settings: ServiceConfiguration?): SMBRESTClient {
            // The first call builds the client, from settings, or blank when settings is null.
            // Later calls set it up again from the given settings, and a null keeps the current
            // setup.
            val client = _client
            if (client == null) {
                val newClient = if (settings != null) SMBRESTClient(settings) else SMBRESTClient("", "", 445, "", "", "", "automatic", -1)
                _client = newClient
                return newClient
            }
            if (settings != null) {
                client.initWithSettings(settings)
            }
            return client
        }
    }
}
