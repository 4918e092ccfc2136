/*
 * Counts down a latch when a set-creation-date command ends. Success and failure act alike, and
 * the status is dropped.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBCommandListener

import java.util.concurrent.CountDownLatch

internal class SetCreationDateCommandListener(private val countdownLatch: CountDownLatch) : SMBCommandListener {
    override fun onCommandSuccess() {
        countdownLatch.countDown()
    }

    override fun onCommandFailure(statusCode: Int, statusMessage: String) {
        countdownLatch.countDown()
    }
}
