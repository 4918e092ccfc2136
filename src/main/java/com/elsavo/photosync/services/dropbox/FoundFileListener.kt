/*
 * Hands the result of an asynchronous file-exists check to a waiting thread. Either outcome writes
 * into the shared ref, the entry on success or null on failure, and then counts down the latch. A
 * caller awaiting the latch can then read found.element.
 */
package com.elsavo.photosync.services.dropbox

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Listener to handle file found
 *
 */
class FoundFileListener(found: Ref.ObjectRef<JSONObject?>, countdownlatch: CountDownLatch) : DropboxRESTClient.FileExistsListener {
    private val found: Ref.ObjectRef<JSONObject?>
    private val countdownlatch: CountDownLatch
    override fun onFileExistsFailure(statusCode: Int, statusText: String) {
        // A failed lookup is written as null, so the waiter cannot tell it apart from a missing
        // file.
        found.element = null
        countdownlatch.countDown()
    }

    override fun onFileExistsSuccess(entry: JSONObject) {
        found.element = entry
        countdownlatch.countDown()
    }

    init {
        this.found = found
        this.countdownlatch = countdownlatch
    }
}
