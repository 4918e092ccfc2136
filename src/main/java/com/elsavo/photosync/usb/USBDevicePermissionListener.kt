/*
 * Callbacks reporting a USB permission outcome; only denial arrives without the device.
 */
package com.elsavo.photosync.usb

import android.hardware.usb.UsbDevice

interface USBDevicePermissionListener {
    fun onPermissionGranted(device: UsbDevice)
    fun onPermissionDenied()
    fun onPairingRequired(device: UsbDevice)
}
