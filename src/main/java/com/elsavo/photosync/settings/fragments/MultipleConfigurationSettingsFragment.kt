/*
 * Shows a settings screen that lists the stored configurations of the current settings service.
 * The screen has a row for adding a new configuration, and each configuration row can be opened or
 * deleted. onCreate registers the service with AppPreferences and deletes the stored
 * configurations when there are several but none is configured. When the arguments carry a
 * configuration id that resolves, it pushes that configuration's settings fragment. addEntries
 * rebuilds the list on creation, on resume, when this fragment returns to the top of the back
 * stack, and after each deletion.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.settingsIconResource
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.encryption.usesClientSideEncryption
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

import kotlinx.coroutines.launch

import org.apache.log4j.Logger

class MultipleConfigurationSettingsFragment() : PhotoSyncPreferenceFragment() {
  companion object {
    private const val TAG = "MultipleConfigurationSettingsFragment"
  }

  /**
   * This is read once, when the fragment is constructed. If it is null, onCreate does no setup and
   * addEntries leaves the screen empty.
   */
  private var service: PhotoSyncService? = PhotoSyncApp.settingsService
  /**
   * This is refreshed in onCreate and on every addEntries call, so it holds the count from the
   * latest read.
   */
  private var configurationCount: Int = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    isEditable = true

    service?.let {
      AppPreferences.initMultipleConfigurationService(it)

      val configurations = AppPreferences.configurationsForService(it)
      configurationCount = configurations.size
      // remove empty configurations before displaying them
      if ( configurationCount > 1 ) {
        // Cleanup only runs when there is more than one configuration, so a single empty
        // configuration is kept. For example, three configurations with none configured are all
        // deleted and the count is read again.
        var hasValidConfig = false
        for ( configuration in configurations ) {
          if ( configuration.isConfigured ) {
            hasValidConfig = true
          }
        }
        if ( !hasValidConfig ) {
          // they are all empty! clean up
          AppPreferences.deleteConfigurationsForService(it)
          configurationCount = AppPreferences.configurationsForService(it).size
        }
      }

      // A missing id defaults to -1, so only ids of 0 or above trigger the reopen.
      arguments?.let { extras ->
        val configurationId = extras.getLong("appstart_reopen_files_configuration", -1)
        if (configurationId > -1) {

          // A NullPointerException is caught and logged so a failed reopen does not stop onCreate.
          // The preference screen is still built after it.
          try {
            activity?.let { activity ->
              AppPreferences.configurationWithId(configurationId)?.let { configuration ->
                PhotoSyncApp.settingsServiceConfiguration = configuration
                // The pushed fragment gets the id and the destination folder in its bundle. The
                // configuration object itself is handed over through
                // PhotoSyncApp.settingsServiceConfiguration.
                val bundle = Bundle()
                bundle.putLong("appstart_reopen_files_configuration", configurationId)
                bundle.putString("appstart_reopen_files_destination_folder", extras.getString("appstart_reopen_files_destination_folder"))
                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(it.settingsFragement, bundle)
              }
            }
          } catch (e: NullPointerException) {
            Logger.getLogger(ConfigureFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ${TAG}: "))
          }

        }
      }
    }

    // The screen is built after any reopen push, so the list also exists underneath the pushed
    // fragment.
    preferenceScreen = createPreferenceHierarchy()
  }

  /**
   * This returns null when there is no activity. Otherwise it stores the new screen in the
   * inherited root field and fills it.
   */
  private fun createPreferenceHierarchy(): PreferenceScreen? {
    activity?.let {
      root = preferenceManager.createPreferenceScreen(it)
      root?.let { _root ->
        addEntries(_root)
      }
    }
    return root
  }

  /**
   * The screen is cleared first, so repeated calls replace the rows instead of adding to them.
   */
  override fun addEntries(screen: PreferenceScreen) {
    activity?.let { activity ->
      screen.removeAll()
      service?.let { service ->
        val category = CustomPreferenceCategory(activity)
        category.setTitle(R.string.available_configurations)
        screen.addPreference(category)

        val newConfiguration = CustomPreference(activity)
        newConfiguration.setTitle(R.string.add_new_configuration)
        newConfiguration.key = "new"
        newConfiguration.editMode = overallEditMode
        newConfiguration.hasChildren = true
        newConfiguration.setOnClickListener(object : View.OnClickListener {
          override fun onClick(view: View) {
            if ( !overallEditMode ) {
              // Clearing the shared configuration before the push marks the pushed fragment as
              // creating a new configuration. Clicks are ignored while the screen is in edit mode.
              PhotoSyncApp.settingsServiceConfiguration = null
              (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(service.settingsFragement, null)
            }
          }
        })
        screen.addPreference(newConfiguration)

        val configurations = AppPreferences.configurationsForService(service)
        configurationCount = configurations.size

        for ( configuration in configurations ) {
          val pref = CustomEditablePreference(activity)
          val title = configuration.configurationIdentifier
          pref.setTitle(title)
          service.settingsIconResource()?.let { drawable ->
            pref.setIcon(drawable)
          }
          if (configuration.usesClientSideEncryption()) {
            pref.showEncryptedBadge = true
          }
          // The key joins the service title and the configuration id, so a service titled "Cloud"
          // with id 7 gives "Cloud_7".
          pref.key = service.title + "_" + configuration.id
          pref.canDelete = true
          pref.hasChildren = true
          pref.editMode = overallEditMode
          pref.setDeleteButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
              // The configuration is removed from the service list and saved before the
              // configuration itself is deleted. After that, auto transfer and quick transfer are
              // disabled if their configuration is gone, and the list is rebuilt on uiScope.
              service.configurations.remove(configuration)
              service.save()

              configuration.delete()
              AppPreferences.disableAutotransferIfConfigurationNoLongerExists()
              AppPreferences.disableQuicktransferIfConfigurationNoLongerExists()

              uiScope.launch {
                addEntries(screen)
              }
            }
          })
          pref.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
              if ( !overallEditMode ) {
                // The clicked configuration is handed to the pushed fragment through the shared
                // field, and the bundle is null.
                PhotoSyncApp.settingsServiceConfiguration = configuration
                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(service.settingsFragement, null)
              }
            }
          })
          val status = PhotoSyncApp.getServiceConfigurationStatusText(configuration, true)
          // An empty status leaves the row without a summary.
          if ( status.length > 0 )
            pref.summary = status
          screen.addPreference(pref)
        }
      }
    }
  }

  override val hasEditableContent: Boolean
    get() {
      service?.let {
        // This is false when there is no service.
        return it.getConfigurationCount() > 0
      }
      return false
    }

  private fun callOnResume() {
    service?.let {
      // The action bar title is the service title, lowercased and then looked up as a translation.
      setActionBar(it.title.lowercase().translationForResourceName(), true, false)
    }

    root?.let {
      addEntries(it)
    }
  }

  override fun backStackChanged() {
    super.backStackChanged()

    // The list is only refreshed when this fragment is back on top, so changes made in a pushed
    // fragment show up on return.
    if (onTopOfStack)
      callOnResume()
  }

  override fun onResume() {
    // Entries are rebuilt before super.onResume runs.
    callOnResume()

    super.onResume()
  }

  override fun onPause() {
    super.onPause()
  }
}
