/*
 * Runs a web server on its own thread and advertises it over network service discovery. run picks
 * a port, starting at the saved one and counting up until a server binds. It saves that port and
 * registers a PhotoSync service, plus an HTTP service after a restart(true), then polls a stop
 * flag once a second. Other threads stop or restart it only by setting flags. The loop then
 * unregisters both services and stops the server, and for a restart runs the whole sequence again
 * on the same thread.
 */
package com.elsavo.photosync.zeroconf

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.webserver.PhotoSyncWebServer
import com.elsavo.photosync.webserver.WebserverCallback
import java.io.IOException
import org.apache.log4j.Logger

class WebServerThread : Thread() {

    /**
     * Read by the wait loop in run on this thread and written from other threads, hence volatile.
     * Set by stopGracefully and restart, and cleared only when a restart begins.
     */
    @Volatile private var stop = false
    private var restart = false
    /**
     * Set by restart(true). run announces the HTTP service once and then clears it, so only the
     * run after that restart announces it.
     */
    private var announceAfterRestart = false
    /**
     * Null until run binds a port and again after teardown. The announce methods read the bound
     * port from it and return false while it is null.
     */
    private var server: PhotoSyncWebServer? = null
    /**
     * Kept so unannouncePhotoSync can pass the same listener the service was registered with; null
     * means there is nothing to unregister.
     */
    private var photoSyncServiceListener: NsdManager.RegistrationListener? = null
    private var webserverListener: NsdManager.RegistrationListener? = null

    private val type: String = "_photosync._tcp"
    private val webserverType: String = "_http._tcp"

    private var webserverCallback: WebserverCallback? = null

    private var port = 8080

    companion object {
        val TAG = "WebServerThread"
    }

    fun setWebserverCallback(callback: WebserverCallback?) {
        webserverCallback = callback
    }

    /**
     * Only sets flags. The running loop sees stop within about a second, tears down and, seeing
     * restart, calls run again.
     */
    fun restart(announceAtStart: Boolean) {
        restart = true
        announceAfterRestart = announceAtStart
        stopGracefully()
    }

    fun stopGracefully() {
        stop = true
    }

    /**
     * Returns true whenever a server exists, even if the NSD manager is null or registration
     * throws, because both exceptions are swallowed.
     */
    fun announcePhotoSync(): Boolean {
        synchronized(this) {
            if (server == null) {
                return false
            }
            var serviceInfo = NsdServiceInfo()
            serviceInfo.serviceName = PhotoSyncPrefs.getDeviceName()
            serviceInfo.serviceType = type
            serviceInfo.port = server!!.serverPort
            serviceInfo.setAttribute("os", PhotoSyncApp.getOS())
            serviceInfo.setAttribute("devicetype", PhotoSyncApp.deviceType)
            serviceInfo.setAttribute("system", "Android")
            serviceInfo.setAttribute("platform", PhotoSyncApp.platform + ", " + PhotoSyncApp.system)

            // The listener is created once and reused by later announces until unannouncePhotoSync
            // clears it.
            if (photoSyncServiceListener == null) {
                photoSyncServiceListener = object : NsdManager.RegistrationListener {
                    override fun onServiceRegistered(nsdServiceInfo: NsdServiceInfo) {
                        // Records the name NSD reports, which can differ from the requested device
                        // name, keyed by the service type.
                        PhotoSyncApp.registeredNames[type] = nsdServiceInfo.serviceName
                    }

                    override fun onRegistrationFailed(nsdServiceInfo: NsdServiceInfo, i: Int) {
                        return
                    }

                    override fun onServiceUnregistered(nsdServiceInfo: NsdServiceInfo) {
                        return
                    }

                    override fun onUnregistrationFailed(nsdServiceInfo: NsdServiceInfo, i: Int) {
                        return
                    }
                }
            }

            try {
                PhotoSyncApp.getNsdManager()?.registerService(
                    serviceInfo,
                    NsdManager.PROTOCOL_DNS_SD,
                    photoSyncServiceListener
                )
            }
            catch (e: IllegalArgumentException) {
            }
            catch (e: NullPointerException) {
            }
        }
        return true
    }

    /**
     * Clearing the listener in finally, even after a failed unregister, makes the next announce
     * build a fresh listener.
     */
    fun unannouncePhotoSync() {
        if (PhotoSyncApp.getNsdManager() == null || photoSyncServiceListener == null) {
            return
        }
        try {
            PhotoSyncApp.getNsdManager()?.unregisterService(photoSyncServiceListener)
        } catch (e: IllegalArgumentException) {
        } finally {
            photoSyncServiceListener = null
        }
    }

    /**
     * Same steps as announcePhotoSync but for the _http._tcp type with its own listener, so both
     * services point at the same port and can be withdrawn separately.
     */
    fun announceWebServer(): Boolean {
        synchronized(this) {
            if (server == null) {
                return false
            }
            var serviceInfo = NsdServiceInfo()
            serviceInfo.serviceName = PhotoSyncPrefs.getDeviceName()
            serviceInfo.serviceType = webserverType
            serviceInfo.port = server!!.serverPort
            serviceInfo.setAttribute("os", PhotoSyncApp.getOS())
            serviceInfo.setAttribute("devicetype", PhotoSyncApp.deviceType)
            serviceInfo.setAttribute("system", "Android")
            serviceInfo.setAttribute("platform", PhotoSyncApp.platform + ", " + PhotoSyncApp.system)

            if (webserverListener == null) {
                webserverListener = object : NsdManager.RegistrationListener {
                    override fun onServiceRegistered(nsdServiceInfo: NsdServiceInfo) {
                        PhotoSyncApp.registeredNames[webserverType] = nsdServiceInfo.serviceName
                    }

                    override fun onRegistrationFailed(nsdServiceInfo: NsdServiceInfo, i: Int) {
                        return
                    }

                    override fun onServiceUnregistered(nsdServiceInfo: NsdServiceInfo) {
                        return
                    }

                    override fun onUnregistrationFailed(nsdServiceInfo: NsdServiceInfo, i: Int) {
                        return
                    }
                }
            }

            try {
                PhotoSyncApp.getNsdManager()?.registerService(
                    serviceInfo,
                    NsdManager.PROTOCOL_DNS_SD,
                    webserverListener
                )
            }
            catch (e: IllegalArgumentException) {
            }
            catch (e: NullPointerException) {
            }
        }
        return true
    }

    fun unannounceWebServer() {
        if (PhotoSyncApp.getNsdManager() == null || webserverListener == null) {
            return
        }
        try {
            PhotoSyncApp.getNsdManager()?.unregisterService(webserverListener)
        } catch (e: IllegalArgumentException) {
        } finally {
            webserverListener = null
        }
    }

    override fun run() {
        var isError = false

        try {
            port = PhotoSyncPrefs.getWebServerPort()

            // start a web server
            var portFound = false
            // Port search: a failed bind logs and tries the next port, e.g. 8080 busy then 8081.
            // There is no upper limit, so it loops until some port binds.
            while (!portFound) {
                try {
                    server = PhotoSyncWebServer(port)
                    portFound = true
                } catch (e: IOException) {
                    Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Could not start web server on port " + port + ": "))
                    port += 1
                }
            }
            // Saving the bound port makes the next run, including a restart, try that port first.
            PhotoSyncPrefs.setWebServerPort(port)

            // announce PhotoSync service
            isError = !announcePhotoSync()
            // The callback gets this thread once the server is up and the PhotoSync announce has
            // been attempted.
            webserverCallback?.OnWebserverStarted(this)
            if (announceAfterRestart) {
                announceAfterRestart = false
                // announce the web server
                announceWebServer()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
            // Any exception, or a PhotoSync announce that returned false, sets isError so the wait
            // loop is skipped and teardown runs at once.
            isError = true
        }
        finally {
            // wait for stop command (or exception)
            while (!stop && !isError) {
                // Stop is checked once per second, so stopping takes up to about a second. An
                // interrupt only logs, and the loop keeps waiting.
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

            // stop web server
            unannounceWebServer()
            unannouncePhotoSync()
            // Services are withdrawn before the server stops. Clearing server makes the announce
            // methods return false until the next bind.
            server?.stop()
            server = null

            if (restart) {
                stop = false
                restart = false
                // A restart resets the flags and calls run recursively on this thread, so it
                // re-reads the saved port and binds again. Each restart nests one more call.
                run()
            }
        }
    }
}
