/*
 * Polls the system USB manager once per second from a coroutine started at construction and
 * publishes each changed device map to registered listeners as a "deviceList" property change. The
 * thread's own run() is not overridden, so the polling does not depend on Thread.start().
 * Listeners are kept both in PropertyChangeSupport and in a parallel list so they can all be
 * removed at shutdown. stopGracefully unregisters every listener and then cancels the polling job.
 */
package com.elsavo.photosync.usb

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.data.PhotoSyncService

import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class USBListenerThread(private val service: PhotoSyncService) : Thread() {
    private var stop = false
    private var pcs = PropertyChangeSupport(this)
    private val observers = ArrayList<PropertyChangeListener>()
    var deviceList = HashMap<String, UsbDevice>()

    /**
     * Launched while the object is being constructed, with a 1000 ms pause between polls.
     */
    private var checkForUSBJob = startRepeatingJob(1000L)

    private var usbManager: UsbManager? = PhotoSyncApp.INSTANCE.getSystemService(Context.USB_SERVICE) as UsbManager

    // Polls the attached USB devices and notifies observers whenever the list changes.
    private fun startRepeatingJob(timeInterval: Long): Job {
        return CoroutineScope(Dispatchers.Default).launch {
            while (true) {
                // Keeps the previous map reference so it can be reported as the old value after
                // deviceList is replaced.
                val oldUSBDeviceList = deviceList

                usbManager?.let {
                    deviceList = it.deviceList

                    // Map equality compares entries, so a new map with the same devices fires no
                    // event.
                    if (oldUSBDeviceList != deviceList) {
                        // Listeners run synchronously on a Dispatchers.Default worker thread, not
                        // the main thread.
                        pcs.firePropertyChange("deviceList",
                            oldUSBDeviceList, deviceList)
                    }
                }

                delay(timeInterval)
            }
        }
    }

    /**
     * Adding the same listener twice registers it twice, so it needs two removals.
     */
    fun addObserver(l: PropertyChangeListener) {
        observers.add(l)
        pcs.addPropertyChangeListener("deviceList", l)
    }

    fun removeObserver(o: PropertyChangeListener) {
        if (observers.contains(o)) {
            pcs.removePropertyChangeListener("deviceList", o)
            observers.remove(o)
        }
    }

    fun removeAllObservers() {
        for (listener in observers) {
            pcs.removePropertyChangeListener("deviceList", listener)
        }
        observers.clear()
    }

    private fun stopThread() {
        try {
            removeAllObservers()
        } catch (ignored: Exception) {}
    }

    /**
     * Listeners are removed before the job is cancelled.
     */
    fun stopGracefully() {
        stopThread()
        checkForUSBJob.cancel()
        stop = true
    }
}
