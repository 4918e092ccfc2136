/*
 * Builds the OneDrive client's callbacks: AppAuth token actions, Microsoft Graph request actions
 * and listener adapters. A request action such as mySiteAction or permissionsAction is wrapped by
 * freshTokenAction, which stores the renewed token and then calls the action's execute. Each
 * action builds a GET on the client's base URL with the bearer token and the app's user agent,
 * enqueues it with OkHttp and answers the caller's listener from OkHttp's callback thread; in this
 * file only logoutListener moves results to the main thread. The thumbnail adapters turn file or
 * latch results into listener calls.
 */
package com.elsavo.photosync.services.onedrive

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.ProgressiveThumbnailRemoteListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs the action once AppAuth has a fresh token. A changed access token is stored encrypted
 * before the state is saved; a null token is passed on as "".
 */
internal fun freshTokenAction(client: OneDriveRESTClient, listener: AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener) =
    AuthState.AuthStateAction { accessToken: String?, _: String?, ex: AuthorizationException? ->
        if (ex == null) {
            // Precondition: client.textEncryptor must be set by then, or the !! throws.
            if (accessToken != null) {
                client.setPreference(OneDriveRESTClient.PROPERTY_ACCESS_TOKEN, client.textEncryptor!!.encrypt(accessToken))
            }
            // State is saved only when the refresh succeeded.
            client.saveAuthState()
        }
        // The listener hears of every outcome; with an exception the token it gets may be "".
        listener.execute(accessToken ?: "", ex)
    }

/**
 * Asks Graph for the user's drive and reports its web URL, the user's own site.
 */
internal fun mySiteAction(listener: OneDriveRESTClient.MySiteListener?, client: OneDriveRESTClient) =
    object : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
        override fun execute(accessToken: String?, ex: Exception?) {
            if (ex != null) {
                // The cause of the refresh failure is not passed on: every action reports -1 with
                // a fixed text.
                listener?.onMySiteFailure(-1, "Cannot refresh access token")
                return
            }
            // GET {base}/me/drive.
            val request = Request.Builder()
                .header("Authorization", "Bearer $accessToken")
                .header("User-Agent", PhotoSyncApp.appUserAgentString)
                .url(client.baseUrl.addPathSegment("me").addPathSegment("drive").build().toUrl())
                .get()
                .build()
            // The listener is called on OkHttp's callback thread, not on the main thread.
            client.newClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    listener?.onMySiteFailure(-1, PhotoSyncApp.getExceptionMessage(e, ""))
                }

                override fun onResponse(call: Call, response: Response) {
                    // An HTTP error reports its status code and reason, and the response is closed
                    // before returning.
                    if (!response.isSuccessful) {
                        listener?.onMySiteFailure(response.code, response.message)
                        response.close()
                        return
                    }
                    try {
                        // The whole body is read into memory before the response is closed; a
                        // success response is expected to carry a body.
                        val json = JSONObject(response.body!!.string())
                        response.close()
                        // A reply without webUrl stores "" and reports it as a success.
                        val mySite = json.optString("webUrl", "")
                        client.setPreference(OneDriveRESTClient.PROPERTY_MYSITE, mySite)
                        client.saveSettings()
                        listener?.onMySiteSuccess(mySite)
                    } catch (e: JSONException) {
                        // response.code here is the success code, for example 200, since only
                        // parse errors reach this branch.
                        listener?.onMySiteFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
                    }
                }
            })
        }
    }

/**
 * Lists the SharePoint sites the user can reach; each becomes a folder entry.
 */
internal fun loadSitesAction(listener: OneDriveRESTClient.LoadDirectoryListener?, client: OneDriveRESTClient) =
    object : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
        override fun execute(accessToken: String?, ex: Exception?) {
            if (ex != null) {
                listener?.onLoadDirectoryFailure(-1, "Cannot refresh access token")
                return
            }
            val files = ArrayList<OneDriveFile>()
            // GET {base}/sites?search=* lists every site the search returns.
            val builder = client.baseUrl.addPathSegment("sites").addQueryParameter("search", "*")
            val request = Request.Builder()
                .header("Authorization", "Bearer $accessToken")
                .header("User-Agent", PhotoSyncApp.appUserAgentString)
                .url(builder.build().toUrl())
                .get()
                .build()
            // LoadSitesCallback fills files and answers the listener.
            client.newClient().newCall(request).enqueue(LoadSitesCallback(listener, files))
        }
    }

/**
 * Reads the item's effective permissions. The folder counts as writable when one of its
 * permissions grants "write" or "owner".
 */
internal fun permissionsAction(listener: OneDriveRESTClient.PermissionListener?, client: OneDriveRESTClient, localpath: String?) =
    object : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
        override fun execute(accessToken: String?, ex: Exception?) {
            if (ex != null) {
                listener?.onPermissionFailure(-1, "Cannot refresh access token")
                return
            }
            // getItem turns the folder into the Graph item path, and "permissions" is added to it.
            val builder = client.baseUrl.addPathSegments(client.getItem(localpath)).addPathSegment("permissions")
            val request = Request.Builder()
                .header("Authorization", "Bearer $accessToken")
                .header("User-Agent", PhotoSyncApp.appUserAgentString)
                .url(builder.build().toUrl())
                .get()
                .build()
            client.newClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    listener?.onPermissionFailure(-1, PhotoSyncApp.getExceptionMessage(e, ""))
                }

                override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful) {
                        listener?.onPermissionFailure(response.code, response.message)
                        response.close()
                        return
                    }
                    try {
                        val json = JSONObject(response.body!!.string())
                        response.close()
                        var canWrite = false
                        // A reply without "value" counts as no write permission and is still
                        // reported as a success.
                        val permissions = json.optJSONArray("value")
                        if (permissions != null) {
                            for (i in 0 until permissions.length()) {
                                // Entries that are not objects or that have no roles are skipped.
                                val roles = permissions.optJSONObject(i)?.optJSONArray("roles") ?: continue
                                for (j in 0 until roles.length()) {
                                    val role = roles.optString(j)
                                    // Example: one permission with roles ["read"] and one with
                                    // ["write"] give true; roles of "read" alone leave false.
                                    if (role == "write" || role == "owner") {
                                        canWrite = true
                                    }
                                }
                            }
                        }
                        listener?.onPermissionSuccess(canWrite)
                    } catch (e: JSONException) {
                        listener?.onPermissionFailure(response.code, PhotoSyncApp.getExceptionMessage(e, ""))
                    }
                }
            })
        }
    }

/**
 * Reply of the sign-out endpoint.
 */
internal fun logoutCallback(listener: OneDriveRESTClient.LogoutListener?) = object : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The failure is logged before the listener hears of it.
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot sign out: "))
        listener?.onLogoutFailure(-1, PhotoSyncApp.getExceptionMessage(e, ""))
    }

    override fun onResponse(call: Call, response: Response) {
        // Only a 2xx reply counts as signed out.
        if (response.isSuccessful) {
            listener?.onLogoutSuccess()
        } else {
            listener?.onLogoutFailure(response.code, response.message)
        }
        // Closed after the listener returns, on both branches.
        response.close()
    }
}

/**
 * Hands the sign-out result to the caller's listener on the main thread, since callers update
 * their screen from it.
 */
internal fun logoutListener(listener: OneDriveRESTClient.LogoutListener?) = object : OneDriveRESTClient.LogoutListener {
    override fun onLogoutSuccess() {
        // The post runs later on the main looper, so the listener is called after this method has
        // returned.
        Handler(Looper.getMainLooper()).post { listener?.onLogoutSuccess() }
    }

    override fun onLogoutFailure(statusCode: Int, statusText: String) {
        Handler(Looper.getMainLooper()).post { listener?.onLogoutFailure(statusCode, statusText) }
    }
}

/**
 * Passes the progressive thumbnail on; every failure is reported with status code 4.
 */
internal fun progressiveThumbnailListener(listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener) =
    object : ProgressiveThumbnailRemoteListener {
        override fun onSuccess(bmp: Bitmap?) {
            // A null bitmap is reported as a failure.
            if (bmp != null) {
                listener.onSuccess(bmp)
            } else {
                listener.onFailure(4, "no progressive image found")
            }
        }

        override fun onFailure(errMessage: String) {
            listener.onFailure(4, errMessage)
        }
    }

/**
 * Decodes the downloaded thumbnail file, deletes it and reports the bitmap.
 */
internal fun thumbnailProgressListener(temporaryFile: File, listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener) =
    object : AbstractPhotoSyncTransferClient.ThumbnailFileListener {
        override fun onThumbnailSuccess(thumb: File) {
            // Decodes temporaryFile, the file the caller chose, not the thumb argument. The file
            // is deleted before the listener runs, because the bitmap is already in memory.
            val bmp = BitmapUtil.fromFile(temporaryFile)
            temporaryFile.delete()
            if (bmp != null) {
                listener.onSuccess(bmp)
            } else {
                // Reported when BitmapUtil gives no bitmap for the file.
                listener.onFailure(-1, "Cannot decode file to bitmap")
            }
        }

        override fun onThumbnailFailure(statusCode: Int, statusText: String) {
            // The temporary file is removed on failure too.
            temporaryFile.delete()
            listener.onFailure(statusCode, statusText)
        }
    }

/**
 * Only releases the thread that waits for the thumbnail file.
 */
internal fun readExifListener(latch: CountDownLatch) = object : AbstractPhotoSyncTransferClient.ThumbnailFileListener {
    // Both outcomes count down, so a reply never leaves the waiting thread blocked; which of the
    // two came is not recorded.
    override fun onThumbnailSuccess(thumb: File) {
        latch.countDown()
    }

    override fun onThumbnailFailure(statusCode: Int, statusText: String) {
        latch.countDown()
    }
}
