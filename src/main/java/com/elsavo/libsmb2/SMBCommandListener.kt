package com.elsavo.libsmb2

/**
 * Shared by mkdir, rmdir, unlink, rename, renameForce, truncate and changeCreationDate.
 */
interface SMBCommandListener {
    /**
     * Called when the command succeeded
     */
    fun onCommandSuccess()

    /**
     * Called when command failed
     *
     * @param message the reason of the failure
     */
    fun onCommandFailure(code: Int, message: String)
}
