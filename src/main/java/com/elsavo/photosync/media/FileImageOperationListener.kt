/*
 * Reports an image operation's resulting file on success, or its Error.
 */
package com.elsavo.photosync.media

import java.io.File

interface FileImageOperationListener {
    fun onImageOperationSuccess(f: File)
    fun onImageOperationFailure(error: Error)
}
