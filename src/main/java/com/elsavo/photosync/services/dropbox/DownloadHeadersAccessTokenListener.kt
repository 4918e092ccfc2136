/*
 * Prepares the headers for a content download once a token is available, writing them into the
 * caller's map. The latch is released in every case, so a thread waiting on it wakes whether or
 * not a token was obtained. On error the map is left untouched, so a missing Authorization entry
 * after the wait signals failure.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.util.HashMap
import java.util.concurrent.CountDownLatch

import org.json.JSONException
import org.json.JSONObject

class DownloadHeadersAccessTokenListener(
    private val remoteFile: RemoteFile, private val restClient: DropboxRESTClient,
    private val result: HashMap<String, String>, private val countdownlatch: CountDownLatch
) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex == null) {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("path", remoteFile.fullpath)
            } catch (e: JSONException) { }

            val jsonPath = restClient.UnicodeToASCII(jsonObject.toString())
            result["Authorization"] = "Bearer $accessToken"
            result["Dropbox-API-Arg"] = jsonPath
        }
        countdownlatch.countDown()
    }
}
