/*
 * Decides from a directory listing whether an entry with the given name exists, and reports it
 * through onFileExists. For a directory, finding the name is enough and both flags are true. For a
 * file, the second flag tells whether any same-named entry has the expected size.
 */
package com.elsavo.photosync.services.pcloud

class PCloudFileExistsDirectoryListener(var listener: PCloudRESTClient.FileExistsListener?, var isDirectory: Boolean, var filename: String?, var size: Long) : PCloudRESTClient.LoadDirectoryListener {
    override fun onLoadDirectorySuccess(files: List<PCloudFile>) {
        val filteredRemoteFiles = files.filter { it.filename == filename }
        if (isDirectory) {
            if (filteredRemoteFiles.isNotEmpty()) {
                listener?.onFileExists(true, true, filteredRemoteFiles.first())
            } else {
                listener?.onFileExists(false,false,null)
            }
        } else {
            if (filteredRemoteFiles.isNotEmpty()) {
                var size_ok = false
                var file : PCloudFile? = null
                // keeps the first file with a matching size, otherwise the last one
                filteredRemoteFiles.forEach {
                    if (!size_ok) {
                        file = it
                    }
                    if (it.length == size) {
                        size_ok = true
                    }
                }
                // Example with size 20: matches of sizes 10, 20, 20 report the second entry with
                // true, while matches of sizes 10, 30 report the 30 entry with false.
                listener?.onFileExists(true, size_ok, file)
            } else {
                listener?.onFileExists(false,false,null)
            }
        }
    }
    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        listener?.onFileExistsFailure(statusCode,statusText)
    }
}
