/*
 * Builds a preference screen that lists the configured configurations of the current settings
 * service so the user can choose one as the quick transfer target. A row whose configuration
 * already has a target folder is stored at once. Otherwise the folder browser opens, and the
 * configuration waits in unconfiguredConfiguration until the fragment is resumed or back on top of
 * the stack. Then callOnResume stores it if a folder was set. Both paths write the same three
 * preferences, send the shortcut update broadcast and then navigate according to the fragment
 * arguments.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.settingsIconResource
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference

class QuickTransferTargetServiceConfigurationsFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set only when a clicked configuration had no target folder. It stays set until callOnResume
	 * sees a non-empty folder, so the selection is stored once per browser round trip.
	 */
	private var unconfiguredConfiguration: ServiceConfiguration? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// createPreferenceHierarchy returns null when there is no activity or no settings service,
		// so preferenceScreen can be null, which is why later calls use safe access.
		preferenceScreen = createPreferenceHierarchy()
		setAllowDividerAfterLastItem(false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
	}

	/**
	 * Runs both from onResume and when the fragment becomes top of the back stack, so a pending
	 * configuration is checked however the user returns from the browser.
	 */
	private fun callOnResume() {
		if (PhotoSyncApp.settingsService != null) {
			setActionBar(R.string.available_configurations.resourceTranslation(), true, false)
		}
		
		// Requires a pending configuration whose target folder is now non-empty; an empty folder
		// leaves it pending for the next check.
		if (unconfiguredConfiguration?.targetFolder != null && unconfiguredConfiguration?.targetFolder?.isNotEmpty() == true) {
			PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_service", unconfiguredConfiguration?.service?.targetId.toString())
			PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_configuration", unconfiguredConfiguration?.id.toString())
			PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", true)
			// Cleared before navigating so a later resume or back stack change does not store and
			// navigate again.
			unconfiguredConfiguration = null

			val broadcastIntent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
			PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent)
			val activity = activity
			if (activity != null) {
				var isQuicktransferIntro: Boolean = false
				val isShortcutConfig: Boolean
				// Without arguments both flags stay false and the code falls to popOrClose(2);
				// with isShortcutConfig and isQuicktransferIntro both true, the shortcut branch
				// wins because it is tested first.
				if (arguments != null) {
					isQuicktransferIntro = requireArguments().getBoolean("isQuicktransferIntro", false)
					isShortcutConfig = requireArguments().getBoolean("isShortcutConfig", false)
				} else {
					isShortcutConfig = false
				}
				if (isShortcutConfig) {
					(activity as CustomSettingsActivity).popUntil(ShortcutsFragment::class.java.name, 0)
				} else if (isQuicktransferIntro) {
					val args = Bundle()
					// Copies every incoming argument, including the intro flag, into the bundle
					// for QuickTransferFragment.
					args.putAll(requireArguments())
					(activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(QuickTransferFragment::class.java.name, args)
				} else {
					(activity as CustomSettingsActivity).popOrClose(2)
				}
			}
		}
	}

	override fun backStackChanged() {
		super.backStackChanged()
		
		// Acts only when this fragment is the visible top entry, so changes deeper in the stack do
		// not trigger storing or navigation.
		if (onTopOfStack) {
			callOnResume()
		} 
	}

	override fun onResume() {
		super.onResume()
		callOnResume()
		preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
	}

	override fun onPause() {
		super.onPause()
		preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
		// Persists preference writes made while the fragment was visible.
		PhotoSyncPrefs.save()
	}

	private fun createPreferenceHierarchy(): PreferenceScreen? {
		// Clears any pending configuration left from an earlier build, since the rows are
		// recreated.
		unconfiguredConfiguration = null
		val activity = activity
		if (activity != null) {
			val root = preferenceManager.createPreferenceScreen(activity)

			val settingsService = PhotoSyncApp.settingsService
			if (settingsService != null) {
				// Setup the container
				var customPreferenceCategory = CustomPreferenceCategory(activity)
				customPreferenceCategory.setTitle(R.string.quick_transfer_step_2_select_configuration)
				root.addPreference(customPreferenceCategory)

				// Adds one selectable row per configured configuration. Each row is keyed by the
				// configuration id and uses the service icon when one exists.
				AppPreferences.configuredConfigurationsForService(settingsService).forEach { configuration ->
					// Setup configurations
					var customSelectablePreference = CustomSelectablePreference(activity)

					// Reads the stored quick transfer configuration for each row and marks the row
					// that is equal to it.
					val quickTransferConfiguration = PhotoSyncPrefs.getQuickTransferServiceConfiguration()
					if (quickTransferConfiguration != null && quickTransferConfiguration == configuration)
						customSelectablePreference.showSelection()

					customSelectablePreference.title = configuration.configurationIdentifier
					var resourceId = settingsService.settingsIconResource()
					if (resourceId != null)
						customSelectablePreference.setIcon(resourceId)

					customSelectablePreference.setKey(configuration.id.toString())
					customSelectablePreference.setOnClickListener(object : View.OnClickListener {
						override fun onClick(v: View) {
							// An empty target folder means the configuration cannot be used yet.
							// It is made the settings and active configuration and kept pending
							// while the remote folder browser opens.
							if (configuration.targetFolder.isEmpty()) {
								PhotoSyncApp.setSettingsServiceConfiguration(configuration)
								PhotoSyncApp.setActiveServiceConfiguration(configuration)
								unconfiguredConfiguration = configuration

								// open the service browser
								val intent = Bundle()
								intent.putString("fragment", settingsService.remoteFolderBrowserFragment)
								intent.putBoolean("isStartedForResult", true)
								// Services that are not folder based get the gallery flag, set to
								// "1", in the browser arguments.
								if (!settingsService.isFolderBased) {
									intent.putString("gallery", "1")
								}
								val currentActivity = this@QuickTransferTargetServiceConfigurationsFragment.activity
								if (currentActivity != null) {
									currentActivity.startTabletAwareActivity(
										FolderBrowserActivity::class.java, emptyResultContract, intent)
								}
							} else {
								// Here the service id comes from settingsService, whereas
								// callOnResume reads the targetId of the configuration's service.
								PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_service", settingsService.id.toString())
								PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_configuration", configuration.id.toString())
								PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", true)

								// Update Shortcuts
								val broadcastIntent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
								PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent)

								var isQuicktransferIntro: Boolean = false
								val isShortcutConfig: Boolean
								if (arguments != null) {
									isQuicktransferIntro = requireArguments().getBoolean("isQuicktransferIntro", false)
									isShortcutConfig = requireArguments().getBoolean("isShortcutConfig", false)
								} else {
									isShortcutConfig = false
								}
								// Same navigation order as callOnResume, plus a branch where
								// forceProRestrictions for the service target pops three entries
								// instead of two.
								if (isShortcutConfig) {
									(activity as CustomSettingsActivity).popUntil(ShortcutsFragment::class.java.name, 0)
								} else if (isQuicktransferIntro) {
									val args = Bundle()
									args.putAll(requireArguments())
									(activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(QuickTransferFragment::class.java.name, args)
								} else if (PhotoSyncPrefs.forceProRestrictions(configuration.service.target)) {
									(activity as SettingsActivity).popOrClose(3)
								} else {
									(activity as SettingsActivity).popOrClose(2)
								}
							}
						}
					})
					root.addPreference(customSelectablePreference)
				}

				// Setup the description
				var customTextPreference = CustomTextblockPreference(activity)
				var translation = resources.getString(R.string.quick_transfer_service_description)
				// Fills the placeholder in the translated description with the app name.
				translation = String.format(translation, PhotoSyncPrefs.appName())
				customTextPreference.setTitle(translation)
				root.addPreference(customTextPreference)

				return root
			}
		}
		return null
	}

	override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

	}
}
