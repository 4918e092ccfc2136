/*
 * Searches a directory listing for a non-directory entry whose name exactly matches folder, case
 * included, and reports it to the file-exists listener as a JSON object. The object carries the
 * fields FileExistsCallback reads (name, type "file", parent id), plus size, etag and the entry's
 * full path as its id. Both lookup routes therefore hand listeners the same shape. If no entry
 * matches, onNotFoundFile is called.
 */
package com.elsavo.photosync.services.box

import org.json.JSONException
import org.json.JSONObject

internal class FileExistsInPathListener(private val folder: String, private val listener: BoxRESTClient.FileExistsListener?, private val boxClient: BoxRESTClient,
                                        private val localpath: String?)
    : BoxRESTClient.LoadDirectoryListener {

    override fun onLoadDirectorySuccess(files: ArrayList<BoxFile>) {
        for (file in files) {
            if (file.filename == folder && !file.isDirectory) {
                if (listener != null) {
                    val obj = JSONObject()
                    try {
                        obj.put("name", file.filename)
                        obj.put("type", "file")
                        obj.put("size", file.length)
                        val parent = JSONObject()
                        parent.put("id", boxClient.getFolderId(localpath))
                        obj.put("etag", file.etag)
                        obj.put("id", file.fullpath)
                        obj.put("parent", parent)
                        listener.onFoundFile(obj)
                        return
                    } catch (e: JSONException) {
                        return
                    }
                }
            }
        }

        listener?.onNotFoundFile()
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        // Listing failures pass their status and text straight through.
        listener?.onFileExistsFailure(statusCode, statusText)
    }
}
