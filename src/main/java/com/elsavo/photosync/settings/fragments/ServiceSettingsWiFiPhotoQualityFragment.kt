/*
 * Builds the Wi-Fi photo quality screen for the current sync service configuration and keeps that
 * configuration's transfer size and auto-rotate flag in step with it. addEntries clears the screen
 * and adds four selectable quality options, plus an auto-rotate switch when a reduced size is
 * chosen. Clicking an option stores its size on the configuration, saves it, and queues a rebuild
 * of the screen. Toggling the switch writes to shared preferences, and onSharedPreferenceChanged
 * copies that value into the configuration. The change listener is registered in onViewCreated and
 * onResume and unregistered in onPause.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.transferSize
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch

class ServiceSettingsWiFiPhotoQualityFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    var actionbarTitle: String = resourceTranslation(R.string.wifi)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before building the hierarchy, because addEntries returns without adding
        // anything while serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates a new screen in the inherited root field and fills it. With no attached activity,
     * root is returned unchanged, so the result may be null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            root = preferenceManager.createPreferenceScreen(activity)
            root?.let { addEntries(it) }
        }
        return root
    }

    /**
     * Rebuilds the whole screen from the configuration's current state. It runs once from onCreate
     * and again after each quality click, so the rotation section always follows the stored size.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity ?: return
        val serviceConfig = serviceConfiguration ?: return

        // Clearing first keeps repeated rebuilds from stacking duplicate categories and
        // preferences.
        screen.removeAll()

        run {
            val category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.quality)
            screen.addPreference(category)

            val preference = CustomSelectablePreference(activity)
            preference.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY_FULL))
            // The full, large and medium options carry the pro badge under restrictions; the small
            // option never does.
            if (PhotoSyncPrefs.forceProRestrictions(getService())) {
                preference.setShowProBadge(true)
            }
            preference.setTitle(R.string.quality_full)
            preference.setSummary(R.string.quality_full_desc)
            // A transfer size of -1 stands for full quality. When transferSize(serviceConfig)
            // returns -1, this row is marked as selected.
            if (transferSize(serviceConfig) == -1) preference.showSelection()
            preference.setOnClickListener {
                // Under pro restrictions, a click opens FeatureLevelActivity and leaves the stored
                // size untouched.
                if (PhotoSyncPrefs.forceProRestrictions(getService())) {
                    PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity, FeatureLevelActivity::class.java, null)
                } else {
                    // Clearing every mark before marking this row leaves one option selected on
                    // screen until the rebuild runs.
                    removePreferenceSelection(screen)
                    preference.showSelection()
                    serviceConfig.transferSize = -1
                    serviceConfig.save()
                    // Rebuild the screen so the rotation section matches the new selection
                    uiScope.launch { addEntries(screen) }
                }
            }
            screen.addPreference(preference)

            val largePreference = CustomSelectablePreference(activity)
            largePreference.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY_LARGE))
            if (PhotoSyncPrefs.forceProRestrictions(getService())) {
                largePreference.setShowProBadge(true)
            }
            largePreference.setTitle(R.string.quality_large)
            // The description string is given the service's large size twice, so the format can
            // show the value in two places.
            val summary = String.format(
                    resourceTranslation(R.string.quality_size_desc),
                    (serviceConfig.service.target as PhotoSyncService).transferSizeLarge,
                    (serviceConfig.service.target as PhotoSyncService).transferSizeLarge
            )
            largePreference.setSummary(summary)
            // Selection is matched by plain equality with the stored size. If two of the service's
            // sizes held the same number, both rows would show as selected.
            if (transferSize(serviceConfig) == (serviceConfig.service.target as PhotoSyncService).transferSizeLarge) {
                largePreference.showSelection()
            }
            largePreference.setOnClickListener {
                if (PhotoSyncPrefs.forceProRestrictions(getService())) {
                    PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity, FeatureLevelActivity::class.java, null)
                } else {
                    removePreferenceSelection(screen)
                    largePreference.showSelection()
                    // The size is read from the service target at click time, not captured when
                    // the row was built.
                    serviceConfig.transferSize = (serviceConfig.service.target as PhotoSyncService).transferSizeLarge
                    serviceConfig.save()
                    uiScope.launch { addEntries(screen) }
                }
            }
            screen.addPreference(largePreference)

            val mediumPreference = CustomSelectablePreference(activity)
            mediumPreference.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY_MEDIUM))
            if (PhotoSyncPrefs.forceProRestrictions(getService())) {
                mediumPreference.setShowProBadge(true)
            }
            mediumPreference.setTitle(R.string.quality_medium)
            // Formatted the same way as the large summary, using the medium size.
            val summu = String.format(
                    resourceTranslation(R.string.quality_size_desc),
                    (serviceConfig.service.target as PhotoSyncService).transferSizeMedium,
                    (serviceConfig.service.target as PhotoSyncService).transferSizeMedium
            )
            mediumPreference.setSummary(summu)
            if (transferSize(serviceConfig) == (serviceConfig.service.target as PhotoSyncService).transferSizeMedium) {
                mediumPreference.showSelection()
            }
            mediumPreference.setOnClickListener {
                if (PhotoSyncPrefs.forceProRestrictions(getService())) {
                    PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity, FeatureLevelActivity::class.java, null)
                } else {
                    removePreferenceSelection(screen)
                    mediumPreference.showSelection()
                    serviceConfig.transferSize = (serviceConfig.service.target as PhotoSyncService).transferSizeMedium
                    serviceConfig.save()
                    uiScope.launch { addEntries(screen) }
                }
            }
            screen.addPreference(mediumPreference)

            // This is the only quality option without a pro-restriction check, so it can be chosen
            // at any feature level.
            val smallPreference = CustomSelectablePreference(activity)
            smallPreference.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY_SMALL))
            smallPreference.setTitle(R.string.quality_small)
            val summaSu = String.format(
                    resourceTranslation(R.string.quality_size_desc),
                    (serviceConfig.service.target as PhotoSyncService).transferSizeSmall,
                    (serviceConfig.service.target as PhotoSyncService).transferSizeSmall
            )
            smallPreference.setSummary(summaSu)
            if (transferSize(serviceConfig) == (serviceConfig.service.target as PhotoSyncService).transferSizeSmall) {
                smallPreference.showSelection()
            }
            smallPreference.setOnClickListener {
                // Same sequence as the other options: clear the marks, mark this row, store the
                // small size, save, then rebuild.
                removePreferenceSelection(screen)
                smallPreference.showSelection()
                serviceConfig.transferSize = (serviceConfig.service.target as PhotoSyncService).transferSizeSmall
                serviceConfig.save()
                uiScope.launch { addEntries(screen) }
            }
            screen.addPreference(smallPreference)
        }

        // The rotation switch appears only for reduced sizes. Picking small and rebuilding adds
        // it, and picking full later removes it again.
        if (transferSize(serviceConfig) != -1) {
            val category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.rotation)
            screen.addPreference(category)

            val preference = CustomSwitchPreference(activity)
            preference.setKey(customizeKey(PREF_KEY_SERVICE_WIFI_AUTO_ROTATE_IMAGES))
            // The setting shown is read under the fixed name "pref_key_auto_rotate_wifi" on the
            // configuration, while the switch itself is keyed through customizeKey.
            preference.setDefault(false)
            preference.setTitle(R.string.auto_rotate_images)
            // Seeds the switch from the configuration, not from its own shared-preference entry,
            // defaulting to false.
            preference.setChecked(PhotoSyncPrefs.getBooleanPreference(serviceConfig, "pref_key_auto_rotate_wifi", false))
            screen.addPreference(preference)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Preferences
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    override fun onResume() {
        super.onResume()

        // Sets the action bar to the photo quality title each time the fragment resumes.
        setActionBar(resourceTranslation(R.string.photo_quality), true, false)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Stops reacting to preference changes while paused, then persists PhotoSyncPrefs.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * Returns early when the configuration or the key is null. A NumberFormatException thrown
     * inside is swallowed, so no save happens in that case.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val serviceConfig = serviceConfiguration ?: return
        if (key == null) return

        try {
            findPreference<Preference>(key)
            // Only the auto-rotate key is mirrored. Its boolean is read under the customized key
            // and written into the configuration under the fixed name.
            if (key == customizeKey(PREF_KEY_SERVICE_WIFI_AUTO_ROTATE_IMAGES)) {
                PhotoSyncPrefs.setPreference(serviceConfig, "pref_key_auto_rotate_wifi", PhotoSyncPrefs.getBoolPreference(key, false))
            }

            // Runs for every changed key, including ones this screen does not mirror.
            serviceConfig.save()
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * Re-syncs the switch from the configuration. When full quality hides the switch,
     * findPreference returns null and nothing is changed.
     */
    override fun populateSettings() {
        if (activity == null) {
            return;
        }

        val serviceConfig = this.serviceConfiguration ?: return

        val pref = findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_SERVICE_WIFI_AUTO_ROTATE_IMAGES))
        pref?.setChecked(PhotoSyncPrefs.getBooleanPreference(serviceConfig, "pref_key_auto_rotate_wifi", false))
    }

    /**
     * These base keys are always passed through customizeKey before use, so stored preference keys
     * differ from these literals.
     */
    companion object {
        // Screen: Quality
        private const val PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY_FULL = "PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY_FULL"
        private const val PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY_LARGE = "PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY_LARGE"
        private const val PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY_MEDIUM = "PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY_MEDIUM"
        private const val PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY_SMALL = "PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY_SMALL"
        // Screen : Rotation
        private const val PREF_KEY_SERVICE_WIFI_AUTO_ROTATE_IMAGES = "PREF_KEY_SERVICE_WIFI_AUTO_ROTATE_IMAGES"
    }
}
