/*
 * Reports progress as an amount done out of a total, both as Long.
 */
package com.elsavo.photosync.services

interface ProgressListener {
    fun onProgress(progress: Long, total: Long)
}
