/*
 * Bridges the asynchronous create-folder callbacks to a blocking caller. Each outcome counts the
 * latch down once, and only success sets the shared flag to true.
 */
package com.elsavo.photosync.services.smb

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

class CreateFolderLatchListener(
    private val countdownlatch: CountDownLatch,
    private val res: Ref.BooleanRef
) : SMBRESTClient.CreateFolderListener {
    override fun onCreateFolderFailure(statusCode: Int, statusText: String?) {
        countdownlatch.countDown()
    }

    override fun onCreateFolderSuccess(statusCode: Int, statusText: String?) {
        res.element = true
        countdownlatch.countDown()
    }
}
