/*
 * Builds a settings screen with three mutually exclusive choices, off, on and both, for the
 * "pref_key_service_wifi_heifjpeg" string in the service configuration, plus a JPEG quality slider
 * that is shown only while that string is not "off". Each choice's click handler writes the new
 * string, saves the configuration and then rebuilds the whole screen through addEntries, so the
 * selection marks and the slider's presence always follow the stored value. onCreate has to load
 * the configuration before it builds the screen, because addEntries builds nothing without it.
 * While the screen is visible, onResume and onPause register and unregister the shared-preference
 * listener, and onPause also calls PhotoSyncPrefs.save().
 */
package com.elsavo.photosync.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSeekBarPreference
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class ServiceSettingsWiFiHeifJpegFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * These keys only identify preferences on this screen and always pass through customizeKey; the
   * stored values are read and written through PhotoSyncPrefs under separate literal keys.
   */
  companion object {
    private const val PREF_KEY_SERVICE_WIFI_HEIF_JPEG_OFF = "PREF_KEY_SERVICE_WIFI_HEIF_JPEG_OFF"
    private const val PREF_KEY_SERVICE_WIFI_HEIF_JPEG_ON = "PREF_KEY_SERVICE_WIFI_HEIF_JPEG_ON"
    private const val PREF_KEY_SERVICE_WIFI_HEIF_JPEG_BOTH = "PREF_KEY_SERVICE_WIFI_HEIF_JPEG_BOTH"
    private const val PREF_KEY_SERVICE_WIFI_JPEG_QUALITY = "PREF_KEY_SERVICE_WIFI_JPEG_QUALITY"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // This must run before createPreferenceHierarchy, because addEntries returns early and leaves
    // the screen empty while serviceConfiguration is null.
    serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()

    preferenceScreen = createPreferenceHierarchy()
  }

  /**
   * Puts a new screen in the inherited root field and fills it; without an activity, root is left
   * as it was and that earlier value, possibly null, is returned.
   */
  protected fun createPreferenceHierarchy(): PreferenceScreen? {
    val localContext: Context? = activity
    if (localContext != null) {
      root = preferenceManager.createPreferenceScreen(localContext)
      if (root != null) {
        addEntries(root!!)
      }
    }
    return root
  }

  /**
   * This is called once at creation and again from every choice's click handler, so each call
   * rebuilds the screen from scratch using the current configuration.
   */
  override fun addEntries(screen: PreferenceScreen) {
    val context: Context = this.activity ?: return
    val config: ServiceConfiguration = serviceConfiguration ?: return

    // Clearing first stops the repeated rebuilds from the click handlers from adding a second copy
    // of every entry.
    screen.removeAll()

    // Off preference
    val preferenceOff = CustomSelectablePreference(context)
    preferenceOff.key = customizeKey(PREF_KEY_SERVICE_WIFI_HEIF_JPEG_OFF)
    preferenceOff.setTitle(R.string.off)
    // An unset value reads as "off", so a fresh configuration marks Off as selected and hides the
    // quality slider.
    if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_wifi_heifjpeg", "off") == "off") {
      preferenceOff.showSelection()
    }
    // Clearing the other marks before showing this one gives immediate feedback; the stored string
    // then decides the marks again during the rebuild.
    preferenceOff.setOnClickListener {
      removePreferenceSelection(screen)
      preferenceOff.showSelection()

      PhotoSyncPrefs.setPreference(config, "pref_key_service_wifi_heifjpeg", "off")
      config.save()

      // The rebuild adds or removes the quality section, so switching from "on" to "off" drops the
      // slider and switching back restores it.
      addEntries(screen)
    }
    screen.addPreference(preferenceOff)

    // On preference
    val preferenceOn = CustomSelectablePreference(context)
    preferenceOn.key = customizeKey(PREF_KEY_SERVICE_WIFI_HEIF_JPEG_ON)
    preferenceOn.setTitle(R.string.on)
    if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_wifi_heifjpeg", "off") == "on") {
      preferenceOn.showSelection()
    }
    preferenceOn.setOnClickListener {
      removePreferenceSelection(screen)
      preferenceOn.showSelection()

      PhotoSyncPrefs.setPreference(config, "pref_key_service_wifi_heifjpeg", "on")
      config.save()

      addEntries(screen)
    }
    screen.addPreference(preferenceOn)

    // Both preference
    val preferenceBoth = CustomSelectablePreference(context)
    preferenceBoth.key = customizeKey(PREF_KEY_SERVICE_WIFI_HEIF_JPEG_BOTH)
    preferenceBoth.setTitle(R.string.heicplusjpeg)
    if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_wifi_heifjpeg", "off") == "both") {
      preferenceBoth.showSelection()
    }
    preferenceBoth.setOnClickListener {
      removePreferenceSelection(screen)
      preferenceBoth.showSelection()

      PhotoSyncPrefs.setPreference(config, "pref_key_service_wifi_heifjpeg", "both")
      config.save()

      addEntries(screen)
    }
    screen.addPreference(preferenceBoth)

    // JPEG quality slider preference
    if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_wifi_heifjpeg", "off") != "off") {
      val category = CustomPreferenceCategory(context)
      category.setTitle(R.string.jpeg_quality)
      screen.addPreference(category)

      val preference = CustomSeekBarPreference(context)
      preference.key = customizeKey(PREF_KEY_SERVICE_WIFI_JPEG_QUALITY)
      // Five positions, 0 to 4, between the "50%" and "100%" end labels; each position matches one
      // label in the when blocks below.
      preference.setMax(4) // 0 to 4
      preference.setStartValue("50%")
      preference.setEndValue("100%")
      preference.setShowCurrentValue(true)
      // The value is read under a literal whose text equals PREF_KEY_SERVICE_WIFI_JPEG_QUALITY,
      // not under the customized preference key; when it is unset, it defaults to 3, which shows
      // the "very high" label.
      val value = PhotoSyncPrefs.getIntPreference(config, "PREF_KEY_SERVICE_WIFI_JPEG_QUALITY", 3)
      preference.value = value
      // A stored value outside 0 to 4 matches no branch, so no current-value text is set.
      when (value) {
        0 -> preference.setCurrentValueText(R.string.jpeg_quality_low.resourceTranslation())
        1 -> preference.setCurrentValueText(R.string.jpeg_quality_medium.resourceTranslation())
        2 -> preference.setCurrentValueText(R.string.jpeg_quality_high.resourceTranslation())
        3 -> preference.setCurrentValueText(R.string.jpeg_quality_very_high.resourceTranslation())
        4 -> preference.setCurrentValueText(R.string.jpeg_quality_maximum.resourceTranslation())
      }
      preference.setOnPreferenceChangeListener(
        Preference.OnPreferenceChangeListener { localPreference, localNewValue ->
          when (Integer.parseInt(localNewValue.toString())) {
             0 -> preference.setCurrentValueText(R.string.jpeg_quality_low.resourceTranslation())
             1 -> preference.setCurrentValueText(R.string.jpeg_quality_medium.resourceTranslation())
             2 -> preference.setCurrentValueText(R.string.jpeg_quality_high.resourceTranslation())
             3 -> preference.setCurrentValueText(R.string.jpeg_quality_very_high.resourceTranslation())
             4 -> preference.setCurrentValueText(R.string.jpeg_quality_maximum.resourceTranslation())
          }
          println("preference changed to " + localNewValue)
          // The setting is written under the same literal key it is read from, then saved right
          // away instead of waiting for onPause.
          PhotoSyncPrefs.setPreference(config, "PREF_KEY_SERVICE_WIFI_JPEG_QUALITY", Integer.parseInt(localNewValue.toString()))
          config.save()
          // Returning true lets the slider accept and show the new position.
          return@OnPreferenceChangeListener true
        }
      )

      screen.addPreference(preference)
    }
  }

  override fun populateSettings() {
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The listener is registered here and again in onResume; onPause is the only place it is
    // unregistered.
    preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

    populateSettings()
  }

  override fun onResume() {
    super.onResume()
    // Sets the action bar title to the translated heifjpeg string each time the screen comes back
    // to the front.
    setActionBar(R.string.heifjpeg.resourceTranslation(), true, false)

    preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
  }

  override fun onPause() {
    super.onPause()
    preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

    // Called when leaving the screen, separately from the config.save() calls made after each
    // change.
    PhotoSyncPrefs.save()
  }

  override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
  }
}
