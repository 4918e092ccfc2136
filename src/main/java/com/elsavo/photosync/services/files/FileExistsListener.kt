/*
 * Callback interface that reports either an existence check's result, with an identical flag, or a
 * failure with a status code and text.
 */
package com.elsavo.photosync.services.files

interface FileExistsListener {
    fun onFileExistsSuccess(exists: Boolean, identical: Boolean)
    fun onFileExistsFailure(statusCode: Int, statusText: String)
}
