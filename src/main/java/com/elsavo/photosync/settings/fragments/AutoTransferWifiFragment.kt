/*
 * Shows a preference screen listing Wi-Fi networks so the user can pick one for the current
 * autotransfer setting, and runs the location permission requests that the network list and the
 * selection need. onCreate gets the WifiManager, builds the screen and registers a receiver for
 * scan results. fillNetworks gathers the "*" any-network entry, scan results and configured
 * networks into the shared networks list, and addWifiNetworks turns that list into clickable
 * preferences keyed "wifi_<SSID>". Every rebuild, whether from a scan broadcast or a granted
 * location permission, runs fillNetworks before addWifiNetworks on the same root screen. A click
 * stores the SSID, may request background location, and then moves on through gotoNextScreen.
 */
package com.elsavo.photosync.settings.fragments

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

/**
 * Fragment that handles the setting of Wifi networks
 */
class AutoTransferWifiFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreate from the application context. It stays null when no activity is attached;
     * then fillNetworks leaves the list empty and no current SSID is read.
     */
    private var wifi: WifiManager? = null
    /**
     * Read from the NETWORK_SELECTION_WAIT_FOR_WIFI argument. When true, the "*" entry is left
     * out, and a click stores the SSID through addWifiNetworkToAutotransferWaitForWifi instead of
     * addWifiNetworkToAutotransfer.
     */
    var selectionForWaitForWifi: Boolean = false
    /**
     * Rebuilt from scratch by each fillNetworks call and read by addWifiNetworks, so the two must
     * run in that order. Entries are unique by SSID, and the first one added wins.
     */
    private val networks = ArrayList<WifiNetwork>()

    /**
     * Registered in onCreate and unregistered in onDestroy through ReceiverManager, so it is
     * active for the whole fragment lifetime, not only while the fragment is visible.
     */
    private val wifiChangeReceiver: BroadcastReceiver = WifiChangeReceiver()
    /**
     * Receives the result of the rationale dialog for coarse and fine location that onViewCreated
     * shows.
     */
    lateinit var locationPermissionResultContract: ActivityResultLauncher<Intent>
    /**
     * Receives the result of the rationale dialog for background location that a network click
     * shows.
     */
    lateinit var wifiLocationBackgroundResultContract: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only a dialog result code of 10 goes on to the system background-location request. Any
        // other code ends the flow: the selection is already stored, but gotoNextScreen is not
        // called.
        wifiLocationBackgroundResultContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == 10) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    backgroundLocationContract.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            }
        }
        // Follows the same pattern for the foreground request: result code 10 asks for coarse and
        // fine location together.
        locationPermissionResultContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == 10) {
                this.locationPermissionContract.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
            }
        }

        // Without an attached activity nothing here runs, so wifi stays null and the preference
        // screen stays unset.
        activity?.let {
            wifi = it.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            arguments?.let { args ->
                selectionForWaitForWifi = args.getBoolean(NETWORK_SELECTION_WAIT_FOR_WIFI, false)
            }
            // wifi and selectionForWaitForWifi are assigned before this call because fillNetworks,
            // reached from here, reads both of them.
            preferenceScreen = createPreferenceHierarchy()
            val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            // Registration is skipped when ReceiverManager already holds this receiver, so it is
            // never added twice.
            if (!ReceiverManager.isReceiverRegistered(wifiChangeReceiver)) {
                ReceiverManager.registerReceiver(wifiChangeReceiver, filter)
            }
        }
    }

    /**
     * Unregistration only happens while an activity is attached.
     */
    override fun onDestroy() {
        activity?.let {
            ReceiverManager.unregisterReceiver(wifiChangeReceiver)
        }
        super.onDestroy()
    }

    private fun customizeKey(key: String): String {
        return String.format("%1\$d_%2\$s", PhotoSyncApp.getCurrentAutotransferSetting()?.id, key)
    }

    /**
     * Creates the preference hierarchy for the fragment and returns the root PreferenceScreen.
     *
     * @return PreferenceScreen The root of the generated preference hierarchy.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {

        // Returns null when no activity is attached. Otherwise it stores the new screen in root,
        // which the scan receiver and the permission callback later rebuild in place.
        activity?.let {
            val context: Context = it

            // Create the top-level screen
            root = preferenceManager.createPreferenceScreen(context)
            root?.let { rootPref ->
                rootPref.title = resources.getString(R.string.wifi_network)

                // Create and add the category
                val categorySSIDs = CustomPreferenceCategory(context)
                categorySSIDs.setTitle(R.string.select_wifi_ssid)
                rootPref.addPreference(categorySSIDs)

                // fillNetworks must run first, because addWifiNetworks only renders the list that
                // fillNetworks builds.
                fillNetworks(rootPref)
                addWifiNetworks(rootPref)
            }
            return root
        }

        return null
    }

    /**
     * Builds the list in three passes: the optional "*" entry, then one entry per distinct scan
     * SSID, then each configured network whose quote-stripped SSID is not yet present. Example:
     * scans of "Home" on two bands plus configured "\"Home\"" and "\"Office\"" give "*", one
     * in-range "Home" carrying the first scan's BSSID, frequency, level and capabilities, and an
     * out-of-range "Office". A SecurityException in one pass is logged and the next pass still
     * runs.
     */
    private fun fillNetworks(screen: PreferenceScreen) {
        networks.clear()
        wifi?.let { wifi ->
            if (!selectionForWaitForWifi) { // Add "any network"
                // The any-network entry gets BSSID "*" and inRange false, which addWifiNetworks
                // uses to label it as available.
                networks.add(WifiNetwork("*", "*", false, 0, 0, ""))
            }
            try {
                // Scan SSIDs are compared exactly as given; only configured SSIDs have quotes
                // stripped below.
                wifi.scanResults?.let { scanResultList ->
                    for (scanResult in scanResultList) {
                        scanResult.SSID?.let { inRangeSSID ->
                            var inRangeFound = false
                            for (network in networks) {
                                if (network.SSID == inRangeSSID) {
                                    inRangeFound = true
                                    break
                                }
                            }
                            if (!inRangeFound) {
                                networks.add(WifiNetwork(scanResult.SSID, scanResult.BSSID, true, scanResult.frequency, scanResult.level, scanResult.capabilities))
                            }
                        }
                    }
                }
            } catch (e: SecurityException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo+PhotoSyncApp.getExceptionMessage(e,"Security Exception: "))
            }
            try {
                wifi.configuredNetworks?.let { knownNetworkList ->
                    for (knownNetwork in knownNetworkList) {
                        knownNetwork.SSID?.let { knownNetworkSSID ->
                            var inRangeSSID: String? = null
                            try {
                                // All double quotes are removed and the result is trimmed, so a
                                // configured name such as "\"Home\"" matches the scan SSID "Home"
                                // and is not added a second time.
                                inRangeSSID = knownNetworkSSID.replace("\"", "").trim()
                                var knownNetworkInRangeFound = false
                                for (network in networks) {
                                    if (network.SSID == inRangeSSID) {
                                        knownNetworkInRangeFound = true
                                        break
                                    }
                                }
                                // Entries added here have inRange false and a null BSSID, so
                                // addWifiNetworks gives them no summary.
                                if (!knownNetworkInRangeFound) {
                                    networks.add(
                                        WifiNetwork(
                                            inRangeSSID,
                                            null,
                                            false,
                                            0,
                                            0,
                                            null
                                        )
                                    )
                                }
                            } catch (exception: NullPointerException) {
                                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(exception,"String index out of bounds for $knownNetworkSSID: "))
                            }
                        }
                    }
                }
            } catch (exception: NullPointerException) {
                Log.e(TAG, "Null Pointer Exception adding Wi-Fi networks" + PhotoSyncApp.getExceptionMessage(exception, ": "))
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Null Pointer Exception adding Wi-Fi networks" + PhotoSyncApp.getExceptionMessage(exception, ": "))
            } catch (e: SecurityException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Security Exception: "))
            }
        }
    }

    /**
     * requireArguments is only reached when arguments is non-null, so a missing bundle gives false
     * instead of throwing.
     */
    private fun isIntroduction(): Boolean {
        return (arguments != null && requireArguments().getBoolean("isAutotransferIntro", false))
    }

    /**
     * Renders networks into screen. It first removes every preference whose key starts with
     * "wifi_", then adds one CustomPreference per entry in list order, each with its own click
     * handler.
     */
    private fun addWifiNetworks(screen: PreferenceScreen) {

        activity?.let { activity ->

            // Remove existing network preferences so they can be re-added. This is necessary since the
            // preference hierarchy has to be completely rebuilt again to reflect the available
            // networks.
            var i = screen.preferenceCount - 1
            // Walks from the last index down so that a removal never shifts an index still to be
            // checked. With four preferences, indices 3, 2, 1 and 0 are checked in turn, and
            // removing index 3 leaves 0 to 2 where they were.
            while (i >= 0) {
                screen.getPreference(i)?.key?.let { preferenceKey ->
                    if (preferenceKey.startsWith("wifi_")) {
                        screen.removePreference(screen.getPreference(i))
                    }
                }
                i--
            }

            // If reading the connection info throws a SecurityException or a NullPointerException,
            // the error is logged and currentSSID keeps its initial value.
            var currentSSID = ""
            try {
                wifi?.let { wifi ->
                    currentSSID = wifi.connectionInfo.ssid.replace("\"", "").trim()
                }
            } catch (e: SecurityException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo+PhotoSyncApp.getExceptionMessage(e,"Security Exception: "))
            } catch (exception: NullPointerException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo+PhotoSyncApp.getExceptionMessage(exception,"Null Pointer Exception reading current SSID ${wifi?.connectionInfo?.ssid}: "))
            }

            for (network in networks) {

                val preferenceCategory = CustomPreference(activity)
                // This key prefix is what the removal loop matches, so each rebuild replaces every
                // network entry. Keys cannot repeat, because networks holds each SSID only once.
                preferenceCategory.key = "wifi_${network.SSID}"
                preferenceCategory.title = if (network.SSID == "*") resources.getString(R.string.wifi_network_any) else network.SSID

                // For in-range entries, the summary reads secured when capabilities contain "WEP"
                // or "WPA" and open otherwise; connected overrides both when the SSID equals
                // currentSSID. For out-of-range entries, it reads available for BSSID "*", not in
                // range for any other BSSID, and is left unset for a null BSSID.
                if (network.inRange) {
                    network.capabilities?.let { secured ->
                        if (secured.contains("WEP") || secured.contains("WPA")) preferenceCategory.summary = resources.getString(R.string.wifi_secured) else preferenceCategory.summary = resources.getString(R.string.wifi_open)
                    }
                    if (currentSSID == network.SSID) preferenceCategory.summary = resources.getString(R.string.wifi_connected)
                } else {
                    network.BSSID?.let {
                        if (it == "*") {
                            preferenceCategory.summary = resources.getString(R.string.available)
                        } else {
                            preferenceCategory.summary = resources.getString(R.string.not_in_range)
                        }
                    }
                }

                // The handler captures this entry's network, so each preference stores its own
                // SSID.
                preferenceCategory.setOnClickListener(object : View.OnClickListener {

                    override fun onClick(v: View?) {

                        // Store the selected Wifi network in the preferences
                        val selectedAutotransferSetting = PhotoSyncApp.getCurrentAutotransferSetting()
                        // Without a current autotransfer setting nothing is stored, but the
                        // permission and navigation steps below still run.
                        selectedAutotransferSetting?.let { setting ->
                            if (selectionForWaitForWifi) {
                                PhotoSyncPrefs.addWifiNetworkToAutotransferWaitForWifi(network.SSID, setting)
                            } else {
                                PhotoSyncPrefs.addWifiNetworkToAutotransfer(network.SSID, setting)
                            }
                        }

                        // Permission requests are only needed for a specific network
                        if (network.SSID != "*") {

                            // Check and if necessary request location permissions
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Navigation waits on a permission request only when a specific
                                // SSID was picked on Android 10 or later and background location
                                // is not granted. Every other case goes straight to
                                // gotoNextScreen.
                                if (activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    if (this@AutoTransferWifiFragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

                                        var finalPermissionDescription = resourceTranslation(R.string.permission_location_always)
                                        // On Android 11 and later, the message uses the system's
                                        // label for the background option instead of the app's own
                                        // string.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            finalPermissionDescription = activity.packageManager.backgroundPermissionOptionLabel.toString()
                                        }

                                        val dialogBundle = Bundle().apply {
                                            putString("ttitle", resourceTranslation(R.string.permission_request))
                                            putString(
                                                "tmessage",
                                                String.format(
                                                    resourceTranslation(R.string.permission_request_wifi_location_background),
                                                    PhotoSyncPrefs.appName(),
                                                    finalPermissionDescription
                                                )
                                            )
                                            putString("tpositive", resourceTranslation(R.string.ok))
                                            putInt("dialogtype", 0)
                                        }
                                        // The dialog's answer arrives at
                                        // wifiLocationBackgroundResultContract, which proceeds to
                                        // the system request only for result code 10.
                                        this@AutoTransferWifiFragment.activity?.let {
                                            startAlertDialogFor(it, wifiLocationBackgroundResultContract, dialogBundle)
                                        }
                                    } else {
                                        // When no rationale is needed, the system request is made
                                        // directly, and its callback calls gotoNextScreen.
                                        backgroundLocationContract.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                    }
                                } else {
                                    gotoNextScreen()
                                }
                            } else {
                                gotoNextScreen()
                            }
                        } else {
                            gotoNextScreen()
                        }
                    }
                })
                screen.addPreference(preferenceCategory)
            }
        }
    }

    /**
     * In the introduction flow, it turns pref_key_auto_transfer on and pushes AutoTransferFragment
     * with the arguments copied and configStep incremented. Otherwise it goes back one level via
     * popOrClose(1). Both branches cast the host to CustomSettingsActivity, and the cast throws a
     * ClassCastException for any other activity.
     */
    fun gotoNextScreen() {
        activity?.let { activity ->
            if (isIntroduction()) {
                // Go the the next screen in the introduction
                PhotoSyncPrefs.setBoolPreference("pref_key_auto_transfer", true)
                val newBundle = Bundle()
                arguments?.let {
                    if (it.getBoolean("isAutotransferIntro", false)) {
                        newBundle.putAll(it)
                        // Counts on from the current value, which defaults to 0: a bundle with
                        // configStep 2 yields 3, and one without configStep yields 1.
                        newBundle.putInt("configStep", (it.getInt("configStep", 0) + 1))
                    }
                }
                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(AutoTransferFragment::class.java.name, newBundle)
            } else {
                (activity as CustomSettingsActivity).popOrClose(1)
            }
        }
    }

    /**
     * Called immediately after [onCreateView][.onCreateView]
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     * @param view The View returned by [onCreateView][.onCreateView].
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing coarse or a missing fine permission triggers the request, but the rationale
        // decision looks only at coarse location. The dialog path continues through
        // locationPermissionResultContract, while the direct path asks for both permissions at
        // once.
        activity?.let { activity ->
            // Check and if necessary request location permissions
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    val dialogBundle = Bundle().apply {
                        putString("ttitle", resourceTranslation(R.string.permission_request))
                        putString("tmessage", String.format(resourceTranslation(R.string.permission_request_wifi_location), PhotoSyncPrefs.appName()))
                        putString("tpositive", resourceTranslation(R.string.ok))
                        putInt("dialogtype", 0)
                    }
                    activity?.let {
                        startAlertDialogFor(it, locationPermissionResultContract, dialogBundle)
                    }
                } else {
                    this.locationPermissionContract.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
                }
            }

            // Registered on the default shared preferences whatever the permission outcome.
            PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this)
        }
    }

    /**
     * Registered as a property initializer, so it already exists when onCreate's dialog callback
     * and onViewCreated launch it.
     */
    val locationPermissionContract = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionMap ->
        var granted = false
        // A single grant is enough: coarse granted with fine denied still triggers a rebuild.
        for ((_, value) in permissionMap) {
            if (value) granted = true
        }
        // The rebuild is posted to uiScope and reuses root, the screen built in onCreate.
        if (granted) {
            try {
                uiScope.launch {
                    root?.let {
                        fillNetworks(it)
                        addWifiNetworks(it)
                    }
                }
            } catch (e: SecurityException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo+ PhotoSyncApp.getExceptionMessage(e, "Error requesting permissions for background location access: "))
            }
        }
    }

    /**
     * Runs when the background-location request returns. As long as an activity is attached, it
     * moves on through gotoNextScreen whatever the user chose; the selection was already stored
     * before the request.
     */
    val backgroundLocationContract = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        activity?.let {
            gotoNextScreen()
        }
    }

    /**
     * Sets the action bar title and registers the listener on every resume, matching the
     * unregister in onPause.
     */
    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.wifi_network), true, false)
        preferenceScreen?.let {
            it.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.let {
            it.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }
        // Calls PhotoSyncPrefs.save on every pause, after any SSID a click stored through
        // PhotoSyncPrefs.
        PhotoSyncPrefs.save()
    }

    /**
     * Called when a shared preference is changed, added, or removed. This
     * may be called even if a preference is set to its existing value.
     *
     *
     * This callback will be run on your main thread.
     *
     * @param sharedPreferences The [SharedPreferences] that received
     * the change.
     * @param key The key of the preference that was changed, added, or
     * removed.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Each scan-results broadcast rebuilds both the list and the preferences on uiScope; nothing
     * happens while root is null.
     */
    private inner class WifiChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            uiScope.launch {
                root?.let {
                    fillNetworks(it)
                    addWifiNetworks(it)
                }
            }
        }
    }

    /**
     * SSID "*" marks the any-network entry. BSSID, capabilities, frequency and level carry scan
     * data only for scan results; configured networks get null and 0.
     */
    inner class WifiNetwork(var SSID: String, var BSSID: String?, var inRange: Boolean, var frequency: Int, var level: Int, var capabilities: String?)

    companion object {

        /**
         * Tag used for both the android Log output and the log4j logger.
         */
        protected val TAG: String = "AutoTransferWifiFragment"
        /**
         * Argument key read in onCreate to set selectionForWaitForWifi.
         */
        val NETWORK_SELECTION_WAIT_FOR_WIFI = "network_wait_for_wifi"

    }
}
