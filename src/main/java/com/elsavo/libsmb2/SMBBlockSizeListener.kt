package com.elsavo.libsmb2

/**
 * Receives the result of blockSizes: four sizes on success, or a code and message on failure.
 */
interface SMBBlockSizeListener {
    /**
     * Called when the block sizes were retrieved successfully
     */
    fun onBlockSizeSuccess(maxRead:Long, optimizedRead:Long, maxWrite:Long, optimizedWrite:Long)

    /**
     * Called when command failed
     *
     * @param message the reason of the failure
     */
    fun onBlockSizeFailure(code: Int, message: String)
}
