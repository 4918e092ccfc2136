/*
 * Builds a settings screen where the user turns thumbnail loading over cellular off or on, held in
 * the configuration's loadThumbnailsCellular flag, and, while it is on, picks a size limit in
 * megabytes. onCreate fetches the configuration and creates the screen through
 * createPreferenceHierarchy and addEntries. Clicking Off or On updates the flag, saves the
 * configuration and calls addEntries again, which rebuilds every row so the limit picker appears
 * only while the flag is true. The picker's minus and plus handlers copy its current value into
 * the configuration under the limit key. A text block describing the size limit closes the list in
 * both states, and onPause saves PhotoSyncPrefs.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomNumberInputSpinnerPreference
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference

import kotlin.math.roundToInt

class ServiceSettingsCellularLoadThumbnailsFragment: ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These keys name the rows via customizeKey; the limit key also serves unchanged as the
     * configuration key for the stored megabyte value.
     */
    companion object {
        const val PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_OFF = "PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_OFF"
        const val PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_ON = "PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_ON"
        const val PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_LIMIT_MB = "PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_LIMIT_MB"
        const val PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_STATUS = "PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_STATUS"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No divider is drawn after the final row, which is the description text block.
        setAllowDividerAfterLastItem(false)
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        preferenceScreen = createPreferenceHierarchy()
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let {
                addEntries(it)
            }
        }
        return root
    }

    /**
     * Removes all rows and adds them again from the current flag, so calls made from the click
     * handlers replace the list rather than extend it.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val activityRef = activity ?: return
        val config = serviceConfiguration ?: return

        screen.removeAll()

        val loadThumbnailsOffPref = CustomSelectablePreference(activityRef)
        loadThumbnailsOffPref.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_OFF)
        loadThumbnailsOffPref.setTitle(R.string.off)
        if (!config.loadThumbnailsCellular) {
            loadThumbnailsOffPref.showSelection()
        }
        // The flag is set and saved before addEntries, because the rebuild reads
        // config.loadThumbnailsCellular to decide whether to add the limit picker.
        loadThumbnailsOffPref.setOnClickListener {
            removePreferenceSelection(screen)
            loadThumbnailsOffPref.showSelection()
            config.loadThumbnailsCellular = false
            config.save()
            addEntries(screen)
        }
        screen.addPreference(loadThumbnailsOffPref)

        val loadThumbnailsOnPref = CustomSelectablePreference(activityRef)
        loadThumbnailsOnPref.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_ON)
        loadThumbnailsOnPref.setTitle(R.string.on)
        if (config.loadThumbnailsCellular) {
            loadThumbnailsOnPref.showSelection()
        }
        loadThumbnailsOnPref.setOnClickListener {
            removePreferenceSelection(screen)
            loadThumbnailsOnPref.showSelection()
            config.loadThumbnailsCellular = true
            config.save()
            addEntries(screen)
        }
        screen.addPreference(loadThumbnailsOnPref)

        if (config.loadThumbnailsCellular) {
            val maximumSizeLimitNumberPickerPref = CustomNumberInputSpinnerPreference(activityRef)
            // The title column takes half the visible screen width, rounded; a 1080 px width gives
            // 540 px.
            maximumSizeLimitNumberPickerPref.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.5f).roundToInt())
            // Defaults to 15 when nothing is stored; the range 0 to 100 in steps of 5 gives 21
            // positions, and the output format renders 15 as "15 MB".
            maximumSizeLimitNumberPickerPref.setValue(PhotoSyncPrefs.getIntPreference(config, PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_LIMIT_MB, 15))
            maximumSizeLimitNumberPickerPref.setMinValue(0)
            maximumSizeLimitNumberPickerPref.setMaxValue(100)
            maximumSizeLimitNumberPickerPref.setStep(5)
            maximumSizeLimitNumberPickerPref.setOutputFormat("%1\$d MB")
            maximumSizeLimitNumberPickerPref.setTitle(resourceTranslation(R.string.file_size_limit))
            maximumSizeLimitNumberPickerPref.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_LIMIT_MB)
            // Both buttons write the picker's getValue result to the same key with setPreference;
            // unlike the Off and On rows, they do not call config.save.
            maximumSizeLimitNumberPickerPref.setMinusButtonClickListener {
                PhotoSyncPrefs.setPreference(config, PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_LIMIT_MB, maximumSizeLimitNumberPickerPref.getValue())
            }
            maximumSizeLimitNumberPickerPref.setPlusButtonClickListener {
                PhotoSyncPrefs.setPreference(config, PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_LIMIT_MB, maximumSizeLimitNumberPickerPref.getValue())
            }
            screen.addPreference(maximumSizeLimitNumberPickerPref)
        }

        // Added after the optional picker, so the description stays last whether the limit row is
        // shown or not.
        val statusPref = CustomTextblockPreference(activityRef)
        statusPref.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS_STATUS)
        statusPref.setTitle(resourceTranslation(R.string.file_size_limit_description))
        screen.addPreference(statusPref)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    /**
     * The action bar title is set on every resume, and the listener is registered again here.
     */
    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.load_thumbnails), true, false)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Unregisters the listener before saving PhotoSyncPrefs.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {}

    override fun populateSettings() {}

}
