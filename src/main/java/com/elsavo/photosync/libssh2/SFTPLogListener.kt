/*
 * Callback whose onLog receives log strings, which may be null, from a connection.
 */
package com.elsavo.photosync.libssh2

interface SFTPLogListener {
    public fun onLog(logString: String?)
}
