/*
 * Shows a settings screen that lists devices found by a zeroconf listener browsing "_http._tcp".
 * Tapping a device stores a service configuration for it before the per-device settings fragment
 * opens. onCreate resolves the service, starts the listener and builds the screen. The listener
 * then notifies this fragment as an Observer, and update rebuilds the device list under root. The
 * listener is started in onCreate and onResume and stopped in onPause. The shared state (service,
 * serviceConfiguration and root) lives in the ServiceSettingsFragment base class.
 */
package com.elsavo.photosync.services.canvio

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.zeroconf.BonjourListenerThread
import com.elsavo.photosync.zeroconf.ServiceRecord
import kotlinx.coroutines.launch
import java.util.Observable
import java.util.Observer

class CanvioSettingsFragment: ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, Observer {
    companion object {
        private val TAG = CanvioSettingsFragment::class.java.simpleName
    }

    /**
     * Replaced by a new category on every addEntries call, so it always refers to the category on
     * the current screen.
     */
    private var devicesCat: CustomPreferenceCategory? = null
    private var serviceScreen: PreferenceScreen? = null
    /**
     * Null whenever no listener is running. startListener creates a thread only while this is
     * null, so repeated calls never start a second one. stopListener clears it so the next start
     * builds a fresh thread.
     */
    private var listenerThread: BonjourListenerThread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If no service has the title "Canvio", service keeps whatever value the base class
        // already holds.
        val canvioService = AppPreferences.serviceWithTitle("Canvio")
        if (canvioService != null) {
            service = canvioService
        }
        // Must be set before createPreferenceHierarchy, because addEntries returns without adding
        // anything while serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        // Started before the hierarchy is built so listenerThread is already set when addEntries
        // reads it. Devices found later arrive through update.
        startListener()
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates a new screen, stores it in the base-class root and fills it. With no attached
     * activity, root is returned unchanged.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            root = preferenceManager.createPreferenceScreen(activity)
            // The local copy of the mutable root property lets the null check smart-cast it.
            val root = root
            if (root != null) {
                addEntries(root)
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity
        if (activity == null || serviceConfiguration == null) {
            return
        }
        // Clearing the screen first makes each call replace the device list instead of appending
        // duplicate rows on every listener notification.
        screen.removeAll()
        devicesCat = CustomPreferenceCategory(activity).apply {
            setTitle(R.string.devices)
        }
        devicesCat?.let { screen.addPreference(it) }
        listenerThread?.let { listener ->
            if (listener.services().size > 0) {
                for (i in listener.services().indices) {
                    val curService = listener.services()[i]
                    addDevice(curService as ServiceRecord, screen)
                }
            }
        }
    }

    private fun startListener() {
        if (listenerThread == null) {
            // The observer is added before start so that results produced as soon as the thread
            // runs still reach update.
            listenerThread = BonjourListenerThread(service, "_http._tcp", false, false).also {
                it.addObserver(this)
                it.start()
            }
        }
    }

    private fun stopListener() {
        listenerThread?.let {
            it.stopGracefully()
            listenerThread = null
        }
    }

    private fun addDevice(info: ServiceRecord, screen: PreferenceScreen) {
        // Read once when the row is built; the click handler uses this value rather than
        // re-reading the configurations on each tap.
        val configs = AppPreferences.configurationsForService(service)
        val activity = activity ?: return

        CustomPreference(activity).also {
            it.setTitle(info.name)
            it.key = info.key
            it.hasChildren = true
            it.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // An address from the listener takes the first branch. Otherwise the
                    // configuration is bound through the host name, and only a configuration
                    // already bound to this device is reused there.
                    val addresses = info.portAndIPAddress
                    if (addresses.size >= 1) {
                        val addressString = addresses[0].substring("http://".length)
                        val finalHostAndPort = addressString.split(":").toTypedArray()
                        var matched = false
                        // Reuse configurations bound to this device or not yet bound to any device
                        for (configuration in configs) {
                            // Only the first matching configuration is rewritten, bound to this
                            // device and made the settings configuration.
                            if (PhotoSyncPrefs.getStringPreference(configuration, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, "") == info.fullName ||
                                PhotoSyncPrefs.getStringPreference(configuration, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, "").length == 0) {
                                // Configurations are checked in list order. With [A bound to "X",
                                // B unbound], tapping device "Y" skips A and takes B. An unbound
                                // entry listed before this device's own bound entry is taken
                                // first.
                                matched = true
                                configuration.server = finalHostAndPort.get(0)
                                info.name?.let {
                                    // 81 when CanvioRESTClient.isPort81Device accepts the name,
                                    // else 80. With a null name the stored port is left as it was.
                                    configuration.port = if (CanvioRESTClient.isPort81Device(it)) 81 else 80
                                }
                                // Storing fullName as the identifier lets later taps on the same
                                // device match this configuration directly.
                                PhotoSyncPrefs.setPreference(configuration, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, info.fullName)
                                configuration.usessl = false
                                // The default credentials are written only when no username is set.
                                if (configuration.username.isNullOrEmpty()) {
                                    configuration.username = "admin"
                                    configuration.password = PhotoSyncApp.encrypt("admin")
                                }
                                // The directory is written only for port 80, so a port-81 device
                                // keeps whatever directory it already had.
                                if (configuration.port == 80) {
                                    configuration.directory = "/data"
                                }
                                configuration.save()
                                // Marked as the settings configuration before the device fragment
                                // is pushed, in both the matched and the new-configuration paths.
                                PhotoSyncApp.setSettingsServiceConfiguration(configuration)
                                break
                            }
                        }
                        if (!matched) {
                            var translation = resourceTranslation(R.string.canvio)
                            // Built from positional defaults, with the translated title and index
                            // service.configurationCount + 1 (3 when the service already has 2
                            // configurations).
                            var configuration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "",false,false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "name_asc", "", "", "", "", "", translation, service.configurationCount + 1, "", 0, "", "","","")
                            configuration.isConfigured = true
                            configuration.server = finalHostAndPort.get(0)
                            info.name?.let {
                                configuration.port = if (CanvioRESTClient.isPort81Device(it)) 81 else 80
                            }
                            configuration.usessl = false
                            if (configuration.port == 80) {
                                configuration.directory = "/data"
                            }
                            configuration.username = "admin"
                            configuration.password = PhotoSyncApp.encrypt("admin")
                            PhotoSyncPrefs.setPreference(configuration, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, info.fullName)
                            configuration.save()
                            // Added to the service and the service saved, so the new entry is kept
                            // with the service's configuration list and not only on its own.
                            service.configurations.add(configuration)
                            service.save()
                            PhotoSyncApp.setSettingsServiceConfiguration(configuration)
                        }
                        (activity as SettingsActivity).pushPreferenceFragmentWithClassname(CanvioDeviceSettingsFragment::class.java.name, null)
                    } else {
                        // No resolved address; fall back to the host name
                        var matched = false
                        for (configuration in configs) {
                            // Unlike the address branch, a configuration with an empty identifier
                            // is not reused here; only an exact fullName match counts.
                            if (PhotoSyncPrefs.getStringPreference(configuration, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, "") == info.fullName) {
                                matched = true
                                // The server is changed only when a host name is known.
                                info.hostName?.let { configuration.server = it }
                                info.name?.let {
                                    configuration.port = if (CanvioRESTClient.isPort81Device(it)) 81 else 80
                                }
                                configuration.usessl = false
                                if (configuration.username.isNullOrEmpty()) {
                                    configuration.username = "admin"
                                    configuration.password = PhotoSyncApp.encrypt("admin")
                                }
                                if (configuration.port == 80) {
                                    configuration.directory = "/data"
                                }
                                configuration.save()
                                PhotoSyncApp.setSettingsServiceConfiguration(configuration)
                                break
                            }
                        }
                        if (!matched) {
                            var translation = resourceTranslation(R.string.canvio)
                            var configuration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "",false,false,false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "name_asc", "", "", "", "", "", translation, service.configurationCount + 1, "", 0, "", "","","")
                            configuration.isConfigured = true
                            PhotoSyncPrefs.setPreference(configuration, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, info.fullName)
                            configuration.isConfigured = true
                            info.hostName?.let { configuration.server = it }
                            info.name?.let {
                                configuration.port = if (CanvioRESTClient.isPort81Device(it)) 81 else 80
                            }
                            if (configuration.port == 80) {
                                configuration.directory = "/data"
                            }
                            configuration.usessl = false
                            configuration.username = "admin"
                            configuration.password = PhotoSyncApp.encrypt("admin")
                            configuration.save()
                            service.configurations.add(configuration)
                            service.save()
                            PhotoSyncApp.setSettingsServiceConfiguration(configuration)
                        }
                        (activity as SettingsActivity).pushPreferenceFragmentWithClassname(CanvioDeviceSettingsFragment::class.java.name, null)
                    }
                }
            })
            screen.addPreference(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The action bar title comes from looking up the lowercased service title as a resource
        // name.
        setActionBar(translationForResourceName(service.title.lowercase()), true, true)
        // The progress indicator stays up until onDestroy calls hideProgress.
        showProgress(resources.getString(R.string.searching))
        // The listener is registered here and again in onResume, and removed only in onPause.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        startListener()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Preferences written by device taps are saved when the fragment pauses, before discovery
        // stops.
        PhotoSyncPrefs.save()
        // Stopping here and restarting in onResume keeps discovery running only between resume and
        // pause after the first pause.
        stopListener()
    }

    override fun onDestroy() {
        hideProgress()
        super.onDestroy()
    }

    /**
     * Each notification rebuilds the whole list inside uiScope rather than on the caller's thread.
     * Nothing happens while root is null.
     */
    override fun update(observable: Observable?, data: Any?) {
        uiScope.launch {
            root?.let {
                addEntries(it)
            }
        }
    }
}
