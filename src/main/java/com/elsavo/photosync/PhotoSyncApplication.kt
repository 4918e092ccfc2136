/*
 * Application entry point that hands lifecycle work to a PhotoSyncApp built from this instance,
 * calling its onBeforeCreate before the platform onCreate and its onCreate after.
 */
package com.elsavo.photosync

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import org.apache.log4j.Logger

open class PhotoSyncApplication : Application() {
    val TAG = "PhotoSyncApplication"

    private var application: PhotoSyncApp = PhotoSyncApp.init(this)

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        application.onBeforeCreate()
        super.onCreate()
        // Throws if PhotoSyncApp.appContext is still null at this point.
        Logger.getLogger(TAG).info("Package is: "+ PhotoSyncApp.appContext!!.packageName)

        application.onCreate()
    }

    override fun onTerminate() {
        super.onTerminate()
        application.onTerminate()
    }
}
