/*
 * Bound service that owns at most one web server thread, starting it when the service is created
 * and stopping it when destroyed. startWebServer first stops any earlier thread, then registers a
 * callback that announces PhotoSync once the thread reports it has started, and the web server
 * only when web sharing is enabled. stopWebServer withdraws both announcements, stops the thread
 * gracefully and clears the field; with no thread it only clears the field.
 */
package com.elsavo.photosync

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.webserver.WebserverCallback
import com.elsavo.photosync.zeroconf.WebServerThread

import org.apache.log4j.Logger

class PhotoSyncServer : Service() {
    companion object {
        private const val TAG = "PhotoSyncServer"
    }

    private val mBinder: IBinder = PhotoSyncServerBinder()
    var webserverThread: WebServerThread? = null
        private set


    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * Lets a bound client reach this service instance directly.
     */
    inner class PhotoSyncServerBinder : Binder() {
        val service: PhotoSyncServer
            get() = this@PhotoSyncServer
    }

    override fun onCreate() {
        startWebServer()
    }

    override fun onDestroy() {
        stopWebServer()
    }

    fun startWebServer() {
        stopWebServer()
        Logger.getLogger(TAG).info(PhotoSyncApp.getLogInfo() + "Started PhotoSync web server")

        // Start web sharing
        // PhotoSync is announced once the web server has started, the web server itself only when web sharing is enabled
        webserverThread = WebServerThread()
        webserverThread!!.setWebserverCallback(object : WebserverCallback {
            override fun OnWebserverStarted(thread: WebServerThread?) {
                // Reads the field, not the callback argument, so after stopWebServer clears it
                // nothing is announced.
                if (webserverThread != null) webserverThread!!.announcePhotoSync()
                if (PhotoSyncPrefs.isWebSharingEnabled) {
                    if (webserverThread != null) webserverThread!!.announceWebServer()
                }
            }
        })
        if (webserverThread != null) webserverThread!!.start()
    }

    fun stopWebServer() {
        if (webserverThread != null) webserverThread!!.unannounceWebServer()
        if (webserverThread != null) webserverThread!!.unannouncePhotoSync()
        if (webserverThread != null) webserverThread!!.stopGracefully()
        webserverThread = null
    }
}
