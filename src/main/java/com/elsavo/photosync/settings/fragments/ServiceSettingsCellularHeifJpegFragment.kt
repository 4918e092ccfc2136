/*
 * Builds a settings screen where the user picks one of three cellular HEIF/JPEG modes ("off",
 * "on", "both"), stored as a string in the service configuration, plus a five-step JPEG quality
 * slider shown only when the mode is not "off". onCreate fetches the configuration and builds the
 * screen through createPreferenceHierarchy, which calls addEntries. Each mode row, when clicked,
 * clears the other selections, marks itself, writes its mode string, saves the configuration and
 * calls addEntries again, so the quality section appears or disappears with the choice. The slider
 * stores its position index directly and relabels itself as it moves. The lifecycle methods set
 * the action bar title, register and unregister this fragment as a shared-preference listener, and
 * save PhotoSyncPrefs on pause.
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
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSeekBarPreference
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class ServiceSettingsCellularHeifJpegFragment: ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These keys go through customizeKey to name the rows on the screen, and the quality key is
     * also used unchanged as the storage key in the configuration.
     */
    companion object {
        private const val PREF_KEY_SERVICE_CELLULAR_HEIF_JPEG_OFF = "PREF_KEY_SERVICE_CELLULAR_HEIF_JPEG_OFF"
        private const val PREF_KEY_SERVICE_CELLULAR_HEIF_JPEG_ON = "PREF_KEY_SERVICE_CELLULAR_HEIF_JPEG_ON"
        private const val PREF_KEY_SERVICE_CELLULAR_HEIF_JPEG_BOTH = "PREF_KEY_SERVICE_CELLULAR_HEIF_JPEG_BOTH"
        private const val PREF_KEY_SERVICE_CELLULAR_JPEG_QUALITY = "PREF_KEY_SERVICE_CELLULAR_JPEG_QUALITY"
    }

    /**
     * The configuration must be assigned before createPreferenceHierarchy runs, because addEntries
     * returns without adding rows while serviceConfiguration is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * When the fragment has no activity, root is not replaced and its current value is returned as
     * is.
     */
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
     * Rebuilds the whole list from the saved configuration; it runs once at creation and again
     * after every mode click.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val activityRef = activity ?: return
        val config = serviceConfiguration ?: return

        // Clearing first makes repeated calls replace the rows instead of appending a second copy.
        screen.removeAll()

        val heifjpegOffPref = CustomSelectablePreference(activityRef)
        heifjpegOffPref.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_HEIF_JPEG_OFF)
        heifjpegOffPref.setTitle(R.string.off)
        // A missing mode value reads as "off", so with nothing stored the Off row is selected and
        // the quality section is hidden.
        if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_cellular_heifjpeg", "off") == "off") {
            heifjpegOffPref.showSelection()
        }
        // The rebuild reads the mode back from the configuration, so setPreference and save must
        // run before addEntries for the new choice to show.
        heifjpegOffPref.setOnClickListener {
            removePreferenceSelection(screen)
            heifjpegOffPref.showSelection()
            PhotoSyncPrefs.setPreference(config, "pref_key_service_cellular_heifjpeg", "off")
            config.save()
            addEntries(screen)
        }
        screen.addPreference(heifjpegOffPref)

        val heifjpegOnPref = CustomSelectablePreference(activityRef)
        heifjpegOnPref.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_HEIF_JPEG_ON)
        heifjpegOnPref.setTitle(R.string.on)
        if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_cellular_heifjpeg", "off") == "on") {
            heifjpegOnPref.showSelection()
        }
        // Same sequence as the Off row, writing "on".
        heifjpegOnPref.setOnClickListener {
            removePreferenceSelection(screen)
            heifjpegOnPref.showSelection()
            PhotoSyncPrefs.setPreference(config, "pref_key_service_cellular_heifjpeg", "on")
            config.save()
            addEntries(screen)
        }
        screen.addPreference(heifjpegOnPref)

        val heifjpegBothPref = CustomSelectablePreference(activityRef)
        heifjpegBothPref.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_HEIF_JPEG_BOTH)
        heifjpegBothPref.setTitle(R.string.heicplusjpeg)
        if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_cellular_heifjpeg", "off") == "both") {
            heifjpegBothPref.showSelection()
        }
        // Same sequence again, writing "both"; its title comes from the heicplusjpeg resource.
        heifjpegBothPref.setOnClickListener {
            removePreferenceSelection(screen)
            heifjpegBothPref.showSelection()
            PhotoSyncPrefs.setPreference(config, "pref_key_service_cellular_heifjpeg", "both")
            config.save()
            addEntries(screen)
        }
        screen.addPreference(heifjpegBothPref)

        // Any stored mode other than "off", including an unexpected string, adds the quality
        // category and slider.
        if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_cellular_heifjpeg", "off") != "off") {
            val jpegQualityCat = CustomPreferenceCategory(activityRef)
            jpegQualityCat.setTitle(R.string.jpeg_quality)
            screen.addPreference(jpegQualityCat)

            val pref = CustomSeekBarPreference(activityRef)
            pref.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_JPEG_QUALITY)
            // Slider positions 0 to 4 map to the labels low, medium, high, very high and maximum;
            // the 50% and 100% texts only label the two ends of the track.
            pref.setMax(4)
            pref.setStartValue("50%")
            pref.setEndValue("100%")
            pref.setShowCurrentValue(true)
            // Defaults to position 3 (very high) when nothing is stored; a stored value outside
            // 0..4 leaves the current-value text unset because the when has no else branch.
            var currentValue = PhotoSyncPrefs.getIntPreference(config, PREF_KEY_SERVICE_CELLULAR_JPEG_QUALITY, 3)
            pref.setValue(currentValue)
            when (currentValue) {
                0 -> pref.setCurrentValueText(resourceTranslation(R.string.jpeg_quality_low))
                1 -> pref.setCurrentValueText(resourceTranslation(R.string.jpeg_quality_medium))
                2 -> pref.setCurrentValueText(resourceTranslation(R.string.jpeg_quality_high))
                3 -> pref.setCurrentValueText(resourceTranslation(R.string.jpeg_quality_very_high))
                4 -> pref.setCurrentValueText(resourceTranslation(R.string.jpeg_quality_maximum))
            }
            // newValue is converted through toString and toInt, so a non-numeric value would throw
            // NumberFormatException; returning true accepts the change so the slider keeps its new
            // position.
            pref.setOnPreferenceChangeListener { _, newValue ->
                when (newValue.toString().toInt()) {
                    0 -> pref.setCurrentValueText(resourceTranslation(R.string.jpeg_quality_low))
                    1 -> pref.setCurrentValueText(resourceTranslation(R.string.jpeg_quality_medium))
                    2 -> pref.setCurrentValueText(resourceTranslation(R.string.jpeg_quality_high))
                    3 -> pref.setCurrentValueText(resourceTranslation(R.string.jpeg_quality_very_high))
                    4 -> pref.setCurrentValueText(resourceTranslation(R.string.jpeg_quality_maximum))
                }
                println("preference changed to ${newValue.toString()}")
                PhotoSyncPrefs.setPreference(config, PREF_KEY_SERVICE_CELLULAR_JPEG_QUALITY, newValue.toString().toInt())
                config.save()
                true
            }
            screen.addPreference(pref)
        }

    }

    /**
     * Registers the listener once the view exists; onResume registers it again and onPause removes
     * it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.heifjpeg), true, false)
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
