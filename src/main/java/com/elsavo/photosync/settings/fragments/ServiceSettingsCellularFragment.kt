/*
 * Builds and maintains the cellular-network settings screen for one service configuration, taken
 * from PhotoSyncApp.settingsServiceConfiguration. addEntries rebuilds the whole preference tree
 * from the per-service values in PhotoSyncPrefs. populateSettings re-reads those values into the
 * rows that exist. The screen works as a two-way mirror: switches write to SharedPreferences under
 * keys passed through customizeKey, and onSharedPreferenceChanged copies each change back into the
 * per-service store or ServiceConfiguration fields, then saves. The change listener is registered
 * in onViewCreated and onResume and removed in onPause, and the screen is rebuilt whenever the
 * fragment resumes or comes back to the top of the back stack.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceScreen

import com.elsavo.extensions.cellularTransferPhotos
import com.elsavo.extensions.cellularTransferSizeAsString
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference

import kotlinx.coroutines.launch

/**
 * Subclass of ServiceSettingsFragment that also listens for SharedPreferences changes. The root,
 * serviceConfiguration, service and uiScope it uses are inherited members.
 */
class ServiceSettingsCellularFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Falls back to the translated "cellular" string when no "title" argument is supplied in
     * onCreate.
     */
    var actionbarTitle: String =
        R.string.cellular.resourceTranslation()

    /**
     * Base names for the switch and row keys. Each is passed through customizeKey before it is
     * used as a Preference key or a SharedPreferences key. The per-service store is addressed by
     * separate literal names, mostly lowercase. The load-during-scrolling and playback-as-stream
     * values are the exception: they reuse these uppercase strings.
     */
    companion object {
        const val PREF_KEY_SERVICE_CELLULAR_LOAD_DURING_SCROLLING =
            "PREF_KEY_SERVICE_CELLULAR_LOAD_DURING_SCROLLING"
        const val PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS =
            "PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS"
        const val PREF_KEY_SERVICE_CELLULAR_LOCATION_DATA =
            "PREF_KEY_SERVICE_CELLULAR_LOCATION_DATA"
        const val PREF_KEY_SERVICE_CELLULAR_MEDIA_SKIPPED_WARNING =
            "PREF_KEY_SERVICE_CELLULAR_MEDIA_SKIPPED_WARNING"
        const val PREF_KEY_SERVICE_CELLULAR_PHOTOS_TRANSFER_PHOTOS =
            "PREF_KEY_SERVICE_CELLULAR_PHOTOS_TRANSFER_PHOTOS"
        const val PREF_KEY_SERVICE_CELLULAR_PLAYBACK_VIDEOS_AS_STREAM =
            "PREF_KEY_SERVICE_CELLULAR_PLAYBACK_VIDEOS_AS_STREAM"
        const val PREF_KEY_SERVICE_CELLULAR_TRANSFER_SCREENSHOTS =
            "PREF_KEY_SERVICE_CELLULAR_TRANSFER_SCREENSHOTS"
        const val PREF_KEY_SERVICE_CELLULAR_TRANSFER_VIDEOS =
            "PREF_KEY_SERVICE_CELLULAR_TRANSFER_VIDEOS"
        const val PREF_KEY_SERVICE_CELLULAR_WHATSAPP =
            "PREF_KEY_SERVICE_CELLULAR_WHATSAPP"
    }

    /**
     * serviceConfiguration must be set before createPreferenceHierarchy runs, because addEntries
     * adds nothing while it is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        val arguments: Bundle? = this.arguments
        if (arguments != null) {
            // The default argument keeps the current title when the bundle has no "title" entry.
            this.actionbarTitle = arguments.getString("title", this.actionbarTitle)
        }
        // With no activity attached, createPreferenceHierarchy returns whatever root already
        // holds, which may be null.
        this.preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates a fresh screen and stores it in the inherited root, so that later rebuilds from
     * callOnResume and the transfer-photos handler refill this same screen.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity: FragmentActivity? = this.activity
        if (activity != null) {
            // The screen is created from the fragment's preferenceManager, so its rows share the
            // manager's SharedPreferences. That is where the switches persist their customized
            // keys and where the change listener is registered.
            this.root = this.preferenceManager.createPreferenceScreen(activity)
            val root: PreferenceScreen? = this.root
            if (root != null) {
                addEntries(root)
            }
        }
        // Returns the root field rather than a local value, so a previously built screen is
        // returned when activity is null.
        return root
    }

    /**
     * Rebuilds every row from the current per-service values. It does nothing unless both activity
     * and serviceConfiguration are non-null. The layout is: a photos category, a videos category,
     * a general category, and a thumbnails category that appears only for web services.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val activity: FragmentActivity? = this.activity
        if (activity != null) {
            val serviceConfiguration: ServiceConfiguration? = this.serviceConfiguration
            if (serviceConfiguration != null) {
                // Clearing the screen first lets this method be called repeatedly from
                // callOnResume and the transfer-photos handler without duplicating rows.
                screen.removeAll()
                val category1 = CustomPreferenceCategory(activity)
                category1.setTitle(R.string.photos)
                screen.addPreference(category1)
                val pref1 = CustomSwitchPreference(activity)
                // The switch's own key and the per-service name differ. The displayed state is
                // read from the per-service store, and onSharedPreferenceChanged writes changes
                // back to that store.
                pref1.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_PHOTOS_TRANSFER_PHOTOS)
                pref1.default = true
                pref1.setTitle(R.string.transfer_photos)
                pref1.isChecked = PhotoSyncPrefs.getBooleanPreference(
                    serviceConfiguration,
                    "pref_key_service_cellular_transfer_photos",
                    true
                )
                screen.addPreference(pref1)
                // The photo quality, screenshots, raw/jpg and HEIF rows exist only while cellular
                // photo transfer is on. For example, after the transfer-photos switch is turned
                // off and the screen rebuilt, if cellularTransferPhotos() returns false, none of
                // these four rows are added. populateSettings then finds null for them and skips
                // them through its safe calls.
                if (serviceConfiguration.cellularTransferPhotos()) {
                    val pref2 = CustomPreference(activity)
                    pref2.key = customizeKey("pref_key_service_cellular_photos_photo_quality")
                    pref2.setHasChildren(true)
                    pref2.setTitle(R.string.photo_quality)
                    pref2.summary = serviceConfiguration.cellularTransferSizeAsString()
                    // The badge is only an inline marker on the row. The click listener below
                    // still opens the photo quality screen either way.
                    if (PhotoSyncPrefs.forceProRestrictions(service)) {
                        pref2.setShowProBadgeInline(true)
                    }
                    // Opens the photo quality sub-screen by class name with no arguments. Coming
                    // back from it triggers backStackChanged, which refreshes this row's summary.
                    pref2.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                ServiceSettingsCellularPhotoQualityFragment::class.java.name,
                                null
                            )
                        }
                    })
                    screen.addPreference(pref2)
                    val pref3 = CustomSwitchPreference(activity)
                    pref3.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_TRANSFER_SCREENSHOTS)
                    pref3.default = true
                    pref3.setTitle(R.string.screenshots)
                    pref3.isChecked = PhotoSyncPrefs.getBooleanPreference(
                        serviceConfiguration,
                        "pref_key_service_cellular_screenshots",
                        true
                    )
                    screen.addPreference(pref3)
                    val pref4 = CustomPreference(activity)
                    // This key string is spelled "callular", and populateSettings, the sub-screen
                    // key and the stored value all use the same spelling. Changing it here alone
                    // would break the lookups that depend on it.
                    pref4.key = customizeKey("pref_key_service_callular_rawjpg")
                    pref4.setHasChildren(true)
                    pref4.setTitle(R.string.rawjpg)
                    // The summary shows the translation of the stored value, which defaults to
                    // "rawjpg_both". populateSettings reformats it the same way.
                    pref4.summary = PhotoSyncPrefs.getStringPreference(
                        serviceConfiguration,
                        "pref_key_service_callular_rawjpg",
                        "rawjpg_both"
                    ).translationForResourceName(activity)
                    pref4.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                ServiceSettingsCellularRawJpgFragment::class.java.name,
                                null
                            )
                        }
                    })
                    screen.addPreference(pref4)
                    // The HEIF/JPEG row is added only on API level 27 or higher. On lower levels
                    // the findPreference call in populateSettings returns null.
                    if (Build.VERSION.SDK_INT >= 27) {
                        val pref25 = CustomPreference(activity)
                        pref25.key = customizeKey("pref_key_service_cellular_heifjpeg")
                        pref25.setHasChildren(true)
                        pref25.setTitle(R.string.heifjpeg)
                        pref25.summary = PhotoSyncPrefs.getStringPreference(
                            serviceConfiguration,
                            "pref_key_service_cellular_heifjpeg",
                            "off"
                        ).translationForResourceName(activity)
                        pref25.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(
                                    ServiceSettingsCellularHeifJpegFragment::class.java.name,
                                    null
                                )
                            }
                        })
                        screen.addPreference(pref25)
                    }
                }
                val category5 = CustomPreferenceCategory(activity)
                category5.setTitle(R.string.videos)
                screen.addPreference(category5)
                val pref16 = CustomSwitchPreference(activity)
                pref16.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_TRANSFER_VIDEOS)
                pref16.default = true
                pref16.setTitle(R.string.transfer_videos)
                // Unlike the photo switches, the video switch reads from the ServiceConfiguration
                // field, and its handler writes that field directly.
                pref16.isChecked = serviceConfiguration.transferVideoCellular
                screen.addPreference(pref16)
                val category3 = CustomPreferenceCategory(activity)
                category3.setTitle(R.string.general)
                screen.addPreference(category3)
                val pref5 = CustomSwitchPreference(activity)
                pref5.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_WHATSAPP)
                pref5.default = true
                pref5.setTitle(R.string.whatsapp)
                pref5.isChecked = PhotoSyncPrefs.getBooleanPreference(
                    serviceConfiguration, "pref_key_service_cellular_whatsapp", true
                )
                screen.addPreference(pref5)
                val locationDataPref = CustomSwitchPreference(activity)
                locationDataPref.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_LOCATION_DATA)
                locationDataPref.default = true
                locationDataPref.setTitle(R.string.location_data_gps)
                locationDataPref.isChecked = PhotoSyncPrefs.getBooleanPreference(
                    serviceConfiguration, "pref_key_service_cellular_location_data", true
                )
                screen.addPreference(locationDataPref)
                val skipWarningPref = CustomSwitchPreference(activity)
                skipWarningPref.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_MEDIA_SKIPPED_WARNING)
                skipWarningPref.default = true
                skipWarningPref.setTitle(R.string.media_skipped_warning)
                skipWarningPref.isChecked = PhotoSyncPrefs.getBooleanPreference(
                    serviceConfiguration,
                    "pref_key_service_cellular_media_skipped_warning",
                    true
                )
                screen.addPreference(skipWarningPref)
                // The thumbnail, scrolling and stream rows are added only for web services. For
                // other services the matching lookups in populateSettings find nothing.
                if (service.isWebService) {
                    val categoryThumbs = CustomPreferenceCategory(activity)
                    categoryThumbs.setTitle(R.string.thumbnails)
                    screen.addPreference(categoryThumbs)
                    // File services get a summary row that opens a sub-screen, while other web
                    // services get a direct switch. Both use the same key, so populateSettings has
                    // to pick the matching type with the same isFileService test.
                    if (service.isFileService()) {
                        val pref = CustomPreference(activity)
                        pref.setHasChildren(true)
                        pref.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS)
                        pref.setTitle(R.string.load_thumbnails)
                        pref.summary =
                            (if (serviceConfiguration.loadThumbnailsCellular) R.string.on else R.string.off).resourceTranslation()
                        pref.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                (activity as SettingsActivity).pushPreferenceFragmentWithClassname(
                                    ServiceSettingsCellularLoadThumbnailsFragment::class.java.name,
                                    null
                                )
                            }
                        })
                        screen.addPreference(pref)
                    } else {
                        // As a switch, this row writes its customized key, and the LOAD_THUMBNAILS
                        // branch of onSharedPreferenceChanged copies the value into
                        // loadThumbnailsCellular.
                        val pref = CustomSwitchPreference(activity)
                        pref.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS)
                        pref.default = true
                        pref.setTitle(R.string.load_thumbnails)
                        pref.isChecked = serviceConfiguration.loadThumbnailsCellular
                        screen.addPreference(pref)
                    }
                    val loadDuringScrollingPref = CustomSwitchPreference(activity)
                    loadDuringScrollingPref.key =
                        customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_DURING_SCROLLING)
                    loadDuringScrollingPref.default = true
                    loadDuringScrollingPref.setTitle(R.string.load_during_scrolling)
                    // This value and the playback-as-stream value below are stored in the
                    // per-service store under the uppercase constant strings, not lowercase names.
                    loadDuringScrollingPref.isChecked =
                        PhotoSyncPrefs.getBooleanPreference(
                            serviceConfiguration,
                            "PREF_KEY_SERVICE_CELLULAR_LOAD_DURING_SCROLLING",
                            true
                        )
                    screen.addPreference(loadDuringScrollingPref)
                    val playbackVideoAsStreamPref = CustomSwitchPreference(activity)
                    playbackVideoAsStreamPref.key =
                        customizeKey(PREF_KEY_SERVICE_CELLULAR_PLAYBACK_VIDEOS_AS_STREAM)
                    playbackVideoAsStreamPref.default = true
                    playbackVideoAsStreamPref.setTitle(R.string.playback_videos_as_stream)
                    playbackVideoAsStreamPref.isChecked =
                        PhotoSyncPrefs.getBooleanPreference(
                            serviceConfiguration,
                            "PREF_KEY_SERVICE_CELLULAR_PLAYBACK_VIDEOS_AS_STREAM",
                            true
                        )
                    screen.addPreference(playbackVideoAsStreamPref)
                }
            }
        }
    }

    /**
     * The listener is registered before populateSettings runs, so any SharedPreferences writes
     * made by populateSettings happen while this fragment is listening.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefs: SharedPreferences? = this.preferenceScreen?.sharedPreferences
        // Registration is repeated in onResume. Every registration is undone by the single
        // unregister in onPause.
        prefs?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    /**
     * Shared refresh used by onResume and by backStackChanged. It resets the action bar title,
     * rebuilds the rows in root, then re-reads their values. It does nothing to the rows if root
     * was never built.
     */
    private fun callOnResume() {
        setActionBar(this.actionbarTitle, true, false)
        val root: PreferenceScreen? = this.root
        if (root != null) {
            addEntries(root)
        }
        populateSettings()
    }

    /**
     * Refreshes only when this fragment is the top entry. That covers returning from the photo
     * quality, raw/jpg, HEIF or thumbnail sub-screens, whose changes must show in this screen's
     * summaries.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (this.onTopOfStack) {
            callOnResume()
        }
    }

    /**
     * The refresh runs before the listener is registered here, but onViewCreated has already
     * registered it on first display.
     */
    override fun onResume() {
        super.onResume()
        callOnResume()
        val prefs: SharedPreferences? = this.preferenceScreen?.sharedPreferences
        prefs?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Stops reacting to preference writes while paused, then persists PhotoSyncPrefs. Values
     * changed by the sub-screens are therefore saved when this screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        val prefs: SharedPreferences? = this.preferenceScreen?.sharedPreferences
        prefs?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * Copies one changed switch value into per-service storage. The key arriving here is the
     * customized key, so each branch compares against customizeKey(...) of a constant. Each branch
     * reads the new value back with getBoolPreference using a default of true. Unmatched keys
     * change nothing, but serviceConfiguration.save() still runs for them.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            val serviceConfiguration: ServiceConfiguration? = this.serviceConfiguration
            // Changes are ignored until serviceConfiguration is set, and removals with a null key
            // are ignored as well.
            if (serviceConfiguration != null && key != null) {
                findPreference<Preference>(key)
                when (key) {
                    // The video setting lives on ServiceConfiguration itself rather than in the
                    // per-service store. populateSettings mirrors it back into the customized key.
                    customizeKey(PREF_KEY_SERVICE_CELLULAR_TRANSFER_VIDEOS) -> {
                        serviceConfiguration.transferVideoCellular =
                            PhotoSyncPrefs.getBoolPreference(
                                key, true
                            )
                    }

                    // The load-during-scrolling switch is enabled only while thumbnails load over
                    // cellular, the same rule populateSettings applies on refresh. If the
                    // scrolling row is absent, the safe call skips it.
                    customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS) -> {
                        serviceConfiguration.loadThumbnailsCellular =
                            PhotoSyncPrefs.getBoolPreference(key, true)
                        findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_DURING_SCROLLING))
                            ?.isEnabled = serviceConfiguration.loadThumbnailsCellular
                    }

                    // The screenshot switch writes to the per-service name
                    // "pref_key_service_cellular_screenshots", the same name addEntries and
                    // populateSettings read.
                    customizeKey(PREF_KEY_SERVICE_CELLULAR_TRANSFER_SCREENSHOTS) -> {
                        PhotoSyncPrefs.setPreference(
                            serviceConfiguration,
                            "pref_key_service_cellular_screenshots",
                            PhotoSyncPrefs.getBoolPreference(key, true)
                        )
                    }

                    // Besides storing the value, this is the only switch whose change alters which
                    // rows exist.
                    customizeKey(PREF_KEY_SERVICE_CELLULAR_PHOTOS_TRANSFER_PHOTOS) -> {
                        PhotoSyncPrefs.setPreference(
                            serviceConfiguration,
                            "pref_key_service_cellular_transfer_photos",
                            PhotoSyncPrefs.getBoolPreference(key, true)
                        )
                        // Rebuild the screen so the photo options follow the switch
                        uiScope.launch {
                            // The coroutine reads root when it runs, so it rebuilds whatever
                            // screen root holds at that moment. It skips the rebuild if root is
                            // null.
                            val rootPreferenceScreen: PreferenceScreen? = root
                            if (rootPreferenceScreen != null) {
                                addEntries(rootPreferenceScreen)
                                populateSettings()
                            }
                        }
                    }

                    customizeKey(PREF_KEY_SERVICE_CELLULAR_WHATSAPP) -> {
                        PhotoSyncPrefs.setPreference(
                            serviceConfiguration,
                            "pref_key_service_cellular_whatsapp",
                            PhotoSyncPrefs.getBoolPreference(key, true)
                        )
                    }

                    customizeKey(PREF_KEY_SERVICE_CELLULAR_LOCATION_DATA) -> {
                        PhotoSyncPrefs.setPreference(
                            serviceConfiguration,
                            "pref_key_service_cellular_location_data",
                            PhotoSyncPrefs.getBoolPreference(key, true)
                        )
                    }

                    customizeKey(PREF_KEY_SERVICE_CELLULAR_MEDIA_SKIPPED_WARNING) -> {
                        PhotoSyncPrefs.setPreference(
                            serviceConfiguration,
                            "pref_key_service_cellular_media_skipped_warning",
                            PhotoSyncPrefs.getBoolPreference(key, true)
                        )
                    }

                    // The value is stored under the uppercase constant string itself, matching the
                    // name used for reading in addEntries and populateSettings.
                    customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_DURING_SCROLLING) -> {
                        PhotoSyncPrefs.setPreference(
                            serviceConfiguration,
                            "PREF_KEY_SERVICE_CELLULAR_LOAD_DURING_SCROLLING",
                            PhotoSyncPrefs.getBoolPreference(key, true)
                        )
                    }

                    customizeKey(PREF_KEY_SERVICE_CELLULAR_PLAYBACK_VIDEOS_AS_STREAM) -> {
                        PhotoSyncPrefs.setPreference(
                            serviceConfiguration,
                            "PREF_KEY_SERVICE_CELLULAR_PLAYBACK_VIDEOS_AS_STREAM",
                            PhotoSyncPrefs.getBoolPreference(key, true)
                        )
                    }
                }
                // Runs after every handled or unhandled key, so ServiceConfiguration is saved on
                // each preference change that reaches this point.
                serviceConfiguration.save()
            }
        } catch (ignored: NumberFormatException) {
        }
    }

    /**
     * Pushes current per-service values into the rows that exist, using safe calls so rows absent
     * from this build are skipped. For some keys it first copies the value into SharedPreferences
     * under the customized key, so the row's own stored state matches.
     */
    override fun populateSettings() {
        // Returns without touching anything when detached, since the translations below need the
        // activity.
        val activity: FragmentActivity = this.activity ?: return
        val serviceConfiguration: ServiceConfiguration? = this.serviceConfiguration
        if (serviceConfiguration != null) {
            // Copies the per-service raw/jpg choice, default "rawjpg_both", into SharedPreferences
            // under the customized row key.
            PhotoSyncPrefs.setStringPreference(
                customizeKey("pref_key_service_callular_rawjpg"), PhotoSyncPrefs.getStringPreference(
                    serviceConfiguration,
                    "pref_key_service_callular_rawjpg",
                    "rawjpg_both"
                )
            )
            // Re-applies the per-service transfer-photos flag to the switch in case its stored
            // state differs.
            val photoPref: CustomSwitchPreference? =
                findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_CELLULAR_PHOTOS_TRANSFER_PHOTOS))
            photoPref?.isChecked = PhotoSyncPrefs.getBooleanPreference(
                serviceConfiguration,
                "pref_key_service_cellular_transfer_photos",
                true
            )
            // The photo quality summary is recomputed so a value chosen in the sub-screen shows
            // after returning.
            val photoQualityPref: Preference? =
                findPreference<Preference>(
                    customizeKey(
                        "pref_key_service_cellular_photos_photo_quality"
                    )
                )
            photoQualityPref?.summary =
                serviceConfiguration.cellularTransferSizeAsString()
            val screenshotPref: CustomSwitchPreference? =
                findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_CELLULAR_TRANSFER_SCREENSHOTS))
            screenshotPref?.isChecked = PhotoSyncPrefs.getBooleanPreference(
                serviceConfiguration,
                "pref_key_service_cellular_screenshots",
                true
            )
            val rawJpg: Preference? =
                findPreference<Preference>(customizeKey("pref_key_service_callular_rawjpg"))
            rawJpg?.summary = PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                "pref_key_service_callular_rawjpg",
                "rawjpg_both"
            ).translationForResourceName(activity)
            val heifJpeg: Preference? =
                findPreference<Preference>(customizeKey("pref_key_service_cellular_heifjpeg"))
            // The HEIF summary uses fixed strings rather than translationForResourceName as
            // addEntries does. "off" shows the off text and "on" shows the on text. Any other
            // stored value, for example one written by the HEIF sub-screen other than those two,
            // shows the heicplusjpeg text.
            val settingStatus = PhotoSyncPrefs.getStringPreference(
                serviceConfiguration, "pref_key_service_cellular_heifjpeg", "off"
            )
            if (settingStatus == "off") {
                heifJpeg?.summary = R.string.off.resourceTranslation()
            } else if (settingStatus == "on") {
                heifJpeg?.summary = R.string.on.resourceTranslation()
            } else {
                heifJpeg?.summary = R.string.heicplusjpeg.resourceTranslation()
            }
            // Writes transferVideoCellular into the switch's own key before setting isChecked, so
            // the switch's stored value and the ServiceConfiguration field agree.
            PhotoSyncPrefs.setBoolPreference(
                customizeKey(PREF_KEY_SERVICE_CELLULAR_TRANSFER_VIDEOS),
                serviceConfiguration.transferVideoCellular
            )
            val transferVideosPref: CustomSwitchPreference?
            transferVideosPref =
                findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_CELLULAR_TRANSFER_VIDEOS))
            transferVideosPref?.isChecked =
                serviceConfiguration.transferVideoCellular
            val whatsappPref: CustomSwitchPreference?
            whatsappPref =
                findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_CELLULAR_WHATSAPP))
            whatsappPref?.isChecked = PhotoSyncPrefs.getBooleanPreference(
                serviceConfiguration, "pref_key_service_cellular_whatsapp", true
            )
            val locationDataPref: CustomSwitchPreference? =
                findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_CELLULAR_LOCATION_DATA))
            locationDataPref?.isChecked = PhotoSyncPrefs.getBooleanPreference(
                serviceConfiguration, "pref_key_service_cellular_location_data", true
            )
            val skipWarningPref: CustomSwitchPreference? =
                findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_CELLULAR_MEDIA_SKIPPED_WARNING))
            skipWarningPref?.isChecked = PhotoSyncPrefs.getBooleanPreference(
                serviceConfiguration,
                "pref_key_service_cellular_media_skipped_warning",
                true
            )
            // Must match the row type chosen in addEntries. File services have a summary row
            // showing on or off, while others have a switch whose key is first mirrored from
            // loadThumbnailsCellular.
            if (service.isFileService()) {
                val pref: CustomPreference? =
                    findPreference<CustomPreference>(customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS))
                pref?.summary = (if (serviceConfiguration.loadThumbnailsCellular)
                    R.string.on.resourceTranslation() else R.string.off.resourceTranslation())
            } else {
                PhotoSyncPrefs.setBoolPreference(
                    customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS),
                    serviceConfiguration.loadThumbnailsCellular
                )
                val pref: CustomSwitchPreference? =
                    findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS))
                pref?.isChecked = serviceConfiguration.loadThumbnailsCellular
            }
            val loadDuringScrollingPref: CustomSwitchPreference? =
                findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_DURING_SCROLLING))
            loadDuringScrollingPref?.isChecked = PhotoSyncPrefs.getBooleanPreference(
                serviceConfiguration,
                "PREF_KEY_SERVICE_CELLULAR_LOAD_DURING_SCROLLING",
                true
            )
            // With loadThumbnailsCellular false, the scrolling switch keeps its stored value but
            // is disabled, the same rule the LOAD_THUMBNAILS handler applies after a change.
            loadDuringScrollingPref?.isEnabled = serviceConfiguration.loadThumbnailsCellular
            val playbackVideoAsStreamPref: CustomSwitchPreference? =
                findPreference<CustomSwitchPreference>(
                    customizeKey(
                        PREF_KEY_SERVICE_CELLULAR_PLAYBACK_VIDEOS_AS_STREAM
                    )
                )
            // Like the scrolling value, this is read from the per-service store under the
            // uppercase constant string with a default of true.
            playbackVideoAsStreamPref?.isChecked = PhotoSyncPrefs.getBooleanPreference(
                serviceConfiguration,
                "PREF_KEY_SERVICE_CELLULAR_PLAYBACK_VIDEOS_AS_STREAM",
                true
            )
        }
    }
}
