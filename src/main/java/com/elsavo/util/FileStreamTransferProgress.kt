/*
 * Callback interface taking a current-chunk value and a running transferred total.
 */
package com.elsavo.util

interface FileStreamTransferProgress {
    fun onChunkTransferred(currentChunk: Long, totalTransferred: Long)
}
