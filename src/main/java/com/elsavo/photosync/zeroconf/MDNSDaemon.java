/*
 * Hosts a native mDNS daemon as an Android service for Bonjour notifications. On creation it logs,
 * takes a Wi-Fi multicast lock, then starts the daemon on a DaemonThread. On destruction it stops
 * the daemon first and then releases the lock. Clients bind to reach the service instance, and
 * restart stops the daemon and launches a fresh thread.
 */
package com.elsavo.photosync.zeroconf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.elsavo.photosync.PhotoSyncApp;

import org.apache.log4j.Logger;

public class MDNSDaemon extends Service {
    private static final String TAG = "MDNSDaemon";

    private final IBinder mBinder = new MDNSBinder();

    private DaemonThread daemonThread;

    /**
     * Implemented in the jdns_sd library, which the static initializer below loads.
     */
    private native void mdnsdStart();
    private native void mdnsdStop();

    private WifiManager.MulticastLock lock;

    public class MDNSBinder extends Binder {
        public MDNSDaemon getService() {
        	return MDNSDaemon.this;
        }
    }

    private void acquireMulticastLock() {
    	// The null check makes repeat calls a no-op, so the reference-counted lock is acquired
    	// once per release.
    	if (lock == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            lock = wm.createMulticastLock("multicastLock");
            lock.setReferenceCounted(true);
            lock.acquire();
    	}
    }

    private void releaseMulticastLock() {
    	if (lock != null)
    		lock.release();
    	lock = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static void start(MDNSDaemon daemon) {
        Log.d(TAG, "start mdns daemon");
        daemon.mdnsdStart();
    }

    static {
        System.loadLibrary("jdns_sd");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger logger = Logger.getLogger(TAG);
        logger.info(PhotoSyncApp.getApp().getLogInfo() + "Started mDNS service for Bonjour notifications");
        acquireMulticastLock();

        // DaemonThread calls start with this service, so the daemon runs off the calling thread.
        daemonThread = new DaemonThread(this);
        daemonThread.start();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "stop mdns daemon");
        super.onDestroy();
        // The daemon stops before the multicast lock it depends on is released.
        daemonThread.getDaemon().mdnsdStop();
        releaseMulticastLock();
    }

    public void restart() {
        // Like onCreate, this starts the daemon again on a separate thread.
        daemonThread.getDaemon().mdnsdStop();
        daemonThread = new DaemonThread(this);
        daemonThread.start();
    }
}
