/*
 * Keeps a count of started activities and a foreground flag, flipping the flag and notifying
 * listeners when the first activity starts or the last one stops. init registers the singleton
 * with the Application, so the lifecycle callbacks below drive both values; the query methods and
 * properties only read the flag.
 */
package com.elsavo.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks whether any activity of the app is started (foreground) or none is (background) and
 * tells the registered listeners when this changes.
 */
object Foreground : Application.ActivityLifecycleCallbacks {

    interface Listener {
        fun onBecameForeground()
        fun onBecameBackground()
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback while the
     * loop keeps iterating over the list as it was when the loop began.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * Counts starts minus stops; the guard in onActivityStopped keeps it from going below zero.
     */
    private var startedActivities = 0
    private var foreground = false

    @JvmStatic
    fun init(application: Application): Foreground {
        // Removing first turns a repeated init into a single registration, so each lifecycle event
        // is delivered once however often init is called.
        application.unregisterActivityLifecycleCallbacks(this)
        application.registerActivityLifecycleCallbacks(this)
        return this
    }

    @JvmStatic
    fun get(): Foreground {
        return this
    }

    @JvmStatic
    fun isForeground(): Boolean {
        return foreground
    }

    @JvmStatic
    fun isBackground(): Boolean {
        return !foreground
    }

    /** The same as isForeground() and isBackground(), for callers that read them as properties. */
    val isForeground: Boolean
        /**
         * The getter is renamed because it would otherwise have the same JVM signature as the
         * isForeground() function above.
         */
        @JvmName("isForegroundProperty") get() = foreground
    val isBackground: Boolean
        @JvmName("isBackgroundProperty") get() = !foreground

    /** Names the app state for log lines. */
    @JvmStatic
    fun foregroundIdentifier(): String {
        return if (foreground) "Foreground" else "Background"
    }

    @JvmStatic
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (!foreground) {
            foreground = true
            for (listener in listeners) {
                listener.onBecameForeground()
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities > 0) {
            startedActivities--
        }
        // An activity stopped for a configuration change such as rotation does not count as
        // leaving. The count can drop to 0 while the flag stays true; the recreated activity's
        // start then raises the count to 1 without a new foreground call.
        if (startedActivities == 0 && foreground && !activity.isChangingConfigurations) {
            foreground = false
            for (listener in listeners) {
                listener.onBecameBackground()
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
