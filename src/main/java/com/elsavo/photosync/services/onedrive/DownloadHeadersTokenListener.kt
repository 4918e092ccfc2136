/*
 * Fills result with the Authorization and User-Agent headers for the given token, then releases
 * countDownLatch so that a thread waiting on it can read them; ex is not checked, so the headers
 * are written either way.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.HashMap
import java.util.concurrent.CountDownLatch

class DownloadHeadersTokenListener(
    private val result: HashMap<String, String>,
    private val countDownLatch: CountDownLatch
    ) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
        override fun execute(accessToken: String?, ex: Exception?) {
            result.put("Authorization", "Bearer $accessToken")
            result.put("User-Agent", PhotoSyncApp.getAppUserAgentString())
            countDownLatch!!.countDown()
        }

    }
