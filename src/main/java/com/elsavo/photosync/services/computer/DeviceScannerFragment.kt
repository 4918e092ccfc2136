/*
 * Lists the devices that the Bonjour listener finds for the service titled "Computer" as tappable
 * preferences, together with saved manual devices that answer a liveness check. onResume starts
 * the listener and registers the fragment as its Observer. Each notification reaches update, which
 * rebuilds foundDevices in updateDeviceList and re-renders the screen through addEntries.
 * checkManualDevices probes each saved manual address once at creation and adds the devices that
 * answer to manualDevices, which updateDeviceList merges in. A tap re-checks the device over REST
 * and, on success, writes target settings chosen by PhotoSyncApp.getDeviceScannerMode() (1, 2 or
 * 3) before navigating within CustomSettingsActivity.
 */
package com.elsavo.photosync.services.computer

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View

import androidx.appcompat.app.ActionBar
import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.systemPickerIconResource
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.services.PhotoSyncRESTClient
import com.elsavo.photosync.services.PhotoSyncRESTClientIsAliveListener
import com.elsavo.photosync.services.PhotoSyncServiceRecordIsAliveListener
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.AutoTransferTypesFragment
import com.elsavo.photosync.settings.fragments.QuickTransferFragment
import com.elsavo.photosync.settings.fragments.ShortcutsFragment
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.views.ProgressView
import com.elsavo.photosync.zeroconf.ServiceRecord
import com.elsavo.photosync.zeroconf.TXTRecord

import java.util.Observable
import java.util.Observer
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.launch

import org.apache.log4j.Logger

/**
 * Acts as a java.util.Observer of the Bonjour listener and as a SharedPreferences listener whose
 * callback does nothing. The hosting activity must be a CustomSettingsActivity, because the action
 * bar setup and every navigation after a selection cast it to that type.
 */
open class DeviceScannerFragment: PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener, Observer {

    /**
     * Service whose Bonjour listener is started in onResume and whose id and first configured
     * configuration are written as the target. When null, onResume starts nothing and taps write
     * nothing.
     */
    protected var service: PhotoSyncService? = null
    /**
     * Manual devices that answered checkManualDevices. They are added from the REST callback and
     * read in updateDeviceList, both while holding this fragment's monitor.
     */
    protected var manualDevices = ArrayList<ServiceRecord>()

    /**
     * Copy-on-write, so addEntries iterates a snapshot in uiScope while updateDeviceList clears
     * and refills the list under the lock.
     */
    protected var foundDevices = CopyOnWriteArrayList<ServiceRecord>()
    /**
     * Header category, recreated on each addEntries. In mode 3 it is left as it was and no header
     * is added.
     */
    private var devicesCat: CustomPreferenceCategory? = null

    /**
     * Order matters: service must be set before onResume starts the listener, and the screen must
     * exist before checkManualDevices can trigger an updateDeviceList that renders into it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        service = AppPreferences.serviceWithTitle("Computer")

        setPreferenceScreen(createPreferenceHierarchy())

        checkManualDevices()
    }

    /**
     * Builds a fresh root screen and fills it. Without an activity it returns the existing root
     * unchanged, which may be null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val ctx = activity
        if(ctx != null) {
            root = preferenceManager.createPreferenceScreen(ctx)
            addEntries()
        }
        return root
    }

    /**
     * Rebuilds the whole list from scratch on every call, so it can run after each discovery
     * change. It does nothing when there is no root screen or no activity.
     */
    private fun addEntries() {
        val root = root
        if(root != null) {
            val ctx = activity
            if(ctx != null) {
                // Clearing first keeps repeated rebuilds from duplicating rows.
                root.removeAll()

                // Mode 3 shows the searching row and the device rows with no header category.
                if (PhotoSyncApp.getDeviceScannerMode() != 3) {
                    devicesCat = CustomPreferenceCategory(ctx)
                    if (PhotoSyncApp.getDeviceScannerMode() == 1) {
                        devicesCat?.setTitle(R.string.quick_transfer_step_2_select_device)
                    } else {
                        devicesCat?.setTitle(R.string.quick_transfer_step_2_select_device)
                    }
                    devicesCat?.let { root.addPreference(it) }
                    devicesCat?.dividerAllowedBelow = false
                }

                // Fixed placeholder row shown above the device rows. The string's format argument
                // is the app name.
                val searchingCat = CustomPreference(ctx)
                searchingCat.setDividerAllowedAbove(false)
                searchingCat.setLayoutResource(R.layout.preference_custom_searching_for_devices)
                var title = resources.getString(R.string.searching_for_photosync_devices)
                title = String.format(title, PhotoSyncPrefs.appName())
                searchingCat.setTitle(title)
                searchingCat.setKey("PREF_KEY_SEARCHING_FOR_DEVICES")
                root.addPreference(searchingCat)

                // One row per record in merge order: discovered devices first, then manual devices
                // that no discovered record matched.
                for(deviceRecord in foundDevices) {
                    addDeviceWithMacAddresses(deviceRecord, ArrayList(), root)
                }
            }
        }
    }

    private fun addDeviceWithMacAddresses(info: ServiceRecord, array: ArrayList<String>, screen: PreferenceScreen) {
        try {
            val ctx = activity
            if(ctx != null) {
                val pref = CustomPreference(ctx)
                pref.setTitle(info.name)

                pref.setKey(info.key)
                // Each row is keyed by the record's key and titled with its name. The icon comes
                // from the record itself.
                pref.setIcon(info.systemPickerIconResource())

                // A tap first re-checks the record with PhotoSyncRESTClient.isAlive. All target
                // writes and navigation happen only in onSuccess, so a device that fails the check
                // leaves settings and screen unchanged.
                pref.setOnClickListener(View.OnClickListener {
                    // item[0] becomes the stored base URL in every mode.
                    val item = info.portAndAddress
                    // Both branches write the same settings. Only this branch increments
                    // configStep when pushing QuickTransferFragment or AutoTransferTypesFragment;
                    // for example, arguments carrying configStep 1 arrive as 2. The other branch
                    // passes the arguments on unchanged.
                    if (item.size == 1) {
                        PhotoSyncRESTClient.isAlive(object : PhotoSyncServiceRecordIsAliveListener {

                            override fun onSuccess(record: ServiceRecord) {
                                // Uses the fragment's own service, not the returned record. A null
                                // service skips every write and the navigation.
                                this@DeviceScannerFragment.service?.let {service ->
                                    if (PhotoSyncApp.getDeviceScannerMode() == 1) {
                                        // Mode 1 stores the service id, device name, TXT "system"
                                        // value, base URL, first configuration id and all MAC
                                        // addresses joined by commas (two addresses A and B become
                                        // "A,B"), then sets pref_key_quick_transfer to true.
                                        PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_service", service.id.toString())
                                        PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_name", record.name)
                                        record.txtRecord?.let {
                                            PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_system", it.getValueAsString("system"))
                                        }
                                        PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_baseurl", item[0])
                                        val mainConfig = service.configuredConfigurations.firstOrNull()
                                        mainConfig?.let {
                                            PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_configuration", it.id.toString())
                                        }
                                        PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_mac", TextUtils.join(",", record.macAddresses))
                                        PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", true)

                                        // Sent only after every target key is written, so any
                                        // receiver of this action reads the complete new target.
                                        var broadcastIntent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
                                        PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent)

                                        Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "MAC address of " + item[0] + " is " + TextUtils.join(",", record.macAddresses))

                                        // These argument flags choose where to go next. The
                                        // shortcut flag is checked first, so it wins when both are
                                        // set.
                                        var bQuickTransferIntro = false
                                        var bShortcutConfig = false
                                        val args = arguments
                                        if (args != null) {
                                            if (args.getBoolean("isQuicktransferIntro", false)) {
                                                bQuickTransferIntro = true;
                                            }
                                            if (args.getBoolean("isShortcutConfig", false)) {
                                                bShortcutConfig = true;
                                            }
                                        }
                                        // Navigation is launched in uiScope after all the writes.
                                        // With neither flag set, the activity's popOrClose is
                                        // called with 2.
                                        uiScope.launch { (ctx as CustomSettingsActivity).let {
                                            if(bShortcutConfig) {
                                                it.popUntil(ShortcutsFragment::class.java.name, 0)
                                            }
                                            else if(bQuickTransferIntro) {
                                                val args = Bundle()
                                                arguments?.let { bundle -> args.putAll(bundle) }
                                                // The incoming arguments are copied first, so the
                                                // next fragment keeps the flags and gets the next
                                                // step. A missing configStep becomes 1.
                                                args.putInt("configStep", args.getInt("configStep", 0) + 1);
                                                it.pushPreferenceFragmentWithClassname(QuickTransferFragment::class.java.name, args);
                                            }
                                            else {
                                                it.popOrClose(2);
                                            }
                                        }}
                                    } else if(PhotoSyncApp.getDeviceScannerMode() == 2) {
                                        // Mode 2 edits the current autotransfer setting in place.
                                        // If there is none, only the enable flag, the save call
                                        // and the navigation below still apply.
                                        PhotoSyncApp.getCurrentAutotransferSetting()?.let {
                                            it.target = service.id.toString()
                                            service.configuredConfigurations.firstOrNull()?.let { config ->
                                                it.targetConfiguration = config.id.toString()
                                            }
                                            record.name?.let { title ->
                                                it.targetName = title
                                            }
                                            record.txtRecord?.getValueAsString("system")?.let { system ->
                                                it.targetSystem = system
                                            }
                                            it.targetBaseUrl = item[0]

                                            // Only the first MAC address is kept here, whereas
                                            // modes 1 and 3 store all of them joined.
                                            if(record.macAddresses.size > 0) {
                                                it.setCustomPreference(Autotransfer.CUSTOM_PREF_MAC_ADDRESS, record.macAddresses.first())
                                            }
                                        }

                                        var bAutotransferIntro = false;
                                        arguments?.let { args ->
                                            if(args.getBoolean("isAutotransferIntro", false)) {
                                                bAutotransferIntro = true;
                                            }
                                        }
                                        // Skipped in the intro flow, so the intro never turns on
                                        // pref_key_auto_transfer here.
                                        if(!bAutotransferIntro) {
                                            // Activate autotransfer if no autotransfer is set up
                                            if(!PhotoSyncPrefs.isActiveAutotransferConfigured()) {
                                                PhotoSyncPrefs.setBoolPreference("pref_key_auto_transfer", true);
                                            }
                                        }

                                        // Persists the edited setting before navigating away.
                                        PhotoSyncApp.getCurrentAutotransferSetting()?.save()

                                        // The intro flow moves on to AutoTransferTypesFragment.
                                        // Otherwise the activity pops or closes, as in mode 1.
                                        uiScope.launch { (ctx as CustomSettingsActivity).let {
                                            if (bAutotransferIntro) {
                                                val args = Bundle()
                                                args.putAll(arguments);
                                                args.putInt("configStep", args.getInt("configStep", 0) + 1);
                                                it.pushPreferenceFragmentWithClassname(
                                                    AutoTransferTypesFragment::class.java.getName(),
                                                    args
                                                );
                                            } else {
                                                it.popOrClose(2)
                                            }
                                        }}
                                    } else if(PhotoSyncApp.getDeviceScannerMode() == 3) {
                                        // Mode 3 stores the camera remote target keys. It has no
                                        // intro or shortcut variants and always calls
                                        // popOrClose(2).
                                        var quickTransferTarget = service.id.toString()
                                        PhotoSyncPrefs.setStringPreference("pref_key_camera_remote_target", quickTransferTarget)
                                        PhotoSyncPrefs.setStringPreference("pref_key_camera_remote_target_baseurl", item[0])
                                        service.configuredConfigurations.firstOrNull()?.let {
                                            PhotoSyncPrefs.setStringPreference("pref_key_camera_remote_target_configuration", it.id.toString());
                                        }
                                        PhotoSyncPrefs.setStringPreference("pref_key_camera_remote_target_mac", TextUtils.join(",", record.macAddresses))
                                        PhotoSyncPrefs.setStringPreference("pref_key_camera_remote_target_name", record.name)

                                        uiScope.launch {
                                            (ctx as CustomSettingsActivity).popOrClose(2)
                                        }
                                    }

                                    Unit
                                }
                            }

                            override fun onFailure(record: ServiceRecord, errorMessage: String) {

                            }
                        }, info)
                    } else {
                        // Reached when portAndAddress holds any count other than one. See the
                        // first branch for how the two branches differ.
                        PhotoSyncRESTClient.isAlive(object : PhotoSyncServiceRecordIsAliveListener {

                            override fun onSuccess(record: ServiceRecord) {
                                this@DeviceScannerFragment.service?.let {service ->
                                    if(PhotoSyncApp.getDeviceScannerMode() == 1) {
                                        PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_service", service.id.toString())
                                        PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_name", record.name)
                                        record.txtRecord?.let {
                                            PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_system", it.getValueAsString("system"))
                                        }
                                        PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_baseurl", item[0])
                                        service.configuredConfigurations.firstOrNull()?.let { config ->
                                            PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_configuration", config.id.toString())
                                        }
                                        PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_mac", TextUtils.join(",", record.macAddresses))
                                        PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", true)

                                        var broadcastIntent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
                                        PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent)

                                        Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "MAC address of " + item[0] + " is " + TextUtils.join(",", record.macAddresses))

                                        var bQuickTransferIntro = false;
                                        var bShortcutConfig = false;
                                        arguments?.let {
                                            if (it.getBoolean("isQuicktransferIntro", false)) {
                                                bQuickTransferIntro = true;
                                            }
                                            if (it.getBoolean("isShortcutConfig", false)) {
                                                bShortcutConfig = true;
                                            }
                                        }

                                        uiScope.launch { (ctx as CustomSettingsActivity).let {
                                            if(bShortcutConfig) {
                                                it.popUntil(ShortcutsFragment::class.java.getName(), 0);
                                            }
                                            else if(bQuickTransferIntro) {
                                                val args = Bundle();
                                                args.putAll(arguments);

                                                it.pushPreferenceFragmentWithClassname(QuickTransferFragment::class.java.getName(), args);
                                            }
                                            else {
                                                it.popOrClose(2);
                                            }
                                        }}
                                    } else if(PhotoSyncApp.getDeviceScannerMode() == 2) {
                                        PhotoSyncApp.getCurrentAutotransferSetting()?.let { currentAutotransferSetting ->
                                            currentAutotransferSetting.target = service.id.toString()
                                            record.name?.let {
                                                currentAutotransferSetting.targetName = it
                                            }
                                            record.txtRecord?.getValueAsString("system")?.let {
                                                currentAutotransferSetting.targetSystem = it
                                            }
                                            currentAutotransferSetting.targetBaseUrl = item[0]
                                            service.configuredConfigurations.firstOrNull()?.let { config ->
                                                currentAutotransferSetting.targetConfiguration = config.id.toString()
                                            }
                                            if(record.macAddresses.size > 0) {
                                                currentAutotransferSetting.setCustomPreference(Autotransfer.CUSTOM_PREF_MAC_ADDRESS, record.macAddresses.first())
                                            }
                                        }

                                        var bAutotransferIntro = false;
                                        arguments?.let { args ->
                                            if(args.getBoolean("isAutotransferIntro", false)) {
                                                bAutotransferIntro = true;
                                            }
                                        }
                                        // Activate autotransfer if no autotransfer is set up
                                        if(!bAutotransferIntro && !PhotoSyncPrefs.isActiveAutotransferConfigured()) {
                                            PhotoSyncPrefs.setBoolPreference("pref_key_auto_transfer", true);
                                        }

                                        PhotoSyncApp.getCurrentAutotransferSetting()?.save()

                                        uiScope.launch {
                                            if (bAutotransferIntro) {
                                                val args = Bundle();
                                                args.putAll(arguments);

                                                (ctx as CustomSettingsActivity).pushPreferenceFragmentWithClassname(AutoTransferTypesFragment::class.java.getName(), args);
                                            } else {
                                                (ctx as CustomSettingsActivity).popOrClose(2)
                                            }
                                        }
                                    } else if(PhotoSyncApp.getDeviceScannerMode() == 3) {
                                        // In this branch the target, base URL, configuration, MAC
                                        // addresses and name are written for camera remote.
                                        var quickTransferTarget = service.id.toString()
                                        PhotoSyncPrefs.setStringPreference("pref_key_camera_remote_target", quickTransferTarget)
                                        PhotoSyncPrefs.setStringPreference("pref_key_camera_remote_target_baseurl", item[0])
                                        service.configuredConfigurations.firstOrNull()?.let { config ->
                                            PhotoSyncPrefs.setStringPreference("pref_key_camera_remote_target_configuration", config.id.toString())
                                        }
                                        PhotoSyncPrefs.setStringPreference("pref_key_camera_remote_target_mac", TextUtils.join(",", record.macAddresses))
                                        PhotoSyncPrefs.setStringPreference("pref_key_camera_remote_target_name", record.name)

                                        uiScope.launch { (ctx as CustomSettingsActivity).popOrClose(2) }
                                    }

                                    Unit
                                }
                            }

                            override fun onFailure(record: ServiceRecord, errorMessage: String) {}
                        }, info)
                    }
                })
                screen.addPreference(pref)
            }
        } catch (e: NullPointerException) {
        }
    }

    /**
     * Synchronized on the fragment, the same monitor the checkManualDevices callback takes before
     * adding to manualDevices, so a merge never sees a partly updated list. Without a Bonjour
     * listener foundDevices stays empty, and the screen shows only the searching row.
     */
    @Synchronized
    internal fun updateDeviceList() {
        foundDevices.clear()
        val listener = PhotoSyncApp.getBonjourListener()
        if (listener != null) {
            // Copied once, so both loops below work on the same set of records.
            var services = ArrayList<ServiceRecord>(listener.services());
            // Add actual devices
            for (deviceRecord in services) {
                foundDevices.add(deviceRecord)
            }
            // Add manual devices if not already added by listener
            for(deviceRecord in manualDevices) {
                // A manual device is dropped when any discovered record has an equal hostName. A
                // device found both ways is therefore listed once, as its discovered record.
                var bFound = false
                try {
                    for (deviceRecord2 in services) {
                        if(deviceRecord.hostName.equals(deviceRecord2.hostName)) {
                            bFound = true
                        }
                    }
                } catch (e: NullPointerException) {
                }
                if(!bFound) {
                    foundDevices.add(deviceRecord)
                }
            }
        }

        // addEntries is launched in uiScope rather than run on the calling thread.
        uiScope.launch {
            addEntries()
        }
    }

    /**
     * The ProgressView is created only once and installed as the action bar's custom view. Later
     * calls just make the existing view visible again.
     */
    protected fun showProgress() {
        uiScope.launch { activity?.let { ctx ->
            if(progressView == null) {
                // The view wraps its content and sits vertically centred at the right end of the
                // bar, with a 20-pixel right margin.
                val layout = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.RIGHT)
                layout.setMargins(0, 0, 20, 0)
                progressView = ProgressView(ctx)
                progressView?.setProgressText(resources.getString(R.string.connecting))

                val actionBar = (ctx as CustomSettingsActivity).supportActionBar
                actionBar?.setCustomView(progressView, layout)
            } else {
                progressView?.visibility = View.VISIBLE
            }
        } }
    }

    /**
     * The title and up button are set only when onCreate found a service. The progress indicator
     * is shown either way.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            if(service != null) {
                (it as CustomSettingsActivity).supportActionBar?.let {
                    it.setTitle(resourceTranslation(R.string.select_device))
                    it.setDisplayHomeAsUpEnabled(true)
                }
            }
        }

        showProgress()

        // Registered here and again in onResume; onPause unregisters it.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Starts discovery for the service and subscribes to it, so each change reaches update.
     * Nothing starts when service is null.
     */
    override fun onResume() {
        super.onResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        service?.let {
            PhotoSyncApp.startBonjourListener(it)

            var listener = PhotoSyncApp.getBonjourListener()
            listener?.addObserver(this)
        }
    }

    /**
     * Undoes onResume: unsubscribes first, then stops discovery. PhotoSyncPrefs.save persists the
     * keys written by taps.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        PhotoSyncPrefs.save()

        // The observer is removed here and re-added in onResume.
        PhotoSyncApp.getBonjourListener()?.removeObserver(this)
        PhotoSyncApp.stopBonjourListener()
    }

    /**
     * Has no effect, so preference changes do not refresh the list.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Hides the action bar progress view before the fragment is torn down.
     */
    override fun onDestroy() {
        hideProgress()
        super.onDestroy()
    }

    /**
     * Called by the Bonjour listener this fragment observes. The payload is ignored, and the list
     * is rebuilt from the listener's current services.
     */
    @Deprecated("Deprecated in Java")
    override fun update(observable: Observable?, data: Any?) {
        updateDeviceList()
    }

    // Custom settings
    //----------------

    private fun checkManualDevices() {
        // Probes each saved manual device once. Each device that answers is added to manualDevices
        // asynchronously and triggers a full updateDeviceList. A device that does not answer is
        // not listed, and this fragment does not try it again.
        var manualDevices = AppPreferences.manualDevices
        for(device in manualDevices) {
            // Only the third to sixth components are used: system, device type, address and port.
            val (_, _, system, manualDeviceType, address, port) = device

            val client = PhotoSyncRESTClient
            val listener = object: PhotoSyncRESTClientIsAliveListener {
                override fun onFailure(error: String) {
                }

                override fun onSuccess(devicename: String, mac: ArrayList<String>, service: String, devicetype: String, isPhotoKit: Boolean) {
                    // The TXT record carries the saved values. Only the device name comes from the
                    // response; the reported MACs, service and type are not used.
                    var info = TXTRecord()
                    info.set("system", system)
                    info.set("devicetype", manualDeviceType)
                    info.set("address", address)
                    info.set("port", port.toString())

                    var serviceRecord = ServiceRecord("_http._tcp", devicename, 8080, info)
                    // Takes the fragment's monitor, matching updateDeviceList's @Synchronized, so
                    // this add cannot interleave with a merge.
                    synchronized(this@DeviceScannerFragment) {
                        this@DeviceScannerFragment.manualDevices.add(serviceRecord)
                    }

                    updateDeviceList()
                }

            }

            val serverBaseUrl = String.format("http://%1\$s:%2\$d/", address, port)
            client.isAlive(listener, serverBaseUrl)
        }
    }

    companion object {
        /**
         * Logger name for the MAC-address debug lines written when quick transfer targets are
         * selected.
         */
        internal val TAG: String = "DeviceScannerFragment"
    }
}
