/*
 * Lets a long-running task be polled for whether it was canceled.
 */
package com.elsavo.photosync.adapters

interface CancelableProcess {
    fun isCanceled(): Boolean
}
