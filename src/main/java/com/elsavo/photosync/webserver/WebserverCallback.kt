/*
 * Callback run when a web server thread has started; the thread passed in may be null.
 */
package com.elsavo.photosync.webserver

import com.elsavo.photosync.zeroconf.WebServerThread

interface WebserverCallback {
    fun OnWebserverStarted(thread: WebServerThread?)
}
