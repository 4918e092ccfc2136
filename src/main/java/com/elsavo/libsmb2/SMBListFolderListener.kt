/*
 * Callback contract for folder listing: one call per entry, then success or failure.
 */
package com.elsavo.libsmb2

interface SMBListFolderListener {
    fun onEntry(name: String, type: Long, size: Long, created: Long, modified: Long)
    fun onListFolderSuccess()
    fun onListFolderFailure(code: Int, message: String)
}
