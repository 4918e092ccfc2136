package com.elsavo.libsmb2

/**
 * Callback hook for use with SMBClient stream upload calls
 */
interface SMBStreamUploadListener {

    /**
     * Receives the bytesWritten count.
     */
    fun onProgress(bytesWritten: Long)

    /**
     * Called when the upload completes.
     */
    fun onUploadSuccess()

    /**
     * Receives the failure code and message.
     */
    fun onUploadFailure(code: Int, message: String?)

    /**
     * Called when needing to read data that's to be uploaded.
     * Return a byte array that is the amount of data expected or empty if there is no additional data
     *
     * @param offset the offset
     * @param expectedSize the expected size to be returned
     * @return byte array of data of size expectedSize or less (when no more data available)
     */
    fun onReadInputStream(offset: Long, expectedSize: Int): ByteArray?
}
