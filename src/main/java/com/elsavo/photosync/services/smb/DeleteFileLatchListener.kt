/*
 * Lets a caller block on an SMB delete. Failure and success each release the latch once, and only
 * success sets the shared result flag.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBCommandListener

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

class DeleteFileLatchListener(
    private val countdownlatch: CountDownLatch,
    private val res: Ref.BooleanRef
) : SMBCommandListener {
    override fun onCommandFailure(code: Int, message: String) {
        countdownlatch.countDown()
    }

    override fun onCommandSuccess() {
        res.element = true
        countdownlatch.countDown()
    }
}
