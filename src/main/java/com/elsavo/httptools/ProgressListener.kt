/*
 * Callback contract reporting bytes read, total length and completion.
 */
package com.elsavo.httptools

interface ProgressListener {
    fun update(bytesRead: Long, contentLength: Long, done: Boolean)
}
