/*
 * Builds a settings screen with Off and On choices for config.loadThumbnails, a file-size limit
 * spinner that appears only while thumbnails are on, and a description text block that always
 * comes last. Clicking Off or On sets the boolean, saves the configuration and rebuilds the screen
 * through addEntries, which adds or removes the spinner. The spinner's plus and minus buttons
 * write its current value into PhotoSyncPrefs. onCreate loads the configuration before building
 * the screen, and the lifecycle methods handle listener registration, the action bar title and a
 * final PhotoSyncPrefs.save() on pause.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomNumberInputSpinnerPreference
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference

import kotlin.math.roundToInt

class ServiceSettingsWiFiLoadThumbnailsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Unlike the keys on the HEIF/JPEG screen, these are public; each is passed through customizeKey
   * before it is used as a preference key.
   */
  companion object {
    const val PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_OFF = "PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_OFF"
    const val PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_ON = "PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_ON"
    const val PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_LIMIT_MB = "PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_LIMIT_MB"
    const val PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_STATUS = "PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_STATUS"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Stops a divider from being drawn after the final entry, which is always the description text
    // block.
    setAllowDividerAfterLastItem(false)

    // Must be set before the hierarchy is built, because addEntries returns without adding
    // anything while it is null.
    serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()

    preferenceScreen = createPreferenceHierarchy()
  }

  /**
   * Puts a new screen in the inherited root field and fills it; without an activity, root is left
   * as it was and returned as it is.
   */
  protected fun createPreferenceHierarchy(): PreferenceScreen? {
    val localContext = activity
    if (localContext != null) {
      root = preferenceManager.createPreferenceScreen(localContext)
      if (root != null) {
        addEntries(root!!)
      }
    }
    return root
  }

  /**
   * This rebuilds the screen from scratch each time, both at creation and after every Off or On
   * click.
   */
  override fun addEntries(screen: PreferenceScreen) {
    val context: Context = this.activity ?: return
    val config: ServiceConfiguration = serviceConfiguration ?: return

    // Clearing first keeps repeated rebuilds from stacking duplicate entries.
    screen.removeAll()

    // Off preference
    val preferenceOff = CustomSelectablePreference(context)
    preferenceOff.key = customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_OFF)
    preferenceOff.setTitle(R.string.off)
    if (!config.loadThumbnails) {
      preferenceOff.showSelection()
    }
    preferenceOff.setOnClickListener {
      removePreferenceSelection(screen)

      preferenceOff.showSelection()

      config.loadThumbnails = false
      config.save()

      // The rebuild shows the spinner after switching On and removes it after switching Off.
      addEntries(screen)
    }
    screen.addPreference(preferenceOff)

    // On preference
    val preferenceOn = CustomSelectablePreference(context)
    preferenceOn.key = customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_ON)
    preferenceOn.setTitle(R.string.on)
    if (config.loadThumbnails) {
      preferenceOn.showSelection()
    }
    preferenceOn.setOnClickListener {
      removePreferenceSelection(screen)

      preferenceOn.showSelection()

      config.loadThumbnails = true
      config.save()

      addEntries(screen)
    }
    screen.addPreference(preferenceOn)

    if (config.loadThumbnails) {
      // File size limit preference
      val preferenceFileSize = CustomNumberInputSpinnerPreference(context)
      // Gives the title column half the visible width; for example, a width of 1080 px becomes
      // 540.
      preferenceFileSize.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.50f).roundToInt()) // half the visible screen width
      // The limit is read under a literal equal to the LIMIT_MB constant's text, not the
      // customized key, and defaults to 15 when unset.
      preferenceFileSize.setValue(
        PhotoSyncPrefs.getIntPreference(config, "PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_LIMIT_MB", 15))
      preferenceFileSize.setMinValue(0)
      preferenceFileSize.setMaxValue(100)
      preferenceFileSize.setStep(5)
      // This is a java.util format string with one integer argument, so 15 is shown as "15 MB".
      preferenceFileSize.setOutputFormat("%1\$d MB")
      preferenceFileSize.setTitle(R.string.file_size_limit.resourceTranslation())
      preferenceFileSize.key =
        customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_LIMIT_MB)
      // Both buttons store the spinner's current value under the same literal key; unlike the Off
      // and On clicks, they do not call config.save().
      preferenceFileSize.setMinusButtonClickListener {
        PhotoSyncPrefs.setPreference(
          config,
          "PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_LIMIT_MB", preferenceFileSize.value
        )
      }
      preferenceFileSize.setPlusButtonClickListener {
        PhotoSyncPrefs.setPreference(
          config,
          "PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_LIMIT_MB", preferenceFileSize.value
        )
      }
      screen.addPreference(preferenceFileSize)
    }

    // File size limit status/description preference
    val preferenceFileSizeDescription = CustomTextblockPreference(context)
    preferenceFileSizeDescription.key =
      customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS_STATUS)
    preferenceFileSizeDescription.setTitle(R.string.file_size_limit_description.resourceTranslation())
    screen.addPreference(preferenceFileSizeDescription)
  }

  override fun populateSettings() {
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

    populateSettings()
  }

  override fun onResume() {
    super.onResume()

    // Sets the action bar title to the translated load_thumbnails string whenever the screen comes
    // back to the front.
    setActionBar(R.string.load_thumbnails.resourceTranslation(), true, false)
    preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
  }

  override fun onPause() {
    super.onPause()

    preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

    // Runs when leaving the screen, after the listener is removed, and is separate from the
    // config.save() calls made on each Off or On click.
    PhotoSyncPrefs.save()
  }

  override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
  }
}
