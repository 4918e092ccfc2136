/*
 * Builds and refreshes the Sony service settings screen, which groups view options, network
 * options (FTP server and camera Wi-Fi) and help links. onCreate fixes the service configuration
 * and builds the root screen through createPreferenceHierarchy and addEntries. onResume, a return
 * to the top of the back stack, and relevant preference changes rebuild the entries, and
 * populateSettings then copies summaries and switch states from the configuration. A
 * shared-preference listener, active only between onResume and onPause, copies the autoconnect and
 * incremental-loading switches into the configuration's own keys and saves it.
 */
package com.elsavo.photosync.services.sony

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.StandaloneSettingsActivity
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsCameraWifiConfigurationFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch

class SonySettingsFragment : ServiceSettingsFragment(), OnSharedPreferenceChangeListener {

	companion object {
		/**
		 * Bare keys. Every use here passes them through customizeKey, and
		 * onSharedPreferenceChanged compares incoming keys against the customized form.
		 */
		const val PREF_KEY_HOWTO_INTERNET_CONNECTION = "PREF_KEY_HOWTO_INTERNET_CONNECTION"
		const val PREF_KEY_SONY_INCREMENTAL_LOADING = "PREF_KEY_SONY_INCREMENTAL_LOADING"
		const val PREF_KEY_SONY_SORT_FILES = "PREF_KEY_SONY_SORT_FILES"
		const val PREF_KEY_SETUP_CAMERA = "PREF_KEY_SETUP_CAMERA"
		const val PREF_KEY_SUPPORTED_CAMERAS = "PREF_KEY_SUPPORTED_CAMERAS"
		const val PREF_KEY_SONY_FTP_SERVER = "PREF_KEY_SONY_FTP_SERVER"
		const val PREF_KEY_SONY_WIFI_SSID = "PREF_KEY_SONY_WIFI_SSID"
		const val PREF_KEY_SONY_WIFI_AUTOCONNECT = "PREF_KEY_SONY_WIFI_AUTOCONNECT"
	}

	/**
	 * These hold the preferences made by the latest addEntries. sortFiles and cameraWifiSSID are
	 * assigned only when their condition holds; otherwise they keep their earlier value.
	 */
	var incrementalLoading: CustomPreference? = null
	var sortFiles: CustomPreference? = null
	var howtoInternetConnection: CustomPreference? = null
	var setupCamera: CustomPreference? = null
	var supportedCameras: CustomPreference? = null
	var ftpServer: CustomPreference? = null
	var cameraWifiSSID: CustomPreference? = null
	var connectWithWifiCamera: CustomPreference? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// This must be set before the hierarchy is built, because addEntries does nothing while
		// serviceConfiguration is null.
		serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()

		preferenceScreen = createPreferenceHierarchy()
	}

	/**
	 * Creates root only when an activity is attached; otherwise it returns whatever root already
	 * holds.
	 */
	private fun createPreferenceHierarchy(): PreferenceScreen? {
		// Root
		activity?.let {
			root = preferenceManager.createPreferenceScreen(it)
			root?.let { root -> this.addEntries(root) }
		}
		return root
	}

	override fun addEntries(screen: PreferenceScreen) {
		// Entries are built in the UI scope; every change to the screen itself is also posted to the UI scope
		uiScope.launch {
			activity?.let { activity ->
				serviceConfiguration?.let { config ->
					this@SonySettingsFragment.uiScope.launch { screen.removeAll() }

					val viewCat = CustomPreferenceCategory(activity)
					viewCat.setTitle(R.string.view_settings)

					this@SonySettingsFragment.uiScope.launch { screen.addPreference(viewCat) }

					incrementalLoading = CustomSwitchPreference(activity)
					incrementalLoading?.key = customizeKey(PREF_KEY_SONY_INCREMENTAL_LOADING)
					incrementalLoading?.setTitle(R.string.incremental_loading)
					(incrementalLoading as CustomSwitchPreference?)?.setChecked(PhotoSyncPrefs.getBooleanPreference(config, "PREF_KEY_SERVICE_CAMERA_INCREMENTAL_LOADING", true))

					incrementalLoading?.let {
						this@SonySettingsFragment.uiScope.launch { screen.addPreference(it) }
					}

					// The sort entry appears only when incremental loading is off. Because the
					// default is true, a configuration without the key gets no sort entry.
					if (!PhotoSyncPrefs.getBooleanPreference(config, "PREF_KEY_SERVICE_CAMERA_INCREMENTAL_LOADING", true)) {
						sortFiles = viewSettingsSortFilesAdd(activity, screen, customizeKey(PREF_KEY_SONY_SORT_FILES), config)
					}

					val networkCat = CustomPreferenceCategory(activity)
					networkCat.setTitle(R.string.network_settings)

					this@SonySettingsFragment.uiScope.launch { screen.addPreference(networkCat) }
					ftpServer = ftpServerAdd(activity, screen, customizeKey(PREF_KEY_SONY_FTP_SERVER), config)

					// The autoconnect switch is always added. The SSID entry is added only when
					// PREF_KEY_SERVICE_CAMERA_WIFI is true, and that key defaults to false.
					connectWithWifiCamera = autoconnectWithCameraWifiAdd(activity, screen, customizeKey(PREF_KEY_SONY_WIFI_AUTOCONNECT), config)
					if (PhotoSyncPrefs.getBooleanPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI", false)) {
						cameraWifiSSID = cameraWifiSSIDAdd(activity, screen, customizeKey(PREF_KEY_SONY_WIFI_SSID), config)
					}

					val helpCat = CustomPreferenceCategory(activity)
					helpCat.setTitle(R.string.help)
					this@SonySettingsFragment.uiScope.launch { screen.addPreference(helpCat) }

					setupCamera = setupCameraAdd(activity, screen, customizeKey(PREF_KEY_SETUP_CAMERA), resourceTranslation(R.string.how_to_setup_your_sony_camera_url))
					supportedCameras = supportedCamerasAdd(activity, screen, customizeKey(PREF_KEY_SUPPORTED_CAMERAS), resourceTranslation(R.string.which_sony_cameras_are_supported_url))
					howtoInternetConnection = howtoInternetConnectionAdd(activity, screen, customizeKey(PREF_KEY_HOWTO_INTERNET_CONNECTION), resourceTranslation(R.string.howto_get_internet_access_url))
				}
			}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		populateSettings()
	}

	private fun callOnResume() {
		// Sets the title from the lowercased service title. It rebuilds and repopulates only when
		// root exists.
		this.setActionBar(translationForResourceName(this.service.title.lowercase()), true, true)

		root?.let {
			addEntries(it)
			populateSettings()
		}
	}

	override fun backStackChanged() {
		super.backStackChanged()

		// Only the fragment on top of the stack rebuilds, so one covered by another fragment is
		// left alone.
		if (onTopOfStack) {
			callOnResume()
		}
	}

	override fun onResume() {
		super.onResume()

		// Registering here and unregistering in onPause limits change handling to while the
		// fragment is visible.
		preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

		callOnResume()
	}

	override fun onPause() {
		super.onPause()

		preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

		PhotoSyncPrefs.save()
	}

	override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
		activity?.let { activity ->
			var reloadSettings = false

			serviceConfiguration?.let { config ->
				if (key == null) {
					// A null key leaves reloadSettings false and skips config.save.
					return@let
				}

				findPreference<Preference>(key)

				if (key == customizeKey(PREF_KEY_SONY_WIFI_AUTOCONNECT)) {
					run {
						// Turning the switch on enables the configuration flag only when the
						// camera Wi-Fi settings are complete. Otherwise it opens the Wi-Fi
						// configuration fragment in a standalone settings activity and leaves the
						// flag and the screen unchanged.
						if (PhotoSyncPrefs.getBoolPreference(key, false)) {
							if (hasCompleteCameraWiFiSettings(config)) {
								PhotoSyncPrefs.setPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI", true)
								reloadSettings = true
							} else {
								val args = Bundle()
								args.putString("fragment", ServiceSettingsCameraWifiConfigurationFragment::class.java.name)

								this@SonySettingsFragment.activity?.startTabletAwareActivity(StandaloneSettingsActivity::class.java, emptyResultContract, args)
							}
						} else {
							PhotoSyncPrefs.setPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI", false)
							reloadSettings = true
						}
					}
				} else if (key == customizeKey(PREF_KEY_SONY_INCREMENTAL_LOADING)) {
					// Copies the switch into the configuration key. The rebuild then adds or drops
					// the sort entry to match.
					val incremental = PhotoSyncPrefs.getBoolPreference(key, false)
					PhotoSyncPrefs.setPreference(config, "PREF_KEY_SERVICE_CAMERA_INCREMENTAL_LOADING", incremental)

					reloadSettings = true

				}

				// The configuration is saved for every non-null key, including keys this method
				// does not otherwise handle.
				config.save()
			}

			// The rebuild runs after the configuration is saved, so addEntries reads the updated
			// flags.
			if (reloadSettings) {
				this.root?.let {
					this.addEntries(it)
					populateSettings()
				}
			}
		}
	}

	override fun populateSettings() {
		uiScope.launch {
			activity?.let { activity ->
				serviceConfiguration?.let { config ->
					PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_SONY_SORT_FILES), config.sortFiles)
					sortFiles?.let { sort ->
						sort.setSummary(translationForResourceName(config.sortFiles, activity))
					}
					ftpServer?.let {
						// The FTP summary shows on or off from the configuration flag; a missing
						// flag counts as off.
						it.setSummary(resourceTranslation(if (PhotoSyncPrefs.getBooleanPreference(config, "PREF_KEY_SERVICE_FTP_SERVER", false)) R.string.on else R.string.off))
					}

					// The SSID summary is empty when no SSID is stored. The autoconnect switch is
					// then re-synced to the configuration flag. For example, a switch turned on
					// while the Wi-Fi settings were incomplete shows unchecked again, because the
					// flag stayed false.
					cameraWifiSSID?.let {
						it.setSummary(PhotoSyncPrefs.getStringPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI_SSID", ""))
					}

					(connectWithWifiCamera as CustomSwitchPreference?)?.setChecked(PhotoSyncPrefs.getBooleanPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI", false))
				}
			}
		}
	}
}
