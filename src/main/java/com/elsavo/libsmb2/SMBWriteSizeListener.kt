package com.elsavo.libsmb2

/**
 * Callback hook for use with SMBClient write size calls
 */
interface SMBWriteSizeListener {

    /**
     * Receives the size value on success.
     */
    fun onWriteSizeSuccess(result: Long)

    /**
     * Gets the failure code and message.
     */
    fun onWriteSizeFailure(code: Int, message: String)
}
