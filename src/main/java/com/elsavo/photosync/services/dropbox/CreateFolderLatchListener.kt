/*
 * Turns create-folder callbacks into a blocking result: once the latch opens, a non-null
 * found.element holds the folder entry and null means failure; status codes are dropped.
 */
package com.elsavo.photosync.services.dropbox

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class CreateFolderLatchListener(
    private val found: Ref.ObjectRef<JSONObject?>,
    private val countdownlatch: CountDownLatch
) : DropboxRESTClient.CreateFolderListener {

    override fun onCreateFolderSuccess(response: JSONObject) {
        found.element = response
        countdownlatch.countDown()
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        found.element = null
        countdownlatch.countDown()
    }
}
