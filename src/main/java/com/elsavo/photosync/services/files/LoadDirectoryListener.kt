/*
 * Callbacks for a directory load: remote files on success, otherwise a status code and optional
 * text.
 */
package com.elsavo.photosync.services.files

import com.elsavo.photosync.media.RemoteFile

interface LoadDirectoryListener {
    fun onLoadDirectorySuccess(files: ArrayList<RemoteFile>)
    fun onLoadDirectoryFailure(statusCode: Int, statusText: String?)
}
