/*
 * Builds a preference screen that lists the auto-transfer trigger types and, when one is tapped,
 * records that type on the current auto-transfer setting and moves on to the next settings screen.
 * Wi-Fi and location triggers first go through a location-permission flow. A check method stores a
 * PermissionRequestListener, then either shows a rationale dialog through an
 * ActivityResultLauncher or starts the system permission request directly. The asynchronous result
 * callbacks later call that stored listener. All launchers are registered during construction or
 * in onCreate, before the fragment starts, as the Activity Result API requires. Shared preference
 * listening is attached on resume and detached on pause, where PhotoSyncPrefs is also saved.
 */
package com.elsavo.photosync.settings.fragments

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.PlayServicesHelper
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.PermissionRequestListener
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

class AutoTransferTypesFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Category that holds the trigger entries; addTypes creates a new one on every rebuild, and
     * while it is null the add*Transfer methods attach nothing.
     */
    private var autotransferCat: CustomPreferenceCategory? = null

    /**
     * Receives the result of the Wi-Fi rationale dialog. It is assigned in onCreate, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var wifiLocationPermissionResultContract: ActivityResultLauncher<Intent>

    /**
     * Receives the result of the Wi-Fi "permission not granted" dialog and reports failure to
     * wifiCheckListener.
     */
    lateinit var permissionRequestNotGrantedResultContract: ActivityResultLauncher<Intent>

    /**
     * Geofence counterpart of permissionRequestNotGrantedResultContract, reporting failure to
     * geofenceCheckListener.
     */
    lateinit var geofencePermissionRequestNotGrantedResultContract: ActivityResultLauncher<Intent>

    /**
     * Receives the result of the location-trigger rationale dialog, which may start the geofence
     * permission request.
     */
    private lateinit var geofenceLocationPermissionResultContract: ActivityResultLauncher<Intent>

    /**
     * Set by checkWiFiLocationPermissionsIfNecessary and read later by the asynchronous callbacks.
     * A second check made before the first one finishes replaces it, so the earlier listener is
     * never called.
     */
    private var wifiCheckListener: PermissionRequestListener? = null

    /**
     * Set by checkGeofenceLocationPermissionsIfNecessary and read by the geofence callbacks, with
     * the same replacement behaviour as wifiCheckListener.
     */
    private var geofenceCheckListener: PermissionRequestListener? = null

    /**
     * Registered in a property initializer, so registration happens at construction, before the
     * fragment reaches STARTED. The callback gets a map from permission name to whether it was
     * granted.
     */
    val locationPermissionRequestForWifi = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions())
    { permissions ->
        when {
            // Either permission counts as success. Fine location is tested first, then coarse.
            // Example: the user grants only approximate location, so the map is {FINE=false,
            // COARSE=true}, and the second branch calls the same listener.
            permissions.getOrDefault(android.Manifest.permission.ACCESS_FINE_LOCATION, false) -> {
                wifiCheckListener?.onPermissionRequestSuccess()
            }

            permissions.getOrDefault(android.Manifest.permission.ACCESS_COARSE_LOCATION, false) -> {
                wifiCheckListener?.onPermissionRequestSuccess()
            }

            else -> {
                // Neither permission was granted, and a missing key counts as false through
                // getOrDefault. An error dialog is then built. The nested let blocks only re-bind
                // the same activity.
                this@AutoTransferTypesFragment.activity?.let { activity ->
                    activity.let {
                        var textBundle = Bundle()
                        textBundle.putString(
                            "ttitle",
                            resourceTranslation(R.string.error)
                        )
                        textBundle.putString(
                            "tmessage", resourceTranslation(
                                R.string.permission_request_no_permission_granted
                            )
                        )

                        textBundle.putString(
                            "tpositive", resourceTranslation(R.string.cancel)
                        )

                        // The four bundle values are handed to startAlertDialogFor together with
                        // the launcher that will receive the dialog's result.
                        textBundle.putInt("dialogtype", 2)
                        activity.let { activity ->
                            startAlertDialogFor(
                                activity,
                                permissionRequestNotGrantedResultContract,
                                textBundle
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Same logic as locationPermissionRequestForWifi, but it reports to geofenceCheckListener and
     * uses the geofence denial launcher.
     */
    val locationPermissionRequestForGeofence = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions())
    { permissions ->
        when {
            permissions.getOrDefault(android.Manifest.permission.ACCESS_FINE_LOCATION, false) -> {
                geofenceCheckListener?.onPermissionRequestSuccess()
            }

            permissions.getOrDefault(android.Manifest.permission.ACCESS_COARSE_LOCATION, false) -> {
                geofenceCheckListener?.onPermissionRequestSuccess()
            }

            else -> {
                // No location permission at all: shows the error dialog, whose result goes to
                // geofencePermissionRequestNotGrantedResultContract.
                this@AutoTransferTypesFragment.activity?.let { activity ->
                    activity.let {
                        var textBundle = Bundle()
                        textBundle.putString(
                            "ttitle",
                            resourceTranslation(R.string.error)
                        )
                        textBundle.putString(
                            "tmessage", resourceTranslation(
                                R.string.permission_request_no_permission_granted
                            )
                        )

                        textBundle.putString(
                            "tpositive", resourceTranslation(R.string.cancel)
                        )

                        textBundle.putInt("dialogtype", 2)
                        activity.let { activity ->
                            startAlertDialogFor(
                                activity,
                                geofencePermissionRequestNotGrantedResultContract,
                                textBundle
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the screen before anything else, then registers the four dialog-result launchers.
     * Registration must happen here or earlier, because the Activity Result API rejects
     * registration once the fragment has started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When there is no activity, createPreferenceHierarchy returns whatever root already held,
        // which may be null.
        preferenceScreen = createPreferenceHierarchy()

        // Only result code 10 from the rationale dialog goes on to the system prompt. Any other
        // code ends the flow without calling wifiCheckListener.
        wifiLocationPermissionResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    locationPermissionRequestForWifi.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            }

        // Result code 10 from the denial dialog is passed on as onPermissionRequestFailure. Other
        // codes call nothing.
        permissionRequestNotGrantedResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    wifiCheckListener?.onPermissionRequestFailure()
                }
            }

        // Geofence counterpart of wifiLocationPermissionResultContract: result code 10 starts the
        // geofence permission request.
        geofenceLocationPermissionResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    locationPermissionRequestForGeofence.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            }

        // Result code 10 from the geofence denial dialog is passed on as geofenceCheckListener's
        // failure.
        geofencePermissionRequestNotGrantedResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    geofenceCheckListener?.onPermissionRequestFailure()
                }
            }
    }

    /**
     * Listening starts once the view exists. onResume registers this listener again after each
     * pause.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Exposes the fixed fragment tag through getTAG.
     */
    companion object {
        private const val TAG = "AutoTransferTypesFragment"
        fun getTAG(): String {
            return TAG
        }
    }

    /**
     * Re-registers the listener because onPause removes it.
     */
    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.auto_transfer), true, false)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Detaches the listener and then persists PhotoSyncPrefs, so changes such as the auto-transfer
     * flag set in gotoNextFragment are saved when leaving.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * Returns false when arguments is null or when the flag is absent.
     */
    private fun isIntroduction(): Boolean = arguments?.getBoolean("isAutotransferIntro", false) ?: false

    /**
     * Refreshes services, then either advances the introduction to the screen that fits the chosen
     * type, or leaves through popOrClose when not in the introduction or when arguments is null.
     */
    private fun gotoNextFragment() {
        // Runs before navigation, after addAutotransfer has changed the current setting.
        PhotoSyncApp.updateServices()

        activity?.let { activity ->
            arguments?.let {
                if (isIntroduction()) {
                    // we came from the introduction, skip to the next screen
                    val bundle = Bundle()
                    // Copies every argument, including isAutotransferIntro, so the next screen
                    // also sees the introduction flag. Example: configStep 2 becomes 3; a missing
                    // configStep becomes 1.
                    bundle.putAll(arguments)
                    var configStep = arguments?.getInt("configStep", 0) ?: 0
                    configStep++
                    bundle.putInt("configStep", configStep)
                    // The branch follows the transfertype that addAutotransfer just stored: 1
                    // opens the Wi-Fi screen, 2 opens AutoTransferFragment and 4 opens the
                    // schedule screen.
                    when (PhotoSyncApp.getCurrentAutotransferSetting()?.transfertype) {
                        // Wi-Fi
                        1 -> {
                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                AutoTransferWifiFragment::class.java.name,
                                bundle
                            )
                        }

                        // location
                        2 -> {
                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                AutoTransferFragment::class.java.name,
                                bundle
                            )
                        }

                        // schedule
                        4 -> {
                            (activity as SettingsActivity).pushPreferenceFragmentWithClassname(
                                AutoTransferScheduleAddBasisFragment::class.java.name,
                                bundle
                            )
                        }

                        else -> {
                            // Types 0 and 3, or a null current setting, land here. This branch
                            // turns on pref_key_auto_transfer before opening AutoTransferFragment,
                            // which the type-2 branch does not do.
                            PhotoSyncPrefs.setBoolPreference(
                                "pref_key_auto_transfer",
                                true
                            )
                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                AutoTransferFragment::class.java.name,
                                bundle
                            )
                        }
                    }
                } else {
                    // means we are not in the introduction. So we just have to close the settingsactivity
                    (activity as CustomSettingsActivity).popOrClose()
                }
            } ?: run {
                // arguments is null, so close (and pop) settings
                (activity as CustomSettingsActivity).popOrClose()
            }
        }
    }

    /**
     * Stores the listener first so that the asynchronous callbacks can reach it. If both location
     * permissions are already granted, success is reported right away. With no activity, nothing
     * happens and the listener is never called.
     */
    private fun checkWiFiLocationPermissionsIfNecessary(checkListener: PermissionRequestListener) {
        wifiCheckListener = checkListener
        activity?.let { activity ->
            if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
                activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Android returns true here after an earlier denial that did not block further
                // prompts. In that case an explanatory dialog appears first, and its result code
                // 10 leads to the permission request.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    val textBundle = Bundle()
                    textBundle.putString(
                        "ttitle",
                        resourceTranslation(R.string.permission_request)
                    )
                    // The app name fills the placeholder of the Wi-Fi location message resource.
                    val wifiString = String.format(
                        resourceTranslation(R.string.permission_request_wifi_location),
                        PhotoSyncPrefs.appName()
                    )
                    textBundle.putString("tmessage", wifiString)

                    textBundle.putString("tpositive", resourceTranslation(R.string.ok))

                    // Same bundle keys as the error dialog, but with a different dialog type and
                    // the rationale launcher as receiver.
                    textBundle.putInt("dialogtype", 0)
                    this@AutoTransferTypesFragment.activity?.let { activity ->
                        activity.let {
                            startAlertDialogFor(
                                it,
                                wifiLocationPermissionResultContract,
                                textBundle
                            )
                        }
                    }
                } else {
                    // Permission is not granted
                    locationPermissionRequestForWifi.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            } else {
                // Both permissions are already held, so success is reported synchronously, inside
                // the click handling.
                wifiCheckListener?.let { listener ->
                    listener.onPermissionRequestSuccess()
                }
            }
        }
    }

    /**
     * Geofence counterpart of checkWiFiLocationPermissionsIfNecessary. Only the message resource,
     * the launchers and the stored listener differ.
     */
    private fun checkGeofenceLocationPermissionsIfNecessary(checkListener: PermissionRequestListener) {
        geofenceCheckListener = checkListener
        activity?.let { activity ->
            if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
                activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

                // A rationale is shown first when Android requests one. Otherwise the system
                // prompt is launched directly.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    val textBundle = Bundle()
                    textBundle.putString(
                        "ttitle",
                        resourceTranslation(R.string.permission_request)
                    )
                    // The app name fills the placeholder of the coarse-location message resource.
                    val locationString = String.format(
                        resourceTranslation(R.string.permission_request_coarse_location),
                        PhotoSyncPrefs.appName()
                    )
                    textBundle.putString("tmessage", locationString)

                    textBundle.putString("tpositive", resourceTranslation(R.string.ok))

                    textBundle.putInt("dialogtype", 0)
                    this@AutoTransferTypesFragment.activity?.let { activity ->
                        activity.let {
                            startAlertDialogFor(
                                it,
                                geofenceLocationPermissionResultContract,
                                textBundle
                            )
                        }
                    }
                } else {
                    // Permission is not granted
                    locationPermissionRequestForGeofence.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            } else {
                // Both permissions are already held, so success is reported immediately.
                geofenceCheckListener?.let { listener ->
                    listener.onPermissionRequestSuccess()
                }
            }
        }
    }

    /**
     * Types 1 and 2 record the type and navigate only after a successful permission check. All
     * other types do so at once. Example: tapping the schedule entry passes 4 and goes straight to
     * addAutotransfer(4).
     */
    protected fun addNewAutotransfer(type: Int) {
        when (type) {
            // Wi-Fi
            1 -> {
                checkWiFiLocationPermissionsIfNecessary(object :
                    PermissionRequestListener {
                    override fun onPermissionRequestSuccess() {
                        addAutotransfer(type)
                        gotoNextFragment()
                    }

                    override fun onPermissionRequestFailure() {

                    }
                })
            }
            // location
            2 -> {
                checkGeofenceLocationPermissionsIfNecessary(object :
                    PermissionRequestListener {
                    override fun onPermissionRequestSuccess() {
                        addAutotransfer(type)
                        gotoNextFragment()
                    }

                    override fun onPermissionRequestFailure() {

                    }
                })
            }
            else -> {
                addAutotransfer(type)
                gotoNextFragment()
            }
        }
    }

    /**
     * Changes the type on the existing current setting and returns when save() yields a non-null
     * value. When there is no current setting, or save() yields null, a new setting is created for
     * the type.
     */
    private fun addAutotransfer(type: Int) {
        if (PhotoSyncApp.getCurrentAutotransferSetting() != null) {
            // we have an existing setting
            PhotoSyncApp.getCurrentAutotransferSetting()?.transfertype = type
            if (PhotoSyncApp.getCurrentAutotransferSetting()?.save() != null) {
                return
            }
        }
        // the current autotransfer is not yet initialized. We need to create a basic setting
        AppPreferences.addNewAutotransfer(type)
        // The newly created setting becomes the current one. If getAutotransfer returns null, the
        // current setting is left unchanged.
        AppPreferences.getAutotransfer()?.also { transfer ->
            PhotoSyncApp.setCurrentAutotransferSetting(transfer)
        }
    }

    /**
     * Assigns the inherited root and fills it through addTypes. Without an activity, no new screen
     * is created.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)

            addTypes()
        }

        return root
    }

    /**
     * The icon comes from the light/dark pair chosen by the theme. A click starts the Wi-Fi flow
     * with type 1.
     */
    protected fun addWiFiTransfer() {

        activity?.also {
            val pref = CustomPreference(it, 1)
            pref.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.settings_autotransfer_wifi_light, R.drawable.settings_autotransfer_wifi_dark))
            pref.setTitle(R.string.autotransfer_type_executed)
            pref.setSummary(R.string.autotransfer_type_wifi)
            pref.key = "autotransfer_type_wifi"
            pref.setOnClickListener {
                addNewAutotransfer(1)
            }
            autotransferCat?.addPreference(pref)
        }
        return
    }

    /**
     * Without Google Play services this entry is not added, so type 2 cannot be chosen from this
     * screen.
     */
    protected fun addLocationTransfer() {
        if (!PlayServicesHelper.hasGooglePlayServices()) {
            return
        }
        activity?.also {
            val pref = CustomPreference(it, 1)
            pref.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.settings_autotransfer_location_light, R.drawable.settings_autotransfer_location_dark))
            pref.setTitle(R.string.autotransfer_type_executed)
            pref.setSummary(R.string.autotransfer_type_location)
            pref.key = "autotransfer_type_location"
            pref.setOnClickListener {
                addNewAutotransfer(2)
            }
            autotransferCat?.addPreference(pref)
        }
        return
    }

    /**
     * A click adds type 0 with no permission check, and navigation then takes the default branch
     * of gotoNextFragment.
     */
    protected fun addPhotoTransfer() {
        activity?.also {
            val pref = CustomPreference(it, 1)
            pref.setTitle(R.string.autotransfer_type_executed)
            pref.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.settings_autotransfer_photo_light, R.drawable.settings_autotransfer_photo_dark))
            pref.setSummary(R.string.autotransfer_type_photos)
            pref.key = "autotransfer_type_photos"
            pref.setOnClickListener {
                addNewAutotransfer(0)
            }
            autotransferCat?.addPreference(pref)
        }
        return
    }

    /**
     * A click adds type 4, which opens the schedule screen during the introduction.
     */
    protected fun addScheduledTransfer() {
        activity?.also {
            val pref = CustomPreference(it, 1)
            pref.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.settings_autotransfer_schedule_light, R.drawable.settings_autotransfer_schedule_dark))
            pref.setTitle(R.string.autotransfer_type_executed)
            pref.setSummary(R.string.autotransfer_type_schedule)
            pref.key = "autotransfer_type_schedule"
            pref.setOnClickListener {
                addNewAutotransfer(4)
            }
            autotransferCat?.addPreference(pref)
        }
        return
    }

    /**
     * A click adds type 3, which also falls to the default branch of gotoNextFragment.
     */
    protected fun addChargingTransfer() {
        activity?.also {
            val pref = CustomPreference(it, 1)
            pref.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.settings_autotransfer_charging_light, R.drawable.settings_autotransfer_charging_dark))
            pref.setTitle(R.string.autotransfer_type_executed)
            pref.setSummary(R.string.autotransfer_type_charging)
            pref.key = "autotransfer_type_charging"
            pref.setOnClickListener {
                addNewAutotransfer(3)
            }
            autotransferCat?.addPreference(pref)
        }
        return
    }

    /**
     * Clears root so that a rebuild never duplicates entries, then adds a new category and fills
     * it. The call order sets the display order: Wi-Fi, location, schedule, photos, charging. If
     * root is null, the category is created but not attached.
     */
    fun addTypes() {
        root?.removeAll()
        activity?.also {
            autotransferCat = CustomPreferenceCategory(it)
            autotransferCat?.setTitle(R.string.select_autotransfer_trigger)
            autotransferCat?.also { cat ->
                root?.addPreference(cat)
            }

        }
        addWiFiTransfer()
        addLocationTransfer()
        addScheduledTransfer()
        addPhotoTransfer()
        addChargingTransfer()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }
}
