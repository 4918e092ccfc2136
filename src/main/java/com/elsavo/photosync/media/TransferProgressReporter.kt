package com.elsavo.photosync.media

import com.elsavo.photosync.listeners.MediaProgressListener
import com.elsavo.util.FileStreamTransferProgress

class TransferProgressReporter
/**
 * Constructor to init progress
 *
 * @param length total length of the transfer
 */(private val listener: MediaProgressListener?, private val length: Double) :
    FileStreamTransferProgress {

    /**
     * Notify progress callback with the fraction transferred so far
     *
     * @param numberTransferred number of bytes transferred in this chunk
     * @param offsetTransferred total number of bytes transferred so far
     */
    override fun onChunkTransferred(numberTransferred: Long, offsetTransferred: Long) {
        // This is the cumulative fraction. For example, 512 of 2048 bytes gives 0.25. A zero
        // length gives Infinity or NaN, because this is floating-point division.
        listener?.setTotalprogress((offsetTransferred / length).toFloat())
    }
}
