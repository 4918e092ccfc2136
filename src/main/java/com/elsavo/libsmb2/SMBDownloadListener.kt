package com.elsavo.libsmb2

import java.io.IOException

/**
 * Shared by download and downloadRange. Bytes kept past onDownload must be copied, and a nonzero
 * onProgress result cancels.
 */
interface SMBDownloadListener {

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
    fun onDownloadSuccess()

    /**
     * Called when command failed
     *
     * @param message the reason of the failure
     */
    fun onDownloadFailure(code:Int, message: String?)
}
