/*
 * Connects the photo sync app to the Google Drive v3 REST API for browsing folders and shared
 * drives, creating folders, checking for existing files and folders, downloading, thumbnails and
 * resumable uploads. A Drive service object is built once in initWithSettings, either from stored
 * OAuth tokens or from the Android account credential, and every network method checks it before
 * doing work. Most operations run on networkScope or on a plain Thread and report back through
 * small listener interfaces, so callbacks arrive on a background thread. Some methods wait on a
 * CountDownLatch until such a callback fires, which makes readChunk, asThumbnailInputStream and
 * progressiveImageDownload block their caller. Remote paths may be plain file ids, virtual ids
 * such as root_my and root_shared, or JSON objects carrying fileId and driveId, and several
 * methods resolve them the same way before querying.
 */
package com.elsavo.photosync.services.googledrive

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Size

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.googleapis.media.MediaHttpDownloader
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener
import com.google.api.client.googleapis.media.MediaHttpUploader
import com.google.api.client.googleapis.media.MediaHttpUploader.UploadState
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.HttpRequest
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.InputStreamContent
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveRequest
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.About
import com.google.api.services.drive.model.DriveList
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.decryptWithPassword
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.PlayServicesHelper
import com.elsavo.photosync.R
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.RecoverableAuthException
import com.elsavo.photosync.services.RemoteDirectoryLoadException
import com.elsavo.photosync.services.RemoteFileHelper
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.toInputStream
import com.elsavo.util.JSONUtil

import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref
import kotlin.math.min

import kotlinx.coroutines.launch

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.CodeVerifierUtil

import org.apache.log4j.Logger
import org.json.JSONObject

/**
 * One instance is normally shared through the companion's getInstance or instance, so
 * driveService, the auth objects and uploadThread are state common to every caller.
 */
class GoogleDriveRESTClient : AbstractPhotoSyncTransferClient {
    /**
     * Stays null when no settings were given or, without Play Services, when no stored tokens
     * exist; callers then get a "No drive service" failure instead of a request.
     */
    internal var driveService: Drive? = null
    /**
     * Set only in the Play Services branch of initWithSettings; login, setAccountName and
     * disconnect depend on it.
     */
    private var driveCredentials: GoogleAccountCredential? = null
    private var _cancel = false
    private val m_transport: HttpTransport
    private val m_jsonFactory: JsonFactory
    private var _directory: String? = null
    /**
     * Holds the thread of the most recent resumableUpload so that cancel can interrupt it; a newer
     * upload replaces the reference.
     */
    private var uploadThread: Thread? = null
    /**
     * Recreated, together with authRequest, on every initWithSettings call, so an authorization
     * flow in progress should use the objects read after the last initialization.
     */
    var authState: AuthState? = null
    var authRequest: AuthorizationRequest? = null

    /**
     * Builds only the HTTP transport and JSON factory; no service or auth request exists until
     * initWithSettings runs.
     */
    constructor() {
        m_transport = AndroidHttp.newCompatibleTransport()
        m_jsonFactory = JacksonFactory.getDefaultInstance()
    }

    /**
     * The transport and JSON factory must be assigned before initWithSettings, because both
     * service builders in it read them.
     */
    constructor(settings: ServiceConfiguration) : super(settings) {
        m_transport = AndroidHttp.newCompatibleTransport()
        m_jsonFactory = JacksonFactory.getDefaultInstance()
        initWithSettings(settings)
    }

    /**
     * Escapes backslashes first and single quotes second, so the backslash added for a quote is
     * not doubled again; for example O'Brien becomes O\'Brien inside a quoted Drive query term. A
     * null parameter throws on the non-null assertion.
     */
    fun escapeParameter(parameter: String?): String {
        return parameter!!.replace("\\", "\\\\").replace("'", "\\'")
    }

    /**
     * The token exchange runs as an AccessTokenExchange task launched on networkScope, so the call
     * returns at once and the result arrives through the listener.
     */
    fun getAccessToken(response: AuthorizationResponse?, listener: OAuthAccessTokenListener?) {

        networkScope.launch {
            AccessTokenExchange(response, this@GoogleDriveRESTClient, listener).execute()
        }
    }


    /**
     * Builds a Drive client from the stored access and refresh tokens plus the client id and
     * secret, which lets the Google credential refresh the access token itself. Returns null
     * unless both tokens are non-empty.
     */
    @JvmName("buildDriveService")
    internal fun getDriveService(): Drive? {
        if (accessToken!!.isNotEmpty() && refreshToken!!.isNotEmpty()) {
            val credential = GoogleCredential.Builder()
                .setTransport(m_transport)
                .setJsonFactory(m_jsonFactory)
                .setClientSecrets(clientId!!, clientSecret!!)
                .build()

            credential.accessToken = accessToken
            credential.refreshToken = refreshToken
            val service: Drive = Drive.Builder(m_transport, m_jsonFactory, credential)
                .setApplicationName("PhotoSync")
                .build()
            return service
        }
        return null
    }

    /**
     * Builds driveService only if none exists yet, so later calls with new settings swap the
     * configuration and the auth request but keep the first service. Afterwards it always prepares
     * a fresh AppAuth authorization request and AuthState.
     */
    protected fun initWithSettings(settings: ServiceConfiguration) {
        serviceConfiguration = settings
        if (driveService == null) {
            val scopes: MutableSet<String> = HashSet()
            scopes.add(DriveScopes.DRIVE)
            // Without Play Services the service depends on tokens saved in preferences; with them
            // it uses the Android account credential limited to the full Drive scope.
            if (!PlayServicesHelper.hasGooglePlayServices()) {
                driveService = getDriveService()
            } else {
                driveCredentials = GoogleAccountCredential.usingOAuth2(
                    PhotoSyncApp.appContext,
                    scopes
                )
                // The saved account name is applied only when it is non-empty, so a first run
                // leaves the credential without an account until setAccountName or the chooser
                // sets one.
                if ((getStringPreference("pref-username") ?: "").length > 0) driveCredentials!!.selectedAccountName =
                    getStringPreference("pref-username")
                driveService = Drive.Builder(
                    m_transport,
                    m_jsonFactory,
                    driveCredentials
                )
                    .setApplicationName("PhotoSync")
                    .build()
            }
        }
        // This local shadows the serviceConfiguration property for the rest of the method; the
        // clientId getter used below still reads the property.
        val serviceConfiguration = AuthorizationServiceConfiguration(
            Uri.parse(AUTH_URL),
            Uri.parse(TOKEN_URL)
        )
        val authRequestBuilder = AuthorizationRequest.Builder(
            serviceConfiguration,  // the authorization service configuration
            clientId,  // the client ID, typically pre-registered and static
            "code",  // the response_type value: we want a code
            Uri.parse("https://auth.example/googledrive/redirect")
        ) // the redirect URI to which the auth response is sent

        authRequestBuilder.setPrompt("login")
        authRequestBuilder.setScope(DriveScopes.DRIVE)

        // PKCE: a random verifier is kept in the request and only its derived challenge is sent,
        // so the later code exchange must present the same verifier.
        val verifier = CodeVerifierUtil.generateRandomCodeVerifier()
        val challenge = CodeVerifierUtil.deriveCodeVerifierChallenge(verifier)
        authRequestBuilder.setCodeVerifier(
            verifier, challenge,
            CodeVerifierUtil.getCodeVerifierChallengeMethod()
        )

        // The builder keeps the last prompt value given, so consent is what the request carries.
        authRequestBuilder.setPrompt("consent")
        val additionalParams: MutableMap<String, String> =
            HashMap()
        // access_type=offline asks Google's OAuth endpoint to also return a refresh token, which
        // getDriveService needs besides the access token.
        additionalParams["access_type"] = "offline"
        authRequestBuilder.setAdditionalParameters(
            additionalParams
        )
        authRequest = authRequestBuilder.build()
        authState = AuthState(serviceConfiguration)
    }

    /**
     * Computed on every read from the current serviceConfiguration; with no configuration a null
     * password is passed to decryptWithPassword.
     */
    val clientId: String
        get() {
            return if (PlayServicesHelper.hasGooglePlayServices()) "".decryptWithPassword(
                serviceConfiguration?.cryptoPassword
            ) else "".decryptWithPassword(
                serviceConfiguration?.cryptoPassword
            )
        }

    val clientSecret: String
        get() {
            return if (PlayServicesHelper.hasGooglePlayServices()) "".decryptWithPassword(
                serviceConfiguration?.cryptoPassword
            ) else "".decryptWithPassword(
                serviceConfiguration?.cryptoPassword
            )
        }

    /**
     * Read from preferences on each access, so a newly saved token is used the next time
     * getDriveService builds a service.
     */
    val accessToken: String?
        get() {
            return getStringPreference(PREFERENCE_ACCESSTOKEN)
        }

    val refreshToken: String?
        get() {
            return getStringPreference(PREFERENCE_REFRESHTOKEN)
        }

    /**
     * Updates the live credential when there is one and persists the name under pref-username,
     * which initWithSettings and the display labels read back.
     */
    fun setAccountName(accountName: String?) {
        if (driveCredentials != null) driveCredentials!!.selectedAccountName = accountName
        setPreference("pref-username", accountName)
        saveSettings()
    }

    /**
     * Hands the credential's account-chooser intent to the listener through onLoginFailed; this
     * throws when driveCredentials was never set, which is the case without Play Services.
     */
    fun login(listener: GoogleDriveLoginListener?, caller: AppCompatActivity?) {
        if (listener != null) listener.onLoginFailed(driveCredentials!!.newChooseAccountIntent())
    }

    interface GoogleDriveLoginListener {
        fun onLoginSuccess()
        fun onLoginFailed(intent: Intent?)
        fun onLoginRecoverable(intent: Intent?)
    }

    interface OAuthAccessTokenListener {
        fun onReceivedAccessToken()
        fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String)
    }

    interface OAuthAuthorizationListener {
        fun onReceivedAuthorizationURL(url: String)
        fun onReceiveAuthrorizationURLFailed(statusCode: Int, statusText: String)
    }

    /**
     * onAboutFailure receives the exception only for recoverable auth errors, which carry an
     * intent to resolve them; every other failure passes null.
     */
    interface GoogleDriveAboutListener {
        fun onAboutSuccess(googleAbout: About)

        fun onAboutFailure(e: UserRecoverableAuthIOException?)
    }

    /**
     * Runs the request on a new Thread and calls the listener from it; with no service the failure
     * is reported synchronously on the caller's thread.
     */
    fun about(listener: GoogleDriveAboutListener?) {
        if (driveService != null) {
            val thread = Thread {
                try {
                    val googleAbout =
                        driveService!!.about().get().setFields("storageQuota,user").execute()
                    if (listener != null) {
                        listener.onAboutSuccess(googleAbout)
                        return@Thread
                    }
                } catch (e: UserRecoverableAuthIOException) {
                    // The recoverable auth catch sits before the IOException catch because it is a
                    // subclass of IOException and would otherwise never be reached.
                    if (listener != null) listener.onAboutFailure(e)
                } catch (e: IllegalArgumentException) {
                    if (listener != null) listener.onAboutFailure(null)
                } catch (e1: IOException) {
                    if (listener != null) listener.onAboutFailure(null)
                }
            }
            thread.start()
        } else {
            Logger.getLogger(TAG)
                .error("No drive service")
            if (listener != null) listener.onAboutFailure(null)
        }
    }


    interface GoogleDriveGetListener {
        fun onGetSuccess(file: File?)

        fun onGetFailure(e: Exception)
    }

    /**
     * The fetch itself is done by getDriveFile on networkScope; without a service the failure is
     * reported immediately on the caller's thread.
     */
    fun get(fileID: String?, listener: GoogleDriveGetListener?) {
        if (driveService != null) {
            networkScope.launch {
                getDriveFile(fileID, listener, this@GoogleDriveRESTClient, driveService!!)
            }
        } else {
            if (listener != null) listener.onGetFailure(Exception("No drive service"))
        }
    }

    interface GoogleDriveUpdateListener {
        fun onUpdateSuccess()

        @Suppress("unused")
        fun onUpdateFailure()
    }

    /**
     * Work is done by UpdateFileAction on networkScope; without a service onUpdateFailure is
     * called at once on the caller's thread.
     */
    fun update(
        fileID: String?,
        updatedFile: File?,
        listener: GoogleDriveUpdateListener?
    ) {
        if (driveService != null) {
            networkScope.launch {
                UpdateFileAction(driveService!!, fileID, updatedFile, listener)()
            }
        } else {
            if (listener != null) listener.onUpdateFailure()
        }
    }

    fun loadRoot(listener: LoadDirectoryListener?) {}


    interface LoadDirectoryListener {
        @Suppress("unused")
        fun onLoadDirectorySuccess(files: ArrayList<GoogleDriveFile>)

        @Suppress("unused")
        fun onLoadDirectoryFailure(statusCode: Int, statusText: String)

        fun onUserRecoverableAuthException(e: UserRecoverableAuthIOException?)
    }

    /**
     * Shortcut for the four-argument overload that lists every entry type.
     */
    fun loadDirectory(
        path: String?,
        listener: LoadDirectoryListener?,
        parentname: String
    ) {
        loadDirectory(path, FILE_TYPE_ALL, listener, parentname)
    }

    /**
     * Asynchronous shared-drive listing through SharedDrivesLoader; the synchronous
     * loadSharedDrives below returns the list directly.
     */
    fun loadSharedDrives(listener: LoadDirectoryListener?) {
        if (driveService != null) {
            networkScope.launch {
                SharedDrivesLoader(
                    driveService!!,
                    listener,
                    this@GoogleDriveRESTClient
                ).execute()
            }
        } else {
            if (listener != null) listener.onLoadDirectoryFailure(-1, "No drive service")
        }
    }

    /**
     * Two virtual entries make up the top level: root_my for the user's own drive and root_shared
     * for shared drives, both labeled with the saved account name. loadDirectory maps these ids
     * back to real queries.
     */
    fun getRootFolder(): ArrayList<GoogleDriveFile> {
        val contents = ArrayList<GoogleDriveFile>()
        contents.add(GoogleDriveFile("root_my", "Drive." + getStringPreference("pref-username")))
        contents.add(GoogleDriveFile("root_shared", "Drive." + getStringPreference("pref-username")))

        return contents
    }

    /**
     * type is one of the FILE_TYPE constants and is passed to DirectoryLoader with the path and
     * the parent name.
     */
    @Suppress("unused", "NAME_SHADOWING")
    fun loadDirectory(
        path: String?,
        type: Int,
        listener: LoadDirectoryListener?,
        parentname: String
    ) {
        if (driveService != null) {
            networkScope.launch {
                DirectoryLoader(
                    path,
                    this@GoogleDriveRESTClient,
                    listener,
                    driveService!!,
                    type,
                    parentname
                ).execute()
            }
        } else {
            if (listener != null) listener.onLoadDirectoryFailure(-1, "No Drive service")
        }
    }

    /**
     * Blocking call that pages through the user's shared drives 100 at a time and wraps each in a
     * GoogleDriveFile. On a request error it returns the drives collected so far instead of
     * throwing, and without a service it returns an empty list.
     */
    fun loadSharedDrives(): ArrayList<RemoteFile> {
        if (driveService != null) {
            val files = ArrayList<RemoteFile>()
            var request: Drive.Drives.List? = null
            try {
                request = driveService!!.drives().list()
                request.pageSize = 100
            } catch (e: IOException) {
                e.printStackTrace()
            }
            do {
                var file_contents: DriveList? = null
                try {
                    // If building the request failed, request is null, execute is skipped and the
                    // loop ends because no page token is set.
                    file_contents = request?.execute()
                } catch (e: UserRecoverableAuthIOException) {
                    request?.pageToken = null
                    return files
                } catch (e: IOException) {
                    request?.pageToken = null
                    return files
                }

                if (file_contents != null) {
                    for (file: com.google.api.services.drive.model.Drive in file_contents.drives) {
                        val googleDriveFile = GoogleDriveFile(
                            file,
                            "Drive." + getStringPreference("pref-username")
                        )
                        files.add(googleDriveFile)
                    }
                    request?.pageToken = file_contents.nextPageToken
                }
            } while (request?.pageToken != null && request.pageToken!!.isNotEmpty())
            return files
        } else {
            Logger.getLogger(TAG)
                .error("No drive service")
            return ArrayList()
        }
    }

    /**
     * Blocking directory listing. The path can be a file id, a virtual id from getRootFolder, or
     * JSON such as {"fileId":"root_my","driveId":"X"}, which lists the root of shared drive X.
     * Errors become RecoverableAuthException or RemoteDirectoryLoadException, and a successful
     * listing also replaces RemoteFileHelper.currentFolderContent.
     */
    @Throws(RemoteDirectoryLoadException::class, RecoverableAuthException::class)
    fun loadDirectory(path: String?, parentname: String): ArrayList<RemoteFile> {
        var files = ArrayList<RemoteFile>()
        var fileid = path
        // The path may be a JSON object holding the file id and the drive id
        var driveId: String? = null
        // JSON paths are parsed three times here; plain ids carry no fileId key and are used as
        // given.
        if (JSONUtil.deserializeObject(path).has("fileId")) {
            fileid = JSONUtil.stringForKey("fileId", JSONUtil.deserializeObject(path))
            driveId = JSONUtil.stringForKey("driveId", JSONUtil.deserializeObject(path))
        }
        // A null id or root_root yields the two virtual entries without any network call.
        if (fileid == null || fileid == "root_root") {
            files = ArrayList()
            for (file: RemoteFile in getRootFolder()) {
                files.add(file)
            }
            return files
        } else {
            // Both "/" and root_my stand for the user's root folder, whose id is kept in the root
            // folder preference.
            if (fileid == "/") {
                fileid = getStringPreference(PREFERENCE_ROOTFOLDER)
            }
            if (fileid == "root_my") {
                fileid = getStringPreference(PREFERENCE_ROOTFOLDER)
            }
            // root_shared returns the shared-drive list and, unlike a normal listing, leaves
            // currentFolderContent untouched.
            if (fileid == "root_shared") {
                files = loadSharedDrives()
                return files
            }
            try {
                val request = driveService!!.files().list()
                if (request != null) {
                    if (driveId != null) {
                        // Scoping the list to one shared drive needs the drive id, corpora "drive"
                        // and the all-drives flags together.
                        request.driveId = driveId
                        request.setCorpora("drive")
                        request.setIncludeItemsFromAllDrives(true)
                        request.setSupportsTeamDrives(true)
                    }
                    // The field mask limits each file to the attributes GoogleDriveFile reads,
                    // plus nextPageToken for paging.
                    request.setFields("files(createdTime,modifiedTime,mimeType,name,size,id,driveId,teamDriveId,thumbnailLink,trashed),kind,nextPageToken")
                    // Up to 1000 entries per page, which keeps the number of paging round trips
                    // low for large folders.
                    request.pageSize = 1000
                    var id = fileid
                    // In the Drive API a shared drive's root folder has the drive's own id, so at
                    // the root level with a drive id the drive id becomes the parent searched.
                    if (id == getStringPreference(PREFERENCE_ROOTFOLDER)) {
                        if (id == getStringPreference(PREFERENCE_ROOTFOLDER)) {
                            if (driveId != null && driveId.length > 0) {
                                id = driveId
                            }
                        }
                        // With id abc the query becomes 'abc' in parents and trashed = false or
                        // sharedWithMe, so the root listing also shows items shared with the user.
                        request.q = "'%1\$s' in parents%2\$s or sharedWithMe".format(
                            escapeParameter(
                                id
                            ), " and trashed = false"
                        )
                    } else {
                        // Below the root only non-trashed direct children of the folder are
                        // listed.
                        request.q = "'%1\$s' in parents%2\$s".format(
                            escapeParameter(id), " and trashed = false"
                        )
                    }
                    do {
                        try {
                            val file_contents = request.execute() as FileList
                            for (file: File in file_contents.files) {
                                val googleDriveFile = GoogleDriveFile(
                                    file,
                                    "Drive." + getStringPreference("pref-username"),
                                    parentname
                                )
                                // Entries GoogleDriveFile reports as hidden are dropped from the
                                // result.
                                if (!googleDriveFile.isHidden()) {
                                    files.add(googleDriveFile)
                                }
                            }
                            request.pageToken = file_contents.nextPageToken
                        } catch (e: UserRecoverableAuthIOException) {
                            // Caught before IOException because it is its subclass; it carries the
                            // intent needed to let the user re-authorize.
                            throw RecoverableAuthException("1", "OAuth Exception", e.getIntent())
                        } catch (e: IOException) {
                            throw RemoteDirectoryLoadException("-1", e.message)
                        } catch (e: IllegalArgumentException) {
                            throw RemoteDirectoryLoadException("-1", e.message)
                        } catch (e: NullPointerException) {
                            throw RemoteDirectoryLoadException("-1", e.message)
                        }
                    } while (request.pageToken != null && request.pageToken!!.isNotEmpty())
                }
            } catch (e: NullPointerException) {
                throw RemoteDirectoryLoadException("-1", e.message)
            } catch (e: IOException) {
                throw RemoteDirectoryLoadException("-1", e.message)
            }
            // Cleared and refilled only after every page loaded, so a failed listing keeps the
            // previous folder content.
            RemoteFileHelper.currentFolderContent.clear()
            RemoteFileHelper.currentFolderContent.addAll(files)
            return files
        }
    }

    interface CreateFolderListener {
        fun onCreateFolderSuccess(folderID: String, driveID: String?)
        fun onCreateFolderFailure(statusCode: Int, statusText: String)
    }

    /**
     * Creates a folder on a new Thread, resolving remotepath the same way loadDirectory does: JSON
     * with fileId and driveId, "/" or root_my for the user's root, and the drive id standing in
     * for the root of a shared drive. The listener is called from that thread.
     */
    fun createFolder(remotepath: String?, name: String?, listener: CreateFolderListener?) {
        val thread: Thread = object : Thread() {
            @Suppress("unused")
            override fun run() {
                var remotepath = remotepath
                val body = File()
                body.name = name
                body.mimeType = "application/vnd.google-apps.folder"
                // The path may be a JSON object holding the file id and the drive id
                var driveId: String? = null
                if (JSONUtil.deserializeObject(remotepath).has("fileId")) {
                    val fileId = JSONUtil.stringForKey("fileId", JSONUtil.deserializeObject(remotepath))
                    driveId = JSONUtil.stringForKey("driveId", JSONUtil.deserializeObject(remotepath))
                    remotepath = fileId
                }
                if (remotepath == "/") {
                    remotepath = getStringPreference(PREFERENCE_ROOTFOLDER)
                }
                if (remotepath == "root_my") {
                    remotepath = getStringPreference(PREFERENCE_ROOTFOLDER)
                }
                // A shared drive's root folder has the same id as the drive, so the drive id
                // becomes the parent.
                if (remotepath == getStringPreference(PREFERENCE_ROOTFOLDER)) {
                    // We are in the userrs root folder so if there is a drive id we have to set this as parentfolderid
                    if (driveId != null && driveId.length > 0) {
                        remotepath = driveId
                    }
                }
                // An empty or null parent leaves parents unset, which lets Drive place the folder
                // in the user's root.
                if (remotepath != null && remotepath.length > 0) {
                    body.parents = listOf(remotepath)
                }

                // Set the drive parameter
                if (driveId != null) {
                    // The drive id and the all-drives flags are set only for shared drives, where
                    // Drive requires those flags.
                    body.driveId = driveId
                }
                try {
                    val uRequest: Drive.Files.Create = driveService!!.files().create(body)
                    if (uRequest != null) {
                        // Only the new folder's id is requested in the response.
                        uRequest.setFields("id")
                        if (driveId != null) {
                            uRequest.supportsAllDrives = true
                            uRequest.supportsTeamDrives = true
                        }
                        val file: File = uRequest.execute()
                        if (listener != null) {
                            listener.onCreateFolderSuccess(file.id, file.driveId)
                            return
                        }
                    }
                } catch (e: IOException) {
                    if (listener != null) listener.onCreateFolderFailure(
                        -1,
                        e.message ?: "Error creating folder"
                    )
                }
            }
        }
        thread.start()
    }

    /**
     * Same as the path-based createFolder but takes an already resolved parent id and drive id,
     * and also catches IllegalArgumentException.
     */
    fun createFolder(fileID: String?, driveID: String?, name: String?, listener: CreateFolderListener?) {
        val thread: Thread = object : Thread() {
            @Suppress("unused")
            override fun run() {
                val body = File()
                body.name = name
                body.mimeType = "application/vnd.google-apps.folder"

                // If fileID is known then set this as parent
                if (fileID != null && fileID.length > 0) {
                    body.parents = listOf(fileID)
                }

                // Set the drive parameter
                if (driveID != null) {
                    body.driveId = driveID
                }
                try {
                    val uRequest: Drive.Files.Create = driveService!!.files().create(body)
                    if (uRequest != null) {
                        // The response includes driveId so that a caller creating nested folders
                        // can pass it on to the next level.
                        uRequest.setFields("id,driveId")
                        if (driveID != null) {
                            uRequest.supportsAllDrives = true
                            uRequest.supportsTeamDrives = true
                        }
                        val file: File = uRequest.execute()
                        if (listener != null) {
                            listener.onCreateFolderSuccess(file.id, file.driveId)
                            return
                        }
                    }
                } catch (e: IOException) {
                    if (listener != null) listener.onCreateFolderFailure(
                        -1,
                        e.message ?: "Error creating folder"
                    )
                } catch (e: IllegalArgumentException) {
                    if (listener != null) listener.onCreateFolderFailure(
                        -1,
                        e.message ?: "Error creating folder"
                    )
                }
            }
        }
        thread.start()
    }

    /**
     * Performs an authorized GET through the service's request factory, which applies the Drive
     * credential, and returns the raw response stream. Returns null for a null or empty URL and,
     * after logging, for any of the caught errors.
     */
    private fun downloadGoogleDriveFileStream(downloadUrl: String?): InputStream? {
        try {
            if (downloadUrl != null && downloadUrl.isNotEmpty()) {
                val request: HttpRequest = driveService!!.requestFactory
                    .buildGetRequest(GenericUrl(downloadUrl))
                return request.execute().content
            }
        } catch (e: SecurityException) {
            Logger.getLogger(TAG)
                .error(
                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "Cannot download file: "
                    )
                )
        } catch (e: IllegalArgumentException) {
            Logger.getLogger(TAG)
                .error(
                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "Cannot download file: "
                    )
                )
        } catch (e: IOException) {
            Logger.getLogger(TAG)
                .error(
                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "Cannot download file: "
                    )
                )
        }
        return null
    }

    /**
     * Cancellation is checked once before launching; the actual ranged download is done by the
     * five-argument downloadGoogleDriveData overload on networkScope.
     */
    private fun downloadGoogleDriveData(
        file: RemoteFile,
        listener: DownloadDataListener?,
        canceled: CoroutinesAsyncTask<*, *, *>?,
        offset: Long = 0L,
        length: Long = 0L
    ) {
        if (canceled != null && canceled.isCancelled) {
            if (listener != null) listener.onDataDownloadFailure(file, -1, "Canceled")
            return
        }
        networkScope.launch {
            downloadGoogleDriveData(length, file, offset, listener, canceled)
        }
    }

    /**
     * Downloads file content into tempfile on a new Thread using Drive's media downloader,
     * optionally limited to a byte range. Progress and the final result go to the listener from
     * that thread; a canceled task gets a failure and the temp file is deleted.
     */
    @Suppress("unused")
    private fun downloadGoogleDriveFileToTempfile(
        file: RemoteFile,
        tempfile: java.io.File,
        listener: DownloadFileListener?,
        canceled: CoroutinesAsyncTask<*, *, *>?,
        offset: Long = 0L,
        length: Long = 0L
    ) {
        if (canceled != null && canceled.isCancelled) {
            if (listener != null) listener.onFileDownloadFailure(file, -1, "Canceled")
            return
        }
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    val fileStream = FileOutputStream(tempfile)
                    val request: Drive.Files.Get = driveService!!.files().get((file as GoogleDriveFile).fileId)
                    // The downloader fetches 1 MiB per request and reports progress after each
                    // chunk.
                    request.mediaHttpDownloader.chunkSize = 1024 * 1024
                    // The range end is inclusive, so offset 100 with length 50 asks for bytes 100
                    // to 149; a length of 0 downloads the whole file.
                    if (length > 0L) {
                        request.mediaHttpDownloader.setContentRange(offset, offset + length - 1)
                    }
                    request.mediaHttpDownloader
                        .setProgressListener(object : MediaHttpDownloaderProgressListener {
                            override fun progressChanged(downloader: MediaHttpDownloader?) {
                                if (downloader != null) {
                                    when (downloader.downloadState) {
                                        MediaHttpDownloader.DownloadState.NOT_STARTED -> {
                                        }
                                        // Completion is reported as full progress followed by
                                        // success, both with the stored file length.
                                        MediaHttpDownloader.DownloadState.MEDIA_COMPLETE -> {
                                            if (canceled == null || !canceled.isCancelled) {
                                                if (listener != null) listener.onFileDownloadProgress(
                                                    file,
                                                    file.length,
                                                    file.length
                                                )
                                                if (listener != null) listener.onFileDownloadSuccess(
                                                    file,
                                                    0,
                                                    "success"
                                                )
                                            } else {
                                                tempfile.delete()
                                                if (listener != null) listener.onFileDownloadFailure(
                                                    file,
                                                    -1,
                                                    "Canceled"
                                                )
                                            }
                                        }
                                        // A cancellation seen during transfer closes the output
                                        // stream and deletes the partial file.
                                        MediaHttpDownloader.DownloadState.MEDIA_IN_PROGRESS -> {
                                            if (canceled != null && canceled.isCancelled) {
                                                fileStream.close()
                                                tempfile.delete()
                                                return
                                            }
                                            if (listener != null) listener.onFileDownloadProgress(
                                                file,
                                                downloader.numBytesDownloaded,
                                                file.length
                                            )
                                        }
                                    }
                                }
                            }
                        })
                    // use closes the stream once the download returns or throws.
                    fileStream.use { request.executeMediaAndDownloadTo(it as OutputStream) }
                } catch (e: FileNotFoundException) {
                    if (listener != null) listener.onFileDownloadFailure(
                        file,
                        -1,
                        e.message ?: "File not found exception"
                    )
                } catch (e: IllegalArgumentException) {
                    if (listener != null) listener.onFileDownloadFailure(
                        file,
                        -1,
                        e.message ?: "Credendials error, please re-authenticate"
                    )
                } catch (e: IOException) {
                    if (listener != null) listener.onFileDownloadFailure(
                        file,
                        -1,
                        e.message ?: "I/O Exception"
                    )
                }
            }
        }
        thread.start()
    }

    /**
     * Whole-file download: offset and length keep their defaults of 0, so no range is requested.
     */
    override fun downloadRemoteFileToTempfile(
        remotefile: RemoteFile,
        tempfile: java.io.File,
        listener: DownloadFileListener?,
        canceled: CoroutinesAsyncTask<*, *, *>?
    ) {
        downloadGoogleDriveFileToTempfile(remotefile, tempfile, listener, canceled)
    }

    /**
     * Deletes on a new Thread; the remote file's fullpath is passed to Drive as the file id.
     */
    override fun deleteRemoteFile(
        remotefile: RemoteFile,
        listener: DeleteFileListener?
    ) {
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    driveService!!.files().delete(remotefile.fullpath).execute()
                    if (listener != null) listener.onFileDeleteSuccess(0, "success")
                } catch (e: IOException) {
                    if (listener != null) listener.onFileDeleteFailure(
                        -1,
                        e.message ?: "Error deleting file"
                    )
                } catch (e: IllegalArgumentException) {
                    if (listener != null) listener.onFileDeleteFailure(
                        -1,
                        e.message ?: "Error deleting file"
                    )
                }
            }
        }
        thread.start()
    }

    /**
     * The temporary file is made on the caller's thread before the preview work is launched on
     * networkScope.
     */
    override fun createFullScreenPreview(
        file: RemoteFile,
        listener: CreateFullScreenPreviewListener?,
        canceled: CoroutinesAsyncTask<*, *, *>?
    ) {
        val temp = TemporaryDataManager.getTemporaryFile(".tmp")
        networkScope.launch {
            createFullScreenPreview(canceled, temp, listener, file)
        }
    }

    /**
     * Blocking ranged read: it starts a download of len bytes at position into b at off and waits
     * on the latch, which ChunkReader is given to release. receivedLength starts at -1, so a read
     * that never sets it returns -1.
     */
    override fun readChunk(remotefile: RemoteFile, b: ByteArray, position: Long, off: Int, len: Int): Int {
        val receivedLength = Ref.IntRef()
        receivedLength.element = -1
        val latch = CountDownLatch(1)
        downloadGoogleDriveData(remotefile, ChunkReader(latch, receivedLength, b, off), null, position, len.toLong())
        try {
            // An interrupt ends the wait early, and the current value of receivedLength is
            // returned.
            latch.await()
        } catch (e: InterruptedException) {

        }
        return receivedLength.element
    }

    /**
     * Blocks until progressiveImageDownload hands a bitmap to ThumbnailDownloadListener, with
     * downloads capped at 15 MiB, then converts the bitmap to a stream; returns null when no
     * bitmap arrived.
     */
    override fun asThumbnailInputStream(file: RemoteFile, size: Size): InputStream? {
        val latch = CountDownLatch(1)
        val thumbnail = Ref.ObjectRef<Bitmap?>()
        progressiveImageDownload(file, 15 * 1024 * 1024L, null, ThumbnailDownloadListener(thumbnail, latch))
        try {
            latch.await()
        } catch (ee: InterruptedException) {
        }
        return thumbnail.element?.toInputStream()
    }


    /**
     * Builds a thumbnail progressively: videos go through retrieveVideoThumbnail, other files are
     * read in 1 MiB steps until BitmapUtil says it has enough. Failure codes are 2 for no video
     * thumbnail, 3 for no service configuration and 4 for an empty read. Because readChunk blocks,
     * this whole method blocks its caller.
     */
    override fun progressiveImageDownload(
        remoteFile: RemoteFile,
        maxDownLoadLimit: Long,
        canceled: CoroutinesAsyncTask<*, *, *>?,
        listener: ProgressiveImageDownloadListener
    ) {
        val targetSize = 500
        // Without a service configuration none of the work runs and the run block below reports
        // failure code 3.
        serviceConfiguration?.let { configuration ->
            if (remoteFile.isVideo()) {
                val thumbnail = retrieveVideoThumbnail(remoteFile, canceled)
                if (thumbnail != null) {
                    listener.onSuccess(thumbnail)
                } else {
                    listener.onFailure(
                        2,
                        "no progressive image found"
                    )
                }
                return
            } else {
                val readBytes = 1024 * 1024
                val readBuffer = ByteArray(readBytes)
                // The accumulation buffer holds at most 15 MiB; a 3.5 MiB file gets a 3.5 MiB
                // buffer that is filled by reads at offsets 0, 1, 2 and 3 MiB, the last one
                // returning 0.5 MiB.
                val targetBuffer = ByteArray(min(remoteFile.length, 15 * 1024 * 1024L).toInt())
                var continueDownload = true
                var offset = 0L
                while (continueDownload) {
                    // Each read asks for a full 1 MiB at the current offset, so near the end of a
                    // file fewer bytes come back.
                    val readLength = this.readChunk(remoteFile, readBuffer, offset, 0, readBytes)
                    if (readLength <= 0) {
                        listener.onFailure(4, "0 bytes read")
                        return
                    } else {
                        // Bytes are appended at offset, so targetBuffer always holds the file's
                        // prefix up to offset.
                        readBuffer.copyInto(targetBuffer, offset.toInt(), 0, readLength)
                        offset += readLength
                        // BitmapUtil receives a copy of everything read so far and returns whether
                        // more data is needed; results reach the listener through
                        // ProgressiveThumbnailForwarder.
                        continueDownload = BitmapUtil.continueGeneratingProgressiveThumbnailForRemoteFile(
                            remoteFile,
                            targetBuffer.copyOfRange(0, offset.toInt()),
                            targetSize,
                            false,
                            15 * 1024 * 1024L,
                            configuration,
                            ProgressiveThumbnailForwarder(listener)
                        )
                    }
                }
            }
        } ?: run {
            listener.onFailure(3, "no service configuration found")
        }
    }

    /**
     * Downloads the Drive thumbnail link into a temporary .jpg file and decodes it at size 500.
     * Returns null if the task is canceled, the link gives no stream, writing fails, or decoding
     * fails.
     */
    override fun readExifThumbnail(
        file: RemoteFile,
        canceled: CoroutinesAsyncTask<*, *, *>?
    ): Bitmap? {
        if (canceled != null && canceled.isCancelled) {
            return null
        }
        val temp = TemporaryDataManager.getTemporaryFile(".jpg")
        // The file is cast to GoogleDriveFile to reach thumbnailLink; a null stream ends the
        // method at once.
        val `is` = downloadGoogleDriveFileStream((file as GoogleDriveFile).thumbnailLink)
            ?: return null
        try {
            val fileStream = FileOutputStream(temp)
            val size = file.length
            val buf = ByteArray(1024)
            var bytesRead: Int
            while (`is`.read(buf).also { bytesRead = it } > 0) {
                // Cancellation is checked after every 1 KiB read, and the partial file is removed
                // before returning.
                if (canceled != null && canceled.isCancelled) {
                    fileStream.close()
                    temp?.delete()
                    return null
                }
                fileStream.write(buf, 0, bytesRead)
            }
            fileStream.close()
        } catch (e: FileNotFoundException) {
            temp?.delete()
            return null
        } catch (e: IllegalArgumentException) {
            temp?.delete()
            return null
        } catch (e: IOException) {
            temp?.delete()
            return null
        }
        var bitmap: Bitmap? = null
        // A cancellation after the copy finished still returns null before decoding.
        if (canceled != null && canceled.isCancelled) return null
        if (temp != null && temp.exists()) {
            try {
                // Any decode exception leaves bitmap null.
                bitmap = BitmapUtil.decodeFile(temp, 500, false)
            } catch (e1: Exception) {
            }
        }
        return bitmap
    }

    /**
     * Clears the cancel flag along with the base class's reset.
     */
    override fun reset() {
        super.reset()
        _cancel = false
    }

    /**
     * Interrupting the upload thread makes resumableUpload skip its result callback once execute
     * returns, because it checks the interrupt flag.
     */
    override fun cancel() {
        _cancel = true
        if (uploadThread != null) {
            try {
                uploadThread!!.interrupt()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Clears the cached token on the device and then sends it to Google's revoke endpoint on
     * networkScope, logging any failure. Does nothing when there is no account credential.
     */
    override fun disconnect() {
        if (driveCredentials != null) {
            networkScope.launch {
                try {
                    // The credential's token is read twice, once to clear it locally and once for
                    // the revoke URL.
                    GoogleAuthUtil.clearToken(PhotoSyncApp.appContext, driveCredentials!!.token)
                    val request: HttpRequest = m_transport.createRequestFactory().buildGetRequest(
                        GenericUrl(
                            "https://accounts.google.com/o/oauth2/revoke?token=%s".format(
                                driveCredentials!!.token
                            )
                        )
                    )
                    request.execute()
                } catch (e: IOException) {
                    Logger.getLogger(TAG)
                        .error(
                            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                e,
                                "Error disconnecting from Google: "
                            )
                        )
                } catch (e: IllegalArgumentException) {
                    Logger.getLogger(TAG)
                        .error(
                            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                e,
                                "Error disconnecting from Google: "
                            )
                        )
                } catch (e: GoogleAuthException) {
                    Logger.getLogger(TAG)
                        .error(
                            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                e,
                                "Error disconnecting from Google: "
                            )
                        )
                }
            }
        }
    }

    /**
     * onFolderExistsSuccess carries the found folder's id and the drive id that was passed in.
     */
    interface FolderExistsListener {
        fun onFolderExistsSuccess(folderID: String, driveID: String?)
        fun onFolderExistsFailure()
    }

    /**
     * Rejects a missing parent on the caller's thread; otherwise the check is done by
     * folderExistsCheck on networkScope without a drive id.
     */
    @Suppress("NAME_SHADOWING")
    fun folderExists(name: String, remotepath: String?, listener: FolderExistsListener?) {
        var remotepath = remotepath
        if (remotepath == null || remotepath.isEmpty()) {
            Logger.getLogger(TAG)
                .error(
                    PhotoSyncApp.logInfo + String.format(
                        "Tried to check the existance of folder '%1\$s' without a valid perent folder", name
                    )
                )
            if (listener != null) listener.onFolderExistsFailure()
            return
        }
        networkScope.launch {
            folderExistsCheck(remotepath, this@GoogleDriveRESTClient, listener, name)
        }
    }

    /**
     * Looks for a non-trashed folder named name directly inside remotepath, optionally within one
     * shared drive. It reports success with the first match, and failure when nothing matches, the
     * service is missing, or a request fails.
     */
    @Suppress("NAME_SHADOWING")
    fun folderExists(
        name: String,
        remotepath: String?,
        driveID: String?,
        listener: FolderExistsListener?
    ) {
        var remotepath = remotepath
        if (remotepath == null || remotepath.isEmpty()) {
            Logger.getLogger(TAG)
                .error(
                    PhotoSyncApp.logInfo + String.format(
                        "Tried to check the existance of folder '%1\$s' without a valid perent folder", name
                    )
                )
            if (listener != null) listener.onFolderExistsFailure()
            return
        }
        // files is never filled; matches are reported straight from each page.
        networkScope.launch {
            val files = ArrayList<File>()
            var request: Drive.Files.List? = null
            //Must do a query to see if the folder exists
            try {
                if (driveService != null) {
                    request = driveService!!.files().list()
                    if (driveID != null) {
                        request?.driveId = driveID
                        request?.setCorpora("drive")
                        request?.setIncludeItemsFromAllDrives(true)
                        request?.setSupportsTeamDrives(true)
                    }
                    // The query filters by parent, folder MIME type and trash state only; the name
                    // is compared on the client for each result.
                    val query =
                        "'%1\$s' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed = false".format(
                            escapeParameter(remotepath!!)
                        )
                    request?.q = query
                    Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + "Folder search query: " + query)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                if (request != null) {
                    do {
                    val file_contents: FileList = request.execute()
                    Logger.getLogger(TAG)
                        .debug(
                            PhotoSyncApp.logInfo + String.format(
                                "Folder search results: %1\$d folder(s) found",
                                file_contents.files.size
                            )
                        )
                    // An empty first page with no next token ends the search early; an empty page
                    // that still has a next token goes on to the following page.
                    if (file_contents.files.size == 0 && file_contents.nextPageToken.isNullOrEmpty()) {
                        if (listener != null) listener.onFolderExistsFailure()
                        return@launch
                    }
                    for (file in file_contents.files) {
                        val googleDriveFile = GoogleDriveFile(
                            file,
                            "Drive." + getStringPreference("pref-username"),
                            ""
                        )
                        // Comparison is exact and case-sensitive against GoogleDriveFile's
                        // filename.
                        if (googleDriveFile.isDirectory && googleDriveFile.filename == name) {
                            if (listener != null) listener.onFolderExistsSuccess(file.id, driveID)
                            return@launch
                        }
                    }
                    // Paging continues until Drive returns no next token; falling out of the loop
                    // leads to the failure call below.
                    request.pageToken = file_contents.nextPageToken
                    } while (!request.pageToken.isNullOrEmpty())
                }
            } catch (e: UserRecoverableAuthIOException) {
                // Recoverable auth errors are only logged here, so the caller sees a plain failure
                // with no intent.
                Logger.getLogger(TAG)
                    .error(
                        PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                            e,
                            "Folder search error: "
                        )
                    )
            } catch (e: IllegalArgumentException) {
                Logger.getLogger(TAG)
                    .error(
                        PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                            e,
                            "Folder search error: "
                        )
                    )
            } catch (e: IOException) {
                Logger.getLogger(TAG)
                    .error(
                        PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                            e,
                            "Folder search error: "
                        )
                    )
            }
            // Reached when no match was found, on any caught error, or when no request could be
            // built, so each run ends in exactly one callback.
            if (listener != null) listener.onFolderExistsFailure()
        }
    }

    interface FileExistsListener {
        fun onFileExistsSuccess(file: File)
        fun onFileExistsFailure()
    }

    interface FilenameCheckListener {
        fun onFilenameCheckSuccess(result: JSONObject?)
        fun onFilenameCheckFailure()
    }

    /**
     * Rejects a missing parent on the caller's thread; otherwise the check is done by
     * fileExistsCheck on networkScope.
     */
    @Suppress("unused", "NAME_SHADOWING")
    fun fileExists(name: String?, remotepath: String?, listener: FileExistsListener?) {
        var remotepath = remotepath
        if (remotepath == null || remotepath.isEmpty()) {
            Logger.getLogger(TAG)
                .error(
                    PhotoSyncApp.logInfo + String.format(
                        "Tried to check the existance of folder '%1\$s' without a valid perent folder", name
                    )
                )
            if (listener != null) listener.onFileExistsFailure()
            return
        }
        networkScope.launch {
            fileExistsCheck(remotepath, this@GoogleDriveRESTClient, listener, name)
        }
    }

    /**
     * Searches for a non-folder named name directly in remotepath, optionally within a shared
     * drive, and reports the first hit. Only the first page of results is read, which is enough to
     * find one match.
     */
    @Suppress("NAME_SHADOWING")
    fun fileExists(name: String?, remotepath: String?, driveID: String?, listener: FileExistsListener?) {
        var remotepath = remotepath
        networkScope.launch {
            val files = ArrayList<File>()
            var request: Drive.Files.List? = null

            //Must do a query to see if the file exists
            try {
                if (driveService != null) {
                    request = driveService!!.files().list()
                    // An empty drive id is treated like no drive id, so the search uses the
                    // default corpus.
                    if (driveID != null && driveID.isNotEmpty()) {
                        request?.driveId = driveID
                        request?.setCorpora("drive")
                        request?.setIncludeItemsFromAllDrives(true)
                        request?.setSupportsTeamDrives(true)
                    }
                    // Both the parent id and the name go through escapeParameter, so names
                    // containing quotes or backslashes stay inside the query string.
                    val query =
                        "'%1\$s' in parents and mimeType != 'application/vnd.google-apps.folder' and name = '%2\$s' and trashed = false".format(
                            escapeParameter(
                                remotepath
                            ), escapeParameter(name)
                        )
                    request?.q = query
                    // The returned File carries only id, name, kind, mimeType and size.
                    request?.fields = "nextPageToken, files(id, name, kind, mimeType,size)"
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                if (request != null) {
                    val file_contents: FileList = request.execute()
                    // When several files share the name, Drive's first result is reported.
                    if (file_contents.files != null && file_contents.files.size >= 1 && file_contents.files.get(0) != null) {
                        val file: File? = file_contents.files[0]
                        if (listener != null) listener.onFileExistsSuccess(file!!)
                        return@launch
                    }
                }
            } catch (e: UserRecoverableAuthIOException) {
                Logger.getLogger(TAG)
                    .error(
                        PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                            e,
                            "File exists check error: "
                        )
                    )
            } catch (e: IllegalArgumentException) {
                Logger.getLogger(TAG)
                    .error(
                        PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                            e,
                            "File exists check error: "
                        )
                    )
            } catch (e: IOException) {
                Logger.getLogger(TAG)
                    .error(
                        PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                            e,
                            "File exists check error: "
                        )
                    )
            }
            // Reached on no match, on any logged error, or when no request was built.
            if (listener != null) listener.onFileExistsFailure()
        }
    }

    /**
     * Creates a chain of folders under fileID: an empty list reports success at once with the
     * given ids; otherwise the first name is checked, and CreateFoldersListener gets the list,
     * this client and both ids to continue from there.
     */
    fun createFolders(
        fileID: String,
        driveID: String?,
        folders: ArrayList<String?>,
        listener: CreateFolderListener?
    ) {
        // Check to see if the first folder exists at the given location
        if (folders.size == 0) {
            if (listener != null) listener.onCreateFolderSuccess(fileID, driveID)
            return
        }
        val folder: String? = folders.get(0)
        // The first entry must be non-null; a null name throws on the assertion.
        folderExists(
            folder!!,
            fileID,
            driveID,
            CreateFoldersListener(folders, this, listener, fileID, driveID)
        )
    }

    /**
     * remotepath here is JSON using lowercase keys fileid and driveid, which is the form
     * uploadFileToFolder builds; missing keys become empty strings, and an empty drive id means no
     * shared drive in fileExists.
     */
    override fun fileInfo(filename: String, remotepath: String, listener: FileInfoListener) {
        var fileid: String? = null
        var driveid: String? = null
        val file = JSONObject(remotepath)
        fileid = file.optString("fileid", "")
        driveid = file.optString("driveid", "")
        this.fileInfo(filename, fileid!!, driveid!!, listener)
    }

    /**
     * Launches on networkScope a call to fileExists, which launches again; the result reaches the
     * listener through FileInfoExistsListener.
     */
    fun fileInfo(
        filename: String,
        fileid: String,
        driveid: String,
        listener: FileInfoListener
    ) {
        networkScope.launch {
            fileExists(filename, fileid, driveid, FileInfoExistsListener(listener))
        }
    }

    /**
     * Uploads a media file on a new Thread using Drive's resumable upload, creating a new file in
     * fileID or replacing the content of updateID. Progress goes to progressListener as a fraction
     * and the result to listener, both from the upload thread. createdDate must be non-null
     * because it becomes the file's modified time.
     */
    @Suppress("NAME_SHADOWING")
    fun resumableUpload(
        originalAsset: MediaFile,
        fn: String?,
        fileID: String?,
        driveID: String?,
        createdDate: Date?,
        updateID: String?,
        listener: UploadFileListener?,
        progressListener: ProgressRequestEntity.UploadListener?,
        sendListener: SendListener?
    ) {
        val uploadThread: Thread = object : Thread() {
            @Suppress("unused")
            override fun run() {
                try {
                    val mediaContent: InputStreamContent? = InputStreamContent(
                        MediaFile.mimeType(fn),
                        originalAsset.asInputStream
                    )
                    val body = File()
                    body.name = fn
                    body.mimeType = MediaFile.mimeType(fn)
                    // Parents and drive id are set only for new files; an update keeps the
                    // existing file's location.
                    if (updateID == null) {
                        body.parents = listOf(fileID)
                        // Set the drive parameter
                        if (driveID != null) {
                            body.driveId = driveID
                        }
                    }
                    // The created date is turned into an RFC 3339 string by toRFC3339 and parsed
                    // back into Drive's DateTime.
                    body.modifiedTime = DateTime.parseRfc3339(toRFC3339(createdDate!!))
                    val uRequest: DriveRequest<File>
                    if (updateID != null) {
                        val request = driveService!!.files().update(updateID, body, mediaContent)
                        if (driveID != null) {
                            request.setSupportsAllDrives(true)
                            request.setSupportsTeamDrives(true)
                        }
                        uRequest = request
                    } else {
                        val request = driveService!!.files().create(body, mediaContent)
                        if (driveID != null) {
                            request.setSupportsAllDrives(true)
                            request.setSupportsTeamDrives(true)
                        }
                        uRequest = request
                    }
                    // Disabling direct upload forces the resumable protocol, which sends the
                    // content in chunks of the size set below.
                    uRequest.mediaHttpUploader.isDirectUploadEnabled = false
                    val fileSize = originalAsset.calculateLength()
                    // The chunk size comes from getDataChunkSize, which returns 256 KiB whatever
                    // the file size.
                    val chunkSize = getDataChunkSize(fileSize)
                    uRequest.mediaHttpUploader.chunkSize = chunkSize
                    uRequest.mediaHttpUploader
                        .setProgressListener(object : MediaHttpUploaderProgressListener {
                            override fun progressChanged(uploader: MediaHttpUploader?) {
                                if (uploader != null) {
                                    when (uploader.uploadState) {
                                        UploadState.INITIATION_STARTED -> {}
                                        UploadState.INITIATION_COMPLETE -> {
                                            val progress = 0.0
                                            if (progressListener != null) progressListener.onChange(
                                                progress
                                            )
                                        }
                                        UploadState.MEDIA_IN_PROGRESS -> {
                                            // With 1 MiB of a 4 MiB file sent the reported
                                            // progress is 0.25; it is based on the length computed
                                            // before the upload started.
                                            val progress =
                                                uploader.numBytesUploaded.toDouble() / fileSize.toDouble()
                                            if (progressListener != null) progressListener.onChange(
                                                progress
                                            )
                                        }
                                        UploadState.MEDIA_COMPLETE -> {
                                            val progress = 1.0
                                            if (progressListener != null) progressListener.onChange(
                                                progress
                                            )
                                        }
                                        else -> {
                                            // Any other state is reported as complete progress.
                                            val progress = 1.0
                                            if (progressListener != null) progressListener.onChange(
                                                progress
                                            )
                                        }
                                    }
                                }
                            }
                        })
                    //Perform the upload
                    val file: File? = uRequest.execute()
                    // interrupted() tests and clears the flag of this upload thread; after cancel
                    // no success or failure callback is sent for a finished request.
                    if (!interrupted()) {
                        if (file != null) {
                            if (listener != null) listener.onFileUploadSuccess(fn!!, 200, "success")
                        } else {
                            // Upload failed
                            if (listener != null) listener.onFileUploadFailure(
                                originalAsset,
                                -1,
                                "Upload failed"
                            )
                        }
                    }
                } catch (uriaie: UserRecoverableAuthIOException) {
                    if (listener != null) listener.onFileUploadFailure(
                        originalAsset,
                        -1,
                        uriaie.message ?: "Upload failed"
                    )
                } catch (e: Exception) {
                    if (listener != null) listener.onFileUploadFailure(
                        originalAsset,
                        -1,
                        e.message ?: "Upload failed"
                    )
                }
            }
        }
        // Stored before start so that cancel can reach the thread as soon as it runs.
        this.uploadThread = uploadThread
        uploadThread.start()
    }

    /**
     * Uploads into remotepath after creating the missing subfolders named in folders. The path is
     * resolved like loadDirectory does. Then either an existing file with the same name is looked
     * up for overwriting, or a non-clashing filename is chosen based on name and size. Status text
     * goes to sendListener along the way.
     */
    fun uploadFileToFolder(
        originalAsset: MediaFile,
        fn: String,
        remotepath: String?,
        folders: ArrayList<String?>,
        createdDate: Date?,
        listener: UploadFileListener?,
        progressListener: ProgressRequestEntity.UploadListener?,
        sendListener: SendListener?
    ) {
        // The folder-creation message appears only when at least one subfolder is requested.
        if (folders.size > 0 && sendListener != null) sendListener.onShowAdditionalInformation(
            PhotoSyncApp.appContext.getResources().getString(R.string.create_folders)
        )
        // If the folder doesn't exist then create it one by one
        var remotepath = remotepath
        var driveId: String? = null
        // The path may be a JSON object holding the file id and the drive id
        if (JSONUtil.deserializeObject(remotepath).has("fileId")) {
            val fileId = JSONUtil.stringForKey("fileId", JSONUtil.deserializeObject(remotepath))
            driveId = JSONUtil.stringForKey("driveId", JSONUtil.deserializeObject(remotepath))
            remotepath = fileId
        }
        if (remotepath == "/") {
            remotepath = getStringPreference(PREFERENCE_ROOTFOLDER)
        }
        if (remotepath == "root_my") {
            remotepath = getStringPreference(PREFERENCE_ROOTFOLDER)
        }
        // A shared drive's root folder has the drive's own id, so at the root with a drive id the
        // drive id becomes the parent.
        if (remotepath == getStringPreference(PREFERENCE_ROOTFOLDER)) {
            // We are in the userrs root folder so if there is a drive id we have to set this as parentfolderid
            if (driveId != null && driveId.length > 0) {
                remotepath = driveId
            }
        }
        val currentFileID = remotepath
        val currentDriveID = driveId
        // The resolved parent must be non-null here, so an unset root folder preference throws on
        // the assertion.
        createFolders(currentFileID!!, currentDriveID, folders, object : CreateFolderListener {
            override fun onCreateFolderSuccess(parentFolderID: String, driveID: String?) {
                val configuration = serviceConfiguration
                if (configuration != null) {
                    // When existing files get overwritten, look for a file with the same name at this location
                    if (PhotoSyncPrefs.getFileOverwrite(configuration)) {
                        // Overwrite mode: FileExistsResumeListener gets the lookup result and
                        // continues the upload with the asset, name, target folder and listeners.
                        fileExists(
                            fn,
                            parentFolderID,
                            driveID,
                            FileExistsResumeListener(this@GoogleDriveRESTClient, originalAsset,
                                fn,
                                parentFolderID,
                                driveID,
                                createdDate,
                                listener,
                                progressListener,
                                sendListener
                            )
                        )
                    } else {
                        // Check for duplicate filenames
                        if (sendListener != null) sendListener.onShowAdditionalInformation(
                            PhotoSyncApp.appContext.getResources().getString(R.string.check_for_duplicates)
                        )
                        // The lowercase keys fileid and driveid match what the single-path
                        // fileInfo reads back.
                        val file = JSONObject()
                        file.put("filename", fn)
                        file.put("fileid", parentFolderID)
                        file.put("driveid", driveID)
                        // Passes the file's length and a starting value of 1;
                        // IdenticalCheckResponseListener receives the result and continues the
                        // upload.
                        getSafeFilenameIfFileWithDifferentSizeAndNameExists(
                            configuration,
                            file.toString(),
                            fn,
                            originalAsset.calculateLength(),
                            1,
                            IdenticalCheckResponseListener(sendListener, listener, this@GoogleDriveRESTClient, originalAsset,
                                parentFolderID, driveID, createdDate, progressListener
                            )
                        )
                    }
                }
            }

            // A folder-creation failure is reported as an upload failure of the original asset
            // with the same status.
            override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
                if (listener != null) listener.onFileUploadFailure(
                    originalAsset,
                    statusCode,
                    statusText
                )
            }
        })
    }

    /**
     * Drive's resumable uploader needs chunk sizes in multiples of 256 KiB, and this returns
     * exactly one such unit.
     */
    private fun getDataChunkSize(fileSize: Long): Int {
        return 256 * 1024
    }


    /**
     * REQUEST_AUTHORIZATION, REQUEST_ACCOUNT_PICKER and REQUEST_CODE_RESOLUTION are request codes;
     * the FILE_TYPE values select entry types for the typed loadDirectory.
     */
    companion object {
        const val REQUEST_AUTHORIZATION = 981
        const val REQUEST_ACCOUNT_PICKER = 982
        const val PREFERENCE_ACCESSTOKEN = "pref-accesstoken"
        const val PREFERENCE_REFRESHTOKEN = "pref-refreshtoken"
        const val PREFERENCE_ROOTFOLDER = "pref-rootfolder"
        const val AUTH_URL = "https://accounts.google.com/o/oauth2/auth"
        const val TOKEN_URL = "https://www.googleapis.com/oauth2/v4/token"
        const val FILE_TYPE_ALL = 0
        const val FILE_TYPE_DIRECTORY = 1
        const val FILE_TYPE_FILE = 2
        val TAG = "GoogleDriveRESTClient"
        private var _client: GoogleDriveRESTClient? = null
        /**
         * Creates the shared client on first use, with or without settings. Later calls with
         * settings that compare unequal to the current ones reinitialize the existing client,
         * which keeps its already built driveService. A null argument returns the current client
         * unchanged.
         */
        fun getInstance(settings: ServiceConfiguration?): GoogleDriveRESTClient {
            if (_client == null) {
                _client = if (settings != null) {
                    GoogleDriveRESTClient(settings)
                } else {
                    GoogleDriveRESTClient()
                }
            } else if (settings != null) {
                if (_client != null) {
                    if (_client!!.serviceConfiguration != settings) _client!!.initWithSettings(settings)
                }
            }
            return _client ?: GoogleDriveRESTClient()
        }

        /**
         * Returns the shared client, creating one without settings if none exists; such a client
         * has no Drive service until getInstance is called with settings.
         */
        val instance: GoogleDriveRESTClient
            get() {
                if (_client != null) {
                    return _client!!
                } else {
                    _client = GoogleDriveRESTClient()
                    return _client!!
                }
            }

        const val REQUEST_CODE_RESOLUTION = 1
    }
}
