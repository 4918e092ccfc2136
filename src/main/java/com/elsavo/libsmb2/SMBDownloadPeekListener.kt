package com.elsavo.libsmb2

import java.io.IOException

/**
 * Used by downloadPeek. Its callbacks match SMBDownloadListener, except that success carries a
 * peek value.
 */
interface SMBDownloadPeekListener {

    /**
     * Called for each successful read from the SMB server.
     *
     * @param buffer the buffer is only valid during the context this method is called
     *
     * @throws IOException an IO Exception occurred while processing the read buffer
     */
    @Throws(IOException::class)
    fun onDownload(buffer:ByteArray?)

    /**
     * Called repeatedly during download
     *
     * @param bytesRead the number of bytes read so far
     * @return something other than 0 to cancel the download operation
     */
    fun onProgress(bytesRead:Long): Int

    /**
     * Called when the download finished successfully
     */
    fun onDownloadSuccess(peek:Long)

    /**
     * Called when command failed
     *
     * @param message the reason of the failure
     */
    fun onDownloadFailure(code:Int, message: String?)
}
