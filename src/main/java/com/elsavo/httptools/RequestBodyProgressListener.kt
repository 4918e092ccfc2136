/*
 * Callback receiving the running count of request bytes written.
 */
package com.elsavo.httptools

interface RequestBodyProgressListener {
    fun onRequestProgress(bytesWritten: Long)
}
