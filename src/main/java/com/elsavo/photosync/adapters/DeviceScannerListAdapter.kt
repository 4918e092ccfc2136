/*
 * Shows the devices found for one PhotoSyncService as a RecyclerView list, reading them from one
 * of three app-wide listeners picked by the service's title: Canvio, USB camera, or Bonjour as the
 * default. The init block starts that listener and registers this adapter as its Observer. Item
 * count and item lookup query the same listener on every call, so the adapter holds no copy of the
 * list. Observer updates, "deviceList" property changes and manual device additions each post
 * notifyDataSetChanged and the screen's setViewVisibility to the main thread.
 */
package com.elsavo.photosync.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.systemPickerIconResource
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.HUDDeviceScanner
import com.elsavo.photosync.data.ManualDevice
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.zeroconf.ServiceRecord
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.Observable
import java.util.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

class DeviceScannerListAdapter(
    private val context: HUDDeviceScanner,
    private val service: PhotoSyncService
) : RecyclerView.Adapter<DeviceScannerListAdapter.ViewHolder>(), Observer, PropertyChangeListener {

    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    /**
     * Only this scope is used here; its coroutines run on the main thread, where RecyclerView
     * change notifications and view updates are made.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    companion object {
        private const val TAG = "DeviceScannerListAdapter"
    }

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Views are looked up once per holder and kept nullable, so binding skips any view missing
     * from the row layout.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var row: LinearLayoutCompat? = view.findViewById(R.id.device_scanner_row)
        var title: AppCompatTextView? = view.findViewById(R.id.title)
        var deviceIcon: AppCompatImageView? = view.findViewById(R.id.device_icon)
    }

    /**
     * isCanvio and isUSBCamera are getters with no backing field, so they can be read here even
     * though they are declared below. They work from the constructor's service, and Canvio is
     * tested first, so a title matching neither goes to Bonjour.
     */
    init {
        if (isCanvio) {
            PhotoSyncApp.startCanvioListener(service, this)
            PhotoSyncApp.canvioListener?.addObserver(this)
        } else if (isUSBCamera) {
            PhotoSyncApp.startUSBListener(service)
            PhotoSyncApp.usbListener?.addObserver(this)
        } else {
            PhotoSyncApp.startBonjourListener(service)
            PhotoSyncApp.bonjourListener?.addObserver(this)
        }
    }

    private val isUSBCamera: Boolean
        get() {
            // The comparison ignores case, so a title of "USB_Camera" also selects the USB
            // listener.
            if (service.title.lowercase() == "usb_camera")
                return true
            return false
        }

    private val isCanvio: Boolean
        get() {
            // This comparison is case-sensitive: a title of "canvio" is not matched and the
            // service falls to the Bonjour branch.
            if (service.title == "Canvio")
                return true
            return false
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.hud_device_scanner_row, parent, false)
        return ViewHolder(view)
    }

    /**
     * The id is the position itself, so a device's id changes whenever the items before it are
     * added or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * Uses the same branch order as init, and reports zero items while the chosen listener is
     * null.
     */
    override fun getItemCount(): Int {
        if (isCanvio) {
            if (PhotoSyncApp.canvioListener != null)
                return PhotoSyncApp.canvioListener!!.services().count()
        } else if (isUSBCamera) {
            if (PhotoSyncApp.usbListener != null)
                return PhotoSyncApp.usbListener!!.deviceList.size
        } else {
            if (PhotoSyncApp.bonjourListener != null)
                return PhotoSyncApp.bonjourListener!!.services().count()
        }
        return 0
    }

    /**
     * Returns null when the listener is null or the position is out of range. For USB, the device
     * map is indexed through its key order: with two devices, position 2 makes elementAt throw
     * IndexOutOfBoundsException and null is returned. A found device is wrapped in a ServiceRecord
     * under the name "usb_camera" with its product name.
     */
    fun getItemAtPosition(position: Int): ServiceRecord? {
        if (isCanvio) {
            if (PhotoSyncApp.canvioListener != null) {
                try {
                    return PhotoSyncApp.canvioListener!!.services().get(position)
                } catch (e: IndexOutOfBoundsException) {
                    return null
                }
            }
        } else if (isUSBCamera) {
            if (PhotoSyncApp.usbListener != null) {
                try {
                    val device = PhotoSyncApp.usbListener!!.deviceList[PhotoSyncApp.usbListener!!.deviceList.keys.elementAt(position)]
                    return ServiceRecord("usb_camera", device?.productName, device)
                } catch (e: IndexOutOfBoundsException) {
                    return null
                }
            }
        } else {
            if (PhotoSyncApp.bonjourListener != null) {
                try {
                    return PhotoSyncApp.bonjourListener!!.services().get(position)
                } catch (e: IndexOutOfBoundsException) {
                    return null
                }
            }
        }
        return null
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val record = getItemAtPosition(position)
        // When the record is null the recycled views keep the text, icon and background from their
        // previous binding.
        if (record != null) {
            viewHolder.title?.text = record.name
            viewHolder.deviceIcon?.setImageResource(record.systemPickerIconResource())
            // The row selector drawable is chosen between light and dark variants by the current
            // app theme.
            viewHolder.row?.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.hud_device_scanner_row_selector_light,
                    R.drawable.hud_device_scanner_row_selector_dark
                )
            )
        }
    }

    /**
     * Only the Canvio and Bonjour listeners take manual devices, so a USB service passes the
     * device to the Bonjour listener. The lock is the adapter itself, shared with propertyChange
     * and update.
     */
    fun addManualDevice(device: ManualDevice) {
        synchronized(this) {
            if (isCanvio) {
                PhotoSyncApp.canvioListener?.addManualDevice(device)
            } else {
                PhotoSyncApp.bonjourListener?.addManualDevice(device)
            }
            uiScope.launch {
                try {
                    notifyDataSetChanged()
                    context.setViewVisibility()
                } catch (ise: IllegalStateException) {
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Tried to modify listview on non-UI thread.")
                }
            }
        }
    }

    // PropertyChangeListener
    override fun propertyChange(event: PropertyChangeEvent?) {
        if (event == null)
            return
        // Only "deviceList" changes cause a refresh, and only while the USB listener exists; any
        // other property name is ignored.
        if (event.propertyName == "deviceList") {
            synchronized(this) {
                if (PhotoSyncApp.usbListener != null) {
                    uiScope.launch {
                        try {
                            notifyDataSetChanged()
                            context.setViewVisibility()
                        } catch (ise: IllegalStateException) {
                            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Tried to modify listview on non-UI thread.")
                        }
                    }
                }
            }
            return
        }
    }

    // Observer
    @Deprecated("Deprecated in Java")
    override fun update(observable: Observable?, data: Any?) {
        synchronized(this) {
            // A refresh is posted only while a Bonjour, Canvio or USB listener exists.
            if (PhotoSyncApp.bonjourListener != null || PhotoSyncApp.canvioListener != null || PhotoSyncApp.usbListener != null) {
                uiScope.launch {
                    try {
                        notifyDataSetChanged()
                        context.setViewVisibility()
                    } catch (ise: IllegalStateException) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Tried to modify listview on non-UI thread.")
                    }
                }
            }
        }
    }
}
