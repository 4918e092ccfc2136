/*
 * Runs a floating HUD that searches for target devices of one stored service (Canvio, USB camera,
 * computer, iOS or another Bonjour-found kind) and lists them for the user to pick. onCreate calls
 * setService, which starts the matching discovery listener and a 3-second timer. Listener
 * notifications arrive through update or propertyChange, and together with the timer they step a
 * ViewFlipper from "searching" to the device list or the "no device" page, tracked in activeView
 * and the opened flag. A tap on a device goes through handleItemClick. That method fills in the
 * configuration and send provider held in PhotoSyncApp, then continues to startFolderSelection or
 * startSendHUD, which broadcast the next step and finish with a result code. The three result
 * launchers are registered in onCreate and must exist before any click or manual-add path uses
 * them.
 */
package com.elsavo.photosync.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.ViewFlipper

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.browser.customtabs.CustomTabsIntent
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.extensions.htmlToSpannable
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.SimpleItemClickSupport
import com.elsavo.photosync.adapters.DeviceScannerListAdapter
import com.elsavo.photosync.data.ManualDevice
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.services.DeviceAlbum
import com.elsavo.photosync.services.PhotoSyncRESTClient
import com.elsavo.photosync.services.PhotoSyncRESTClientGetAlbumsListener
import com.elsavo.photosync.services.canvio.CanvioDeviceSettingsFragment
import com.elsavo.photosync.services.canvio.CanvioRESTClient
import com.elsavo.photosync.services.canvio.CanvioSendProvider
import com.elsavo.photosync.services.computer.ComputerSendProvider
import com.elsavo.photosync.services.ios.IOSSendProvider
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.usb.USBDeviceManager
import com.elsavo.photosync.usb.USBDevicePermissionListener
import com.elsavo.photosync.widgets.DeviceScannerItemDecoration
import com.elsavo.photosync.zeroconf.ServiceRecord
import com.elsavo.photosync.zeroconf.BonjourListenerThread

import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.Locale
import java.util.Observable
import java.util.Observer
import java.util.function.Consumer

import kotlinx.coroutines.launch

import me.saket.bettermovementmethod.BetterLinkMovementMethod

import org.apache.log4j.Logger

/**
 * Bonjour and Canvio listeners report to update() through Observer. propertyChange() handles
 * "deviceList" events and reads the USB listener's device list, so which callback drives the HUD
 * depends on the service kind.
 */
class HUDDeviceScanner : HUDActivity(), Observer, PropertyChangeListener {

  lateinit var searchingForDevicesTitle: AppCompatTextView
  lateinit var pairingTitle: AppCompatTextView
  lateinit var addDeviceManually: AppCompatTextView
  lateinit var addDeviceManuallyError: AppCompatTextView
  lateinit var description: AppCompatTextView
  lateinit var devices: RecyclerView
  private var adapter: DeviceScannerListAdapter? = null
  /**
   * Turns true once the list page has first been revealed, whether by the timer, a listener
   * notification or nothing else. From then on a notification only calls setViewVisibility to move
   * between the list and the "no device" page.
   */
  private var opened = false
  /**
   * Cancelled and cleared by the cancel button and by onDestroy, together with timer.
   */
  var nothingFoundTimer: CountDownTimer? = null
  lateinit var parentPanel: LinearLayoutCompat
  lateinit var backgroundView: CardView
  lateinit var hudTitleRow: LinearLayoutCompat
  lateinit var hudTitle: AppCompatTextView
  lateinit var hudErrorTitle: AppCompatTextView
  lateinit var tableView: RelativeLayout
  lateinit var viewFlipper: ViewFlipper
  lateinit var buttonPanel: LinearLayoutCompat
  lateinit var buttonNegative: AppCompatButton
  /**
   * Startup timer set in setService. The first notification reporting one or more devices cancels
   * it, so the list appears early instead of after the full 3 seconds.
   */
  private var timer: CountDownTimer? = null
  private var service: PhotoSyncService? = null
  /**
   * Set only by the cross-window blur listener. It is passed to each DeviceScannerItemDecoration
   * so rows are drawn to suit a blurred background.
   */
  private var supportsHardwareBlur = false
  /**
   * Mirrors the flipper's displayed child as one of the VIEW_* values. Each showNext/showPrevious
   * is guarded by a check on this value, so repeated or late coroutines cannot advance the flipper
   * twice. This relies on the layout's child order matching the constants: 0 searching, 1 list, 2
   * none found, 3 pairing.
   */
  var activeView: Int = 0

  /**
   * Finishes the HUD when BROADCAST_CLOSE arrives. It is registered in onCreate and unregistered
   * in onDestroy.
   */
  private val _closeActivityReceiver: BroadcastReceiver = CloseActivityReceiver()

  /**
   * Exact, case-sensitive match on the title, unlike the lowercased comparisons used elsewhere. A
   * null service gives false.
   */
  private val isCanvio: Boolean
    get() = service?.title == "Canvio"

  // The Canvio search runs in its own listener (PhotoSyncApp.startCanvioListener), the others in the Bonjour one.
  private val deviceListener: BonjourListenerThread?
    get() = if (isCanvio) PhotoSyncApp.canvioListener else PhotoSyncApp.bonjourListener

  /**
   * Case-insensitive match. A null service or title gives false.
   */
  private val isUSBCamera: Boolean
    get() = service?.title?.lowercase(Locale.ROOT)?.equals("usb_camera") ?: false

  /**
   * Falls back to 0 when the launching intent carries no id.
   */
  private val serviceId: Long
    get() = intent.getLongExtra(PARAM_LONG_SERVICE_ID, 0)

  /**
   * Both flags default to false when the intent omits them.
   */
  private val isCrossTransfer: Boolean
    get() = intent.getBooleanExtra(PARAM_BOOL_IS_CROSSTRANSFER, false)

  private val isReceiving: Boolean
    get() = intent.getBooleanExtra(PARAM_BOOL_IS_RECEIVING, false)

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme has to be set before super.onCreate so the inflated views pick it up.
    setTheme(PhotoSyncApp.getThemeStyle(3))
    super.onCreate(savedInstanceState)

    // A touch outside the HUD does not dismiss it. Only the cancel button, back, a close broadcast
    // or a completed selection end it.
    setFinishOnTouchOutside(false)

    setContentView(R.layout.hud_device_scanner)

    // Window blur is available from Android 12 only. Below that the list decoration is added in
    // setService instead.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      window.setBackgroundBlurRadius(PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius))
      window.decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
          // Follow cross-window blur availability while the window is attached

          windowManager.addCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
        }

        // Unregisters on detach, mirroring the registration above, so the window manager drops its
        // reference to this listener.
        override fun onViewDetachedFromWindow(v: View) {
          windowManager.removeCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
        }
      })
    }

    // The ReceiverManager check keeps a recreated activity from registering the same receiver
    // object twice.
    val closeIntentFilter = IntentFilter(BROADCAST_CLOSE)
    if (!ReceiverManager.isReceiverRegistered(_closeActivityReceiver)) {
      ReceiverManager.registerReceiver(_closeActivityReceiver, closeIntentFilter)
    }

    backgroundView = findViewById(R.id.background) as CardView
    backgroundView.setBackground(ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_light, R.drawable.hud_background_dark), null))

    parentPanel = findViewById(R.id.parentPanel) as LinearLayoutCompat

    hudTitleRow = findViewById(R.id.device_hud_title_row) as LinearLayoutCompat
    hudTitle = findViewById(R.id.device_hud_title) as AppCompatTextView
    searchingForDevicesTitle = findViewById(R.id.searching_for_devices_title) as AppCompatTextView
    pairingTitle = findViewById(R.id.pairing_title) as AppCompatTextView
    hudErrorTitle = findViewById(R.id.device_hud_title_error) as AppCompatTextView
    devices = findViewById(R.id.devicelist) as RecyclerView
    addDeviceManually = findViewById(R.id.add_device) as AppCompatTextView
    // The normal row and the row on the error page open the same manual-entry screen.
    addDeviceManually.setOnClickListener {
      addIPDialog()
    }
    addDeviceManually.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.hud_device_scanner_row_selector_light,
      R.drawable.hud_device_scanner_row_selector_dark))
    addDeviceManuallyError = findViewById(R.id.add_device_error) as AppCompatTextView
    addDeviceManuallyError.setOnClickListener {
      addIPDialog()
    }
    addDeviceManuallyError.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.hud_device_scanner_row_selector_light,
      R.drawable.hud_device_scanner_row_selector_dark))

    tableView = findViewById(R.id.tableview) as RelativeLayout
    viewFlipper = findViewById(R.id.viewflipper) as ViewFlipper

    description = findViewById(R.id.error_description) as AppCompatTextView

    buttonPanel = findViewById(R.id.buttonPanel) as LinearLayoutCompat
    buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded)
    buttonNegative = findViewById(R.id.button1) as AppCompatButton
    buttonNegative.setTextColor(PhotoSyncApp.buttonColorStateList())
    buttonNegative.setText(R.string.cancel.resourceTranslation())
    // Stops both timers and the discovery listener before leaving, so no late callback flips views
    // on a finishing activity. No listener is stopped here for a USB camera.
    buttonNegative.setOnClickListener {
      timer?.cancel()
      timer = null
      nothingFoundTimer?.cancel()
      nothingFoundTimer = null
      if (isCanvio) {
        PhotoSyncApp.stopCanvioListener()
      } else if(!isUSBCamera) {
        PhotoSyncApp.stopBonjourListener()
      }

      // RESULT_NEGATIVE_BUTTON (11) tells the caller the user backed out.
      setResult(RESULT_NEGATIVE_BUTTON)
      finish()
    }

    // setService must run before the title checks below, because isUSBCamera and isCanvio read the
    // service it loads.
    val serviceId = serviceId
    setService(serviceId)

    if(isUSBCamera) {
      hudTitle.text = R.string.searching_for_cameras.resourceTranslation()
      searchingForDevicesTitle.text = R.string.searching_for_cameras.resourceTranslation()
      hudErrorTitle.text = R.string.camera_not_found.resourceTranslation()
    } else {
      hudTitle.text = R.string.searching_for_devices.resourceTranslation()
      searchingForDevicesTitle.text = R.string.searching_for_devices.resourceTranslation()
      hudErrorTitle.text = R.string.no_devices_found.resourceTranslation()
    }

    // Devices cannot be added by address for Canvio or USB cameras, so both manual-add rows are
    // hidden.
    if(isCanvio || isUSBCamera) {
      addDeviceManually.visibility = View.GONE
      addDeviceManuallyError.visibility = View.GONE
    }

    // Result of the generic folder picker. Only an OK result with data moves on, passing the
    // chosen album id and name to startSendHUD. Anything else leaves the HUD as it is.
    startFolderSelectionResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultCallback<ActivityResult> {
      if (it.resultCode == Activity.RESULT_OK) {
        val data: Intent? = it.data
        if (data != null) {
          startSendHUD(data.getStringExtra("targetAlbumId"), data.getStringExtra("targetAlbumName"))
        }
      }
    })

    // Canvio's folder browser needs only an OK result with data. Its extras are not read, and
    // startSendHUD(null, null) takes the Canvio broadcast path.
    canvioFolderSelectionResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultCallback<ActivityResult> {
      if (it.resultCode == Activity.RESULT_OK) {
        val data: Intent? = it.data
        if (data != null) {
          startSendHUD(null, null)
        }
      }
    })

    // Result of the manual-add screen. Device name, system, address and port must all be present
    // and non-empty or the result is silently dropped. The model may be missing and becomes "".
    manuallyAddDeviceResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultCallback<ActivityResult> {
      if(it.resultCode == Activity.RESULT_OK) {
        val data: Intent? = it.data
        if(data != null) {
          val deviceName = data.getStringExtra("devicename")
          val system = data.getStringExtra("system")
          val model = data.getStringExtra("type")
          val address = data.getStringExtra("address")
          val port = data.getStringExtra("port")

          //validations
          if(deviceName == null || deviceName.count() == 0) return@ActivityResultCallback
          if(system == null || system.count() == 0) return@ActivityResultCallback
          if(address == null || address.count() == 0) return@ActivityResultCallback
          if(port == null || port.count() == 0) return@ActivityResultCallback

          // A non-numeric port is dropped like an empty one. The new device is saved and then
          // shown in the current list.
          val manualDevice = ManualDevice(0, deviceName, system, model?:"", address, port.toIntOrNull() ?: return@ActivityResultCallback)
          // Saved before being shown. If the adapter is still null the device is stored but does
          // not appear in this list.
          manualDevice.save()
          adapter?.addManualDevice(manualDevice)
        }
      }
      return@ActivityResultCallback
    })

    // activeView is still VIEW_SEARCHING_FOR_DEVICES here, so neither guarded transition in
    // setViewVisibility fires and the searching page stays up.
    setViewVisibility()

    overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
  }

  /**
   * Cancels timers and stops the listener this service started. For a USB camera neither the
   * observer is removed nor a listener stopped here.
   */
  override fun onDestroy() {
    super.onDestroy()
    timer?.cancel()
    timer = null
    nothingFoundTimer?.cancel()
    nothingFoundTimer = null
    if (!isUSBCamera) {
      deviceListener?.removeObserver(this)
      if (isCanvio) {
        PhotoSyncApp.stopCanvioListener()
      } else {
        PhotoSyncApp.stopBonjourListener()
      }
    }
    // Unregistering a receiver that is not registered throws. Both exception kinds are only logged
    // so teardown still completes.
    try {
      ReceiverManager.unregisterReceiver(_closeActivityReceiver)
    } catch (e: IllegalArgumentException) {
      Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": "))
    } catch (e: NullPointerException) {
      Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": "))
    }
  }

  /**
   * When cross-window blur is enabled, this swaps in the blurred background and removes elevation
   * and margins. In either case the list decoration, carrying the blur flag, replaces the earlier one.
   */
  private val mCrossWindowBlurEnabledListener =
    Consumer { enabled: Boolean ->
      if (enabled) {
        supportsHardwareBlur = true
        backgroundView.background = ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_blurred_light, R.drawable.hud_background_blurred_dark), null)
        backgroundView.cardElevation = 0.0f
        // Margins are cleared so the blurred card fills the window. The params are assigned back
        // so the view lays out again with them.
        val layoutParams = backgroundView.layoutParams
        (layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, 0)
        backgroundView.layoutParams = layoutParams
      }
      // Removes every existing decoration first, so repeated blur callbacks never stack several
      // decorations on the list.
      while (devices.itemDecorationCount > 0) devices.removeItemDecorationAt(0)
      devices.addItemDecoration(DeviceScannerItemDecoration(resources, 0, supportsHardwareBlur))
    }

  /**
   * Same result as the cancel button. Timers and listeners are cleaned up later in onDestroy.
   */
  override fun backPressed() {
    setResult(RESULT_NEGATIVE_BUTTON)
    finish()
  }

  /**
   * Ignores the intent's contents; any matching broadcast closes the HUD.
   */
  private inner class CloseActivityReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      finish()
    }
  }

  /**
   * Overridden so every exit path, including broadcasts and result handling, plays the zoom
   * animation.
   */
  override fun finish() {
    super.finish()
    overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
  }

  /////////////////// listener functions //////////////////

  override fun propertyChange(event: PropertyChangeEvent?) {

    // A null event yields a null name, which fails the comparison. Only "deviceList" changes are
    // handled.
    if(event?.propertyName.equals("deviceList")) {
      if(PhotoSyncApp.usbListener != null) {
        // A non-empty list cancels the startup timer. The first time it also reveals the list
        // page; after that it only refreshes the page choice.
        if (PhotoSyncApp.usbListener!!.deviceList.size > 0) {

          timer?.cancel()
          timer = null

          Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "open device HUD via listener update")

          if(!opened) {
            // The flag is set before launching, so later notifications take the setViewVisibility
            // branch instead of launching another reveal.
            synchronized(this) {
              opened = true
              uiScope.launch {
                // The flipper advances only from the searching page. If pairing or another page is
                // showing, the reveal leaves it alone.
                if (activeView == VIEW_SEARCHING_FOR_DEVICES) {
                  viewFlipper.showNext()
                  activeView = VIEW_DEVICE_SCANNER
                }
              }
            }
          } else {
            setViewVisibility()
          }
        } else if(opened) {
          setViewVisibility()
        }
      }
    }
  }

  @Deprecated("Deprecated in Java")
  override fun update(o: Observable?, arg: Any?) {
    // deviceListener is re-read through its getter each time, picking the Canvio or Bonjour
    // listener from the current service.
    if(deviceListener != null) {
      if (deviceListener!!.services().size > 0) {

        timer?.cancel()
        timer = null

        Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "open device HUD via listener update")

        // Same handshake as propertyChange, driven by the device listener. Any service count above
        // zero cancels the startup timer.
        if(!opened) {
          synchronized(this) {
            opened = true
            uiScope.launch {
              if (activeView == VIEW_SEARCHING_FOR_DEVICES) {
                viewFlipper.showNext()
                activeView = VIEW_DEVICE_SCANNER
              }
            }
          }
        } else {
          setViewVisibility()
        }
      } else if(opened) {
        setViewVisibility()
      }
    }
  }

  /**
   * Loads the service, starts the matching device listener and prepares the device list.
   */
  private fun setService(serviceId: Long) {
    // When no service matches the id, everything below is skipped. No listener, timer, list
    // adapter or error text is set up, and the searching page stays showing.
    service = AppPreferences.serviceWithId(serviceId)

      Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "service = " + service?.title)

      if (service != null) {

        if(service!!.title == "Canvio") {
          // The Canvio listener receives this activity directly. No addObserver call is made for
          // it here.
          PhotoSyncApp.startCanvioListener(service!!, this)
        } else if(service!!.title.lowercase(Locale.ROOT).equals("usb_camera")) {
          PhotoSyncApp.startUSBListener(service!!)
          PhotoSyncApp.usbListener?.addObserver(this)
        } else {
          PhotoSyncApp.startBonjourListener(service!!)
          PhotoSyncApp.bonjourListener?.addObserver(this)

          // In debug mode 1 the list page is shown at once instead of waiting for devices or the
          // timer.
          if(PhotoSyncPrefs.debugMode == 1) {
            uiScope.launch {
              if (activeView == VIEW_SEARCHING_FOR_DEVICES) {
                viewFlipper.showNext()
                activeView = VIEW_DEVICE_SCANNER
              }
            }
          }
        }

        // Fires once after 3000 ms; the tick interval equals the duration. If no notification has
        // revealed the list yet, onFinish shows it and then calls setViewVisibility. Example with
        // no devices: activeView goes 0 to 1 via showNext, then setViewVisibility sees an empty
        // list and moves it to 2, the "no device" page.
        timer = object : CountDownTimer(3000, 3000) {

          override fun onTick(millisUntilFinished: Long) {
            // Do nothing
          }

          override fun onFinish() {

            timer?.cancel()
            timer = null

            if(!opened) {
              synchronized(this) {
                opened = true
                uiScope.launch {
                  if (activeView == VIEW_SEARCHING_FOR_DEVICES) {
                    viewFlipper.showNext()
                    activeView = VIEW_DEVICE_SCANNER
                  }
                  // Called inside the launched block, after activeView has become
                  // VIEW_DEVICE_SCANNER, so the empty-list check can still step on to the "no
                  // device" page.
                  setViewVisibility()
                }
              }
            }
          }
        }.start()

        // A tap resolves the record at that position through the adapter. A null record is
        // ignored.
        SimpleItemClickSupport.addTo(devices).setOnItemClickListener(object : SimpleItemClickSupport.OnItemClickListener {
          override fun onItemClicked(recyclerView: RecyclerView?, position: Int, v: View?) {
            val serviceInfo: ServiceRecord? = adapter?.getItemAtPosition(position)
            if (serviceInfo != null) {
              handleItemClick(serviceInfo)
            }
          }
        })

          devices.setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, false))
          // The adapter is built for this service; manually added devices are later appended to it
          // from the manual-add result.
          adapter = DeviceScannerListAdapter(this, service!!)
          devices.setAdapter(adapter)
          // On Android 12+ the decoration is added by the cross-window blur listener.
          if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            devices.addItemDecoration(DeviceScannerItemDecoration(resources, 0, supportsHardwareBlur))
          }

        //No device found error message
        var contentString = SpannableString(R.string.error_ios_not_found.resourceTranslation().htmlToSpannable())
        if(service?.title?.lowercase() == "computer") {
          val msg: String = R.string.error_computer_not_found.resourceTranslation()
          val address = String.format("http://%1\$s:%2\$d", PhotoSyncApp.getCurrentIpAddress(), PhotoSyncPrefs.getWebServerPort())
          contentString = SpannableString(msg.replace("\$address", address).htmlToSpannable())
        } else if(service?.title?.lowercase(Locale.ROOT).equals("usb_camera")) {
          contentString = SpannableString(R.string.error_camera_not_found.resourceTranslation().htmlToSpannable())
        } else if(service?.title?.lowercase() == "canvio") {
          val msg: String = R.string.error_canvio_not_found.resourceTranslation()
          val deviceType = PhotoSyncApp.getDeviceType().lowercase(Locale.ROOT)
          // "$device" is replaced with the translated name of the current device type.
          contentString = SpannableString(msg.replace("\$device", PhotoSyncPrefs.translateString(deviceType)).htmlToSpannable())
        }
        description.text = contentString
        // Links in the description open in a Custom Tab. Returning true marks the click as handled
        // so the default link handling does not also run.
        BetterLinkMovementMethod.linkifyHtml(description).setOnLinkClickListener { _, url ->
          if (url != null) {
            val tintBuilder = CustomTabsIntent.Builder()
            val customTabsIntent = tintBuilder.build()
            customTabsIntent.launchUrl(this@HUDDeviceScanner, Uri.parse(url))
          }
          return@setOnLinkClickListener true
        }
      }
  }

  /**
   * The branch is chosen by service kind: Canvio, USB camera, computer or iOS. A tap for any other
   * kind does nothing.
   */
  protected fun handleItemClick(serviceInfo: ServiceRecord) {
    if (isCanvio) {
      if(service != null) {
        var serviceConfiguration: ServiceConfiguration? = null
        // Canvio devices are matched to stored configurations by the device's fullName, kept under
        // PREF_KEY_CANVIO_IDENTIFIER.
        val configurations: List<ServiceConfiguration> = AppPreferences.configurationsForService(service!!)
        if(serviceInfo.portAndIPAddress.size >= 1) {
          // The first seven characters of the first address entry are dropped. The text before the
          // first colon becomes the server, and the rest of the split is not used.
          val serviceAddress = serviceInfo.portAndIPAddress[0].substring(7)
          val ipOffset = serviceAddress.split(":").toTypedArray()
          var matchedIdentifier = false
          // Every configuration with a matching identifier is updated and saved. If several match,
          // the last one becomes serviceConfiguration.
          for (config in configurations) {
            if (PhotoSyncPrefs.getStringPreference(config, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, "")==serviceInfo.fullName) {
              matchedIdentifier = true
              config.server = ipOffset[0]
              val name = serviceInfo.name
              if (name != null) {
                // The port becomes 81 or 80 depending on isPort81Device. A null name leaves the
                // stored port unchanged.
                config.port = if (CanvioRESTClient.isPort81Device(name)) 81 else 80
              }
              config.usessl = false
              config.username = "admin"
              config.password = PhotoSyncApp.encrypt("admin")
              // Only port-80 devices get "/data" as their directory. A port-81 device keeps
              // whatever directory it had.
              if (config.port == 80) {
                config.directory = "/data"
              }
              config.save()
              serviceConfiguration = config
            }
          }

          // Reached when no stored configuration carries this device's identifier. A new one is
          // built, tagged with the identifier so a later tap finds it, and appended to the
          // service.
          if (!matchedIdentifier) {
            // Create a new configuration
            val password = PhotoSyncApp.encrypt("admin")
            val usesSSL = true
            val username = "admin"
            val serviceName = PhotoSyncApp.getAppContext().getResources().getString(R.string.canvio)
            // Gives the new configuration the next position after the service's existing ones.
            val order = service!!.configurationCount + 1
            serviceConfiguration = ServiceConfiguration(
              0, -1, true, usesSSL, 2048, false,
              true, false, true, "%DP/%FP", "",
              false, true, false, "%1\$s.%2\$s", 0, 0, "", 80, username,
              password, "", false, "name_asc", "/",
              "", "", "", "", serviceName, order, "", 0, "", "",
              "", ""
            )
            // Several constructor arguments are overwritten below. SSL ends up off.
            serviceConfiguration.isConfigured = true
            serviceConfiguration.server = ipOffset[0]
            val name = serviceInfo.name
            if (name != null) {
              serviceConfiguration.port = if (CanvioRESTClient.isPort81Device(name)) 81 else 80
            }
            serviceConfiguration.usessl = false
            serviceConfiguration.username = "admin"
            serviceConfiguration.password = PhotoSyncApp.encrypt("admin")
            if (serviceConfiguration.port == 80) {
              serviceConfiguration.directory = "/data"
            }
            // Storing the identifier is what lets the matching loop reuse this configuration on
            // the next tap of the same device.
            PhotoSyncPrefs.setPreference(serviceConfiguration,
              CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, serviceInfo.fullName)
            serviceConfiguration.save()
            // The configuration is saved on its own, then added to the service and the service is
            // saved as well.
            service!!.configurations.add(serviceConfiguration)
            service!!.save()
          }
        } else {
          // No resolved address: fall back to the host name.
          var matchedIdentifier = false
          for (config in configurations) {
            if (PhotoSyncPrefs.getStringPreference(config, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, "")==serviceInfo.fullName) {
              matchedIdentifier = true
              val hostName = serviceInfo.hostName
              if (hostName != null) {
                config.server = hostName
              }
              val name = serviceInfo.name
              if (name != null) {
                config.port = if (CanvioRESTClient.isPort81Device(name)) 81 else 80
              }
              config.usessl = false
              config.username = "admin"
              config.password = PhotoSyncApp.encrypt("admin")
              if (config.port == 80) {
                config.directory = "/data"
              }
              config.save()
              serviceConfiguration = config
            }
          }

          if (!matchedIdentifier) {
            // Create a new configuration
            val password = PhotoSyncApp.encrypt("admin")
            val usesSSL = true
            val username = "admin"
            val serviceName = PhotoSyncApp.getAppContext().getResources().getString(R.string.canvio)
            val order = service!!.configurationCount + 1
            serviceConfiguration = ServiceConfiguration(
              0, -1, true, usesSSL, 2048, false,
              true, false, true, "%DP/%FP", "",
              false, true, false, "%1\$s.%2\$s", 0, 0, "", 80, username,
              password, "", false, "name_asc", "/",
              "", "", "", "", serviceName, order, "", 0, "", "",
              "", ""
            )
            // Same setup as the address branch, with the server taken from the host name. If the
            // host name is null, the constructor's empty server is kept.
            PhotoSyncPrefs.setPreference(serviceConfiguration, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, serviceInfo.fullName)
            serviceConfiguration.isConfigured = true
            val hostName = serviceInfo.hostName
            if (hostName != null) {
              serviceConfiguration.server = hostName
            }
            val name = serviceInfo.name
            if (name != null) {
              serviceConfiguration.port = if (CanvioRESTClient.isPort81Device(name)) 81 else 80
            }
            serviceConfiguration.usessl = false
            serviceConfiguration.username = "admin"
            serviceConfiguration.password = PhotoSyncApp.encrypt("admin")
            if (serviceConfiguration.port == 80) {
              serviceConfiguration.directory = "/data"
            }
            serviceConfiguration.save()
            service!!.configurations.add(serviceConfiguration)
            service!!.save()
          }
        }

        // After either branch serviceConfiguration is non-null, because a configuration was
        // matched or created. In receiving mode the HUD reports success and broadcasts to open the
        // remote browser instead of sending.
        if(isReceiving) {
          PhotoSyncApp.setActiveServiceConfiguration(serviceConfiguration)
          PhotoSyncApp.stopCanvioListener()
          setResult(RESULT_POSITIVE_BUTTON)

          val intent = Intent("com.elsavo.photosync.remotebrowser-broadcast")
          PhotoSyncApp.getAppContext().sendBroadcast(intent)
          finish()
        } else {
          // Send path: the Canvio provider is pointed at the chosen configuration and installed
          // globally before the next step reads it.
          val sendProvider = CanvioSendProvider()
          sendProvider.destinationServiceConfiguration = serviceConfiguration
          sendProvider.destinationService = service
          PhotoSyncApp.setSendProvider(sendProvider)
          PhotoSyncApp.setActiveServiceConfiguration(serviceConfiguration)
          PhotoSyncApp.stopCanvioListener()

          // The folder picker is shown when the configuration asks for it or has no usable target:
          // empty or "/". Otherwise sending starts right away.
          if (serviceConfiguration!!.selectFolder || serviceConfiguration!!.targetFolder.length == 0 || serviceConfiguration!!.targetFolder == "/") {
            startFolderSelection()
          } else {
            startSendHUD(null, null)
          }
        }
      }
    } else if(isUSBCamera) {
      // additionalData must hold the UsbDevice for this row. Without it the tap does nothing.
      if(service != null && serviceInfo.additionalData != null) {
        val localService = service!!
        USBDeviceManager.requestPermissionForUSBDevice(serviceInfo.additionalData as UsbDevice, object:USBDevicePermissionListener {
          override fun onPermissionDenied() {
            PhotoSyncApp.stopUSBListener()
            setResult(RESULT_NEGATIVE_BUTTON)
            finish()
          }

          // If the service has no configured configuration, it returns after setting the positive
          // result and stopping the listener, and the HUD stays open.
          override fun onPermissionGranted(usbDevice: UsbDevice) {
            PhotoSyncApp.stopUSBListener()
            setResult(RESULT_POSITIVE_BUTTON)
            PhotoSyncApp.setActiveService(localService)
            val configuration = localService.configuredConfigurations.firstOrNull() ?: return
            PhotoSyncApp.setActiveServiceConfiguration(configuration)
            val intent = Intent("com.elsavo.photosync.remotebrowser-broadcast")
            PhotoSyncApp.getAppContext().sendBroadcast(intent)
            finish()
          }

          // Jumps straight to the pairing page by index, from whichever page is showing, and
          // records it in activeView so setViewVisibility leaves it alone.
          override fun onPairingRequired(usbDevice: UsbDevice) {
            uiScope.launch {
              viewFlipper.displayedChild = VIEW_PAIRING_REQUIRED
              activeView = VIEW_PAIRING_REQUIRED
            }
          }
        })
      }
    } else if(service != null && service!!.title.lowercase() == "computer") {
      val sendProvider = ComputerSendProvider(serviceInfo)
      // Without a configured configuration the tap returns here, before the provider is installed
      // or the listener stopped.
      val serviceConfiguration: ServiceConfiguration = service?.configuredConfigurations?.firstOrNull() ?: return

      // For a cross transfer the service and configuration are also recorded as the cross target,
      // which startSendHUD's cross broadcast relies on.
      if(isCrossTransfer) {
        sendProvider.isCrossTransfer = true
        PhotoSyncApp.setCrossTargetService(service)
        PhotoSyncApp.setCrossTargetServiceConfiguration(serviceConfiguration)
      }
      sendProvider.destinationServiceConfiguration = serviceConfiguration
      sendProvider.destinationService = service
      PhotoSyncApp.setSendProvider(sendProvider)
      // Discovery stops before moving on, so further notifications cannot change the HUD during
      // the handoff.
      PhotoSyncApp.stopBonjourListener()
      if (serviceConfiguration.selectFolder) {
        startFolderSelection()
      } else {
        startSendHUD(null, null)
      }
    } else if(service != null && service!!.title.lowercase() == "ios") {
      // Same flow as the computer branch, with an iOS send provider.
      val sendProvider = IOSSendProvider(serviceInfo)
      val serviceConfiguration: ServiceConfiguration = service?.configuredConfigurations?.firstOrNull() ?: return

      if(isCrossTransfer) {
        sendProvider.isCrossTransfer = true
        PhotoSyncApp.setCrossTargetService(service)
        PhotoSyncApp.setCrossTargetServiceConfiguration(serviceConfiguration)
      }
      sendProvider.destinationServiceConfiguration = serviceConfiguration
      sendProvider.destinationService = service
      PhotoSyncApp.setSendProvider(sendProvider)
      PhotoSyncApp.stopBonjourListener()
      if (serviceConfiguration.selectFolder) {
        startFolderSelection()
      } else {
        startSendHUD(null, null)
      }
    }
  }

  /**
   * Switches only between the list page (1) and the "no device" page (2), based on whether the
   * active listener currently has entries. From searching (0) or pairing (3) nothing changes. A
   * null listener also leaves the page alone.
   */
  fun setViewVisibility() {
    synchronized(this) {
    // View changes attempted off the UI thread, or on null views, are caught and logged instead of
    // crashing the HUD.
    try {
      if(isUSBCamera) {
        if(PhotoSyncApp.usbListener != null) {
        if (PhotoSyncApp.usbListener!!.deviceList.size == 0) {
          uiScope.launch {
            if (activeView == VIEW_DEVICE_SCANNER) {
              viewFlipper.showNext()
              activeView = VIEW_NO_DEVICE_FOUND
            }
          }
        } else {
          uiScope.launch {
            // Devices reappearing after the "no device" page step the flipper back to the list.
            if (activeView == VIEW_NO_DEVICE_FOUND) {
              viewFlipper.showPrevious()
              activeView = VIEW_DEVICE_SCANNER
            }
          }
        }
        }
      } else {
        if(deviceListener != null) {
          if (deviceListener!!.services().size == 0) {
            uiScope.launch {
              if (activeView == VIEW_DEVICE_SCANNER) {
                viewFlipper.showNext()
                activeView = VIEW_NO_DEVICE_FOUND
              }
            }
          } else {
            uiScope.launch {
              if (activeView == VIEW_NO_DEVICE_FOUND) {
                viewFlipper.showPrevious()
                activeView = VIEW_DEVICE_SCANNER
              }
            }
          }
        }
      }
    } catch (e: IllegalStateException) {
      Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Tried to modify listview on non-UI thread.")
    } catch(e: NullPointerException) {
      Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "NULL pointer exception. Cannot set view visibility for device HUD")
    }
    }
  }

  /**
   * Discovery is stopped before the picker opens. Both paths later return through a result
   * launcher registered in onCreate.
   */
  private fun startFolderSelection() {
    if (isCanvio) {
      PhotoSyncApp.stopCanvioListener()
      val bundle = Bundle()
      // The Canvio path reads the globally active service, not this.service. Without one, the
      // bundle carries only the transfer flag.
      val activeService = PhotoSyncApp.getActiveService()
      if (activeService != null) {
        bundle.putString("fragment", activeService.remoteFolderBrowserFragment)
        if(!activeService.isFolderBased) {
          // Services that are not folder-based are flagged so the browser shows a gallery.
          bundle.putString("gallery", "1")
        }
      }
      bundle.putBoolean("isTransfer", true)
      // The browser is started from the top-most activity. If there is none, nothing opens and the
      // HUD stays up.
      val activity = PhotoSyncApp.topMostActivity
      if (activity != null) {
        activity.startTabletAwareActivity(FolderBrowserActivity::class.java, canvioFolderSelectionResultContract, bundle)
      }
    } else {
      PhotoSyncApp.stopBonjourListener()
      val bundle = Bundle()
      if (service != null) {
        if (service!!.title.lowercase() == "computer") {
          bundle.putString("method", "GET")

          val sendProvider = PhotoSyncApp.getSendProvider()

          // With no provider, or a Photokit provider, the picker opens directly. Otherwise the
          // computer's album list is fetched first.
          if (sendProvider == null || sendProvider.isPhotokit) {
            startTabletAwareActivity(FolderSelectionActivity::class.java, startFolderSelectionResultContract, bundle)
          } else {
            PhotoSyncRESTClient.getAlbums("GET", object : PhotoSyncRESTClientGetAlbumsListener() {
              override fun onFailure(error: String) {
                this@HUDDeviceScanner.startTabletAwareActivity(FolderSelectionActivity::class.java, startFolderSelectionResultContract, bundle)
              }

              override fun onAlbumList(albums: ArrayList<DeviceAlbum>, mode: String) {
                // Exactly one album means there is nothing to choose, so sending starts without
                // the picker. A failure or any other count opens the picker.
                if(albums.size == 1) {
                  startSendHUD(null, null)
                } else {
                  this@HUDDeviceScanner.startTabletAwareActivity(FolderSelectionActivity::class.java, startFolderSelectionResultContract, bundle)
                }
              }
            })
          }
        } else {
          // Services other than computer get the picker in PUT mode. A null service opens nothing.
          bundle.putString("method", "PUT")
          startTabletAwareActivity(FolderSelectionActivity::class.java, startFolderSelectionResultContract, bundle)
        }
      }
    }
  }

  /**
   * Always ends with RESULT_POSITIVE_BUTTON (10) and finishes. The actual transfer is started by
   * whoever receives the broadcast.
   */
  private fun startSendHUD(targetAlbumId: String?, targetAlbumName: String?) {
    if(isCanvio) {
      val intent = Intent("com.elsavo.photosync.webservice-send")
      // The Canvio send broadcast names the service only in debug mode 1.
      if(PhotoSyncPrefs.debugMode == 1) {
        if (service != null) {
          val serviceName = service!!.title.lowercase(Locale.ROOT)
          intent.putExtra("service", serviceName)
        }
      }
      PhotoSyncApp.getAppContext().sendBroadcast(intent)
    } else {
      val sendProvider = PhotoSyncApp.getSendProvider()
      if (sendProvider != null) {
        // The chosen album, or null when no picker was used, is stored on the installed provider
        // before the broadcast.
        sendProvider.targetAlbumId = targetAlbumId
        sendProvider.targetAlbumName = targetAlbumName
      }

      if(isCrossTransfer) {
        // Selection type 0 selects new remote items and 2 selects all. Any other value keeps the
        // current selection.
        when(PhotoSyncApp.getRemoteSelectionType()) {
          0 -> PhotoSyncApp.remoteContentSelectNew()
          2 -> PhotoSyncApp.remoteContentSelectAll()
        }

        val intent = Intent("com.elsavo.photosync.webservice-cross")
        PhotoSyncApp.getAppContext().sendBroadcast(intent)
      } else {
        val intent = Intent("com.elsavo.photosync.webservice-send")
        // The send broadcast names the service by its lowercased title.
        intent.putExtra("service", service!!.title.lowercase(Locale.ROOT))
        PhotoSyncApp.getAppContext().sendBroadcast(intent)
      }
    }
    setResult(RESULT_POSITIVE_BUTTON)
    finish()
  }

  private fun addIPDialog() {
    val bundle = Bundle()
    // The manual-add screen is told "computer" for computer services and "phone" for all others,
    // including a null service.
    bundle.putString("service", if (service?.title?.lowercase(Locale.getDefault()).equals("computer")) "computer" else "phone")
    startActivityFor(ManuallyAddDeviceSettingsActivity::class.java, manuallyAddDeviceResultContract, bundle)
  }

  /**
   * Assigned in onCreate. Any use before that throws because they are lateinit.
   */
  lateinit var startFolderSelectionResultContract: ActivityResultLauncher<Intent>
  lateinit var canvioFolderSelectionResultContract: ActivityResultLauncher<Intent>
  lateinit var manuallyAddDeviceResultContract: ActivityResultLauncher<Intent>

  companion object {
    val TAG = "HUDDeviceScanner"
    // Result codes returned to the caller: 10 for a completed selection, 11 for cancel or back.
    const val RESULT_POSITIVE_BUTTON = 10
    const val RESULT_NEGATIVE_BUTTON = 11
    @Suppress("unused")
    const val RESULT_NEUTRAL_BUTTON = 12

    // Indices into the ViewFlipper's children, in layout order. showNext and showPrevious assume
    // consecutive values.
    const val VIEW_SEARCHING_FOR_DEVICES = 0
    const val VIEW_DEVICE_SCANNER = 1
    const val VIEW_NO_DEVICE_FOUND = 2
    const val VIEW_PAIRING_REQUIRED = 3

    // Intent extra keys read by isCrossTransfer, isReceiving and serviceId.
    const val PARAM_BOOL_IS_CROSSTRANSFER = "biscross"
    const val PARAM_BOOL_IS_RECEIVING = "bisreceiving"
    const val PARAM_LONG_SERVICE_ID = "lserviceid"

    // Action that CloseActivityReceiver listens for to close this HUD.
    const val BROADCAST_CLOSE = "hud-searching-close-broadcast"
  }
}
