package com.elsavo.libsmb2

/**
 * Callback hook for use with SMBClient read link calls
 */
interface SMBReadLinkListener {

    /**
     * Receives the link target on success.
     */
    fun onReadLinkSuccess(result: String)

    /**
     * Gets the failure code and message.
     */
    fun onReadLinkFailure(code: Int, message: String)
}
