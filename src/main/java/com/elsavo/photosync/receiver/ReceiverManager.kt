package com.elsavo.photosync.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.elsavo.photosync.PhotoSyncApp

/**
 * Registers broadcast receivers on the application context and remembers which ones are
 * registered, so callers can ask before registering or unregistering.
 */
object ReceiverManager {

    private val receivers = ArrayList<BroadcastReceiver>()
    private var context: Context? = null

    @JvmStatic
    fun init(context: Context): ReceiverManager {
        this.context = context.applicationContext
        return this
    }

    private fun context(): Context {
        return context ?: PhotoSyncApp.appContext
    }

    @JvmStatic
    fun registerReceiver(receiver: BroadcastReceiver, intentFilter: IntentFilter): Intent? {
        synchronized(receivers) {
            receivers.add(receiver)
        }
        return ContextCompat.registerReceiver(context(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    @JvmStatic
    fun isReceiverRegistered(receiver: BroadcastReceiver): Boolean {
        synchronized(receivers) {
            return receivers.contains(receiver)
        }
    }

    @JvmStatic
    fun unregisterReceiver(receiver: BroadcastReceiver) {
        val registered = synchronized(receivers) {
            receivers.remove(receiver)
        }
        if (registered) {
            context().unregisterReceiver(receiver)
        }
    }
}
