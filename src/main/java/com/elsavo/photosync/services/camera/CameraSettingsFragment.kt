/*
 * Builds the camera service's settings screen, saves switch changes into the service
 * configuration, and refreshes the values shown. onCreate picks the service titled "Camera" and
 * its first configured configuration, then builds the root screen. addEntries creates the
 * preference objects inside a defaultScope coroutine and posts each screen change to uiScope. The
 * nullable fields keep those objects so populateSettings can rewrite their summaries and checked
 * states on resume and whenever the back stack returns to this fragment. A shared-preferences
 * listener, registered in onViewCreated and onResume and unregistered in onPause, copies certain
 * keys into the configuration and saves it.
 */
package com.elsavo.photosync.services.camera

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton

import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference

import kotlinx.coroutines.launch

class CameraSettingsFragment: ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener{

    companion object {
        /**
         * These strings are both the preference keys and the names under which values are read
         * from and written to the configuration through PhotoSyncPrefs. Their exact spelling and
         * case must match what is already stored, or saved values will no longer be found.
         */
        const val PREF_KEY_CAMERA_SAVE_MODE_SELECTION = "pref_key_camera_save_mode_selection"
        const val PREF_KEY_CAMERA_OPEN_WITHOUT_SETTINGS = "pref_key_camera_open_without_settings"
        const val PREF_KEY_CAMERA_SHOW_GRID = "pref_key_camera_show_grid"
        const val PREF_KEY_CAMERA_SHOW_SHORTCUT = "PREF_KEY_CAMERA_SHOW_SHORTCUT"
        const val PREF_KEY_CAMERA_NAME_PREFIX = "pref_key_camera_name_prefix"
        const val PREF_KEY_CAMERA_COPYRIGHT =  "PREF_KEY_CAMERA_COPYRIGHT"
        const val PREF_KEY_CAMERA_ALBUMNAME =  "PREF_KEY_CAMERA_ALBUMNAME"

        /**
         * This group of keys is declared here for date-on-photo settings. Of these, only
         * PREF_KEY_CAMERA_DATE_ON_PHOTO is read by the code in this class.
         */
        const val PREF_KEY_CAMERA_DATE_PREVIEW =  "PREF_KEY_CAMERA_DATE_PREVIEW"
        const val PREF_KEY_CAMERA_DATE_ON_PHOTO =  "PREF_KEY_CAMERA_DATE_ON_PHOTO"
        const val PREF_KEY_CAMERA_DATE_COLOR = "PREF_KEY_CAMERA_DATE_COLOR"
        const val PREF_KEY_CAMERA_DATE_SIZE = "PREF_KEY_CAMERA_DATE_SIZE"
        const val PREF_KEY_CAMERA_DATE_POSITION = "PREF_KEY_CAMERA_DATE_POSITION"
        const val PREF_KEY_CAMERA_DATE_FORMAT = "PREF_KEY_CAMERA_DATE_FORMAT"
        const val PREF_KEY_CAMERA_DATE_FONT_STYLE = "PREF_KEY_CAMERA_DATE_FONT_STYLE"
        const val PREF_KEY_CAMERA_DATE_EFFECTS = "PREF_KEY_CAMERA_DATE_EFFECTS"
        const val PREF_KEY_CAMERA_DATE_FONT_ID = "PREF_KEY_CAMERA_DATE_FONT_ID"
    }

    /**
     * Each of these fields is set inside the addEntries coroutine and is null until then. They
     * also stay null if there is no activity or no configuration, so every later use goes through
     * a safe call and is skipped until the field is set.
     */
    private var namePrefix: CustomPreference? = null
    private var albumName: CustomPreference? = null
    private var saveModeSelection: CustomSwitchPreference? = null
    private var openWithoutSettings: CustomSwitchPreference? = null
    private var showCameraShortcutPref: CustomSwitchPreference? = null
    private var showGrid: CustomSwitchPreference? = null
    private var copyrightPref: CustomPreference? = null
    private var dateOnPhotoPref: CustomPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When a service titled "Camera" is found, it replaces the inherited service and is
        // published to PhotoSyncApp. Otherwise whatever this.service already held is kept.
        var service = AppPreferences.serviceWithTitle("Camera")
        if (service != null) {
            this.service = service
            PhotoSyncApp.setSettingsService(service)
        }

        // The service is re-read from the field so the next step also covers the case where the
        // lookup above returned null.
        service = this.service
        // Only the first configured configuration is used. If there is none, serviceConfiguration
        // keeps its earlier value, and addEntries adds nothing when that value is null.
        service?.configuredConfigurations?.firstOrNull()?.let {
            this.serviceConfiguration = it
            PhotoSyncApp.setSettingsServiceConfiguration(serviceConfiguration)
        }
        // The result is null when the fragment has no activity at this point.
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * root is an inherited field. When activity is null, it is returned unchanged, whatever it
     * held before.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let {root ->
                addEntries(root)
            }
        }
        return root
    }

    /**
     * The objects are built in a defaultScope coroutine, but every change to the screen is
     * launched separately on uiScope in source order. The order is removeAll, the transfer
     * category with its two items, the view category with its four switches, then the metadata
     * category with its two items. Nothing is built unless both activity and serviceConfiguration
     * are non-null.
     */
    override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            activity?.let { activity ->
                serviceConfiguration?.let { configuration ->

                    uiScope.launch {
                        // Clearing the screen first means a repeated call rebuilds the list
                        // instead of appending a second copy of every item.
                        screen.removeAll()
                    }
                    val category = CustomPreferenceCategory(activity).apply {
                        setTitle(R.string.transfer_settings)
                    }
                    uiScope.launch {
                        screen.addPreference(category)
                    }

                    // The summary is left for populateSettings to fill in. A click opens the
                    // filename-prefix fragment. The cast requires the host activity to be a
                    // SettingsActivity and throws ClassCastException otherwise.
                    namePrefix = CustomPreference(activity).apply {
                        key = PREF_KEY_CAMERA_NAME_PREFIX
                        title = resourceTranslation(R.string.local_filename_prefix)
                        hasChildren = true
                        onClickListener = object : View.OnClickListener{
                            override fun onClick(v: View) {

                                (activity as SettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsFilenamePrefixFragment::class.java.name, null)
                            }
                        }
                    }
                    namePrefix?.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }
                    // This works like the name prefix entry, but a click opens the album-name
                    // fragment. Its summary also comes from populateSettings.
                    albumName = CustomPreference(activity).apply {
                        key = PREF_KEY_CAMERA_ALBUMNAME
                        title = resourceTranslation(R.string.photosync_camera_album_name)
                        hasChildren = true
                        onClickListener = object : View.OnClickListener{
                            override fun onClick(v: View) {

                                (activity as SettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsAlbumNameFragment::class.java.name, null)
                            }
                        }
                    }
                    albumName?.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }
                    // Show settings
                    val showSettingsCategory = CustomPreferenceCategory(activity).apply {
                        setTitle(R.string.view_settings)
                    }
                    uiScope.launch {
                        screen.addPreference(showSettingsCategory)
                    }


                    saveModeSelection = CustomSwitchPreference(activity).apply {
                        key = PREF_KEY_CAMERA_SAVE_MODE_SELECTION
                        setTitle(R.string.camera_save_mode_selection)
                        // The initial state is read from the configuration, and true is used when
                        // the key is unset. populateSettings later overwrites it with
                        // PhotoSyncPrefs.cameraSaveModeSelection.
                        isChecked = PhotoSyncPrefs.getBooleanPreference(
                            configuration,
                            PREF_KEY_CAMERA_SAVE_MODE_SELECTION, true
                        )
                        setOnSwitchChangeListener(object : CompoundButton.OnCheckedChangeListener {
                            override fun onCheckedChanged(
                                compoundButton: CompoundButton,
                                isChecked: Boolean
                            ) {
                                // Each toggle writes to the configuration and saves it at once, so
                                // a change made here does not wait for onPause.
                                PhotoSyncPrefs.setPreference(
                                    configuration,
                                    PREF_KEY_CAMERA_SAVE_MODE_SELECTION,
                                    isChecked
                                )
                                configuration.save()
                            }

                        })


                    }
                    saveModeSelection?.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }

                    openWithoutSettings = CustomSwitchPreference(activity).apply {
                        key = PREF_KEY_CAMERA_OPEN_WITHOUT_SETTINGS
                        setTitle(R.string.camera_open_without_settings_selection)
                        // The initial state is read the same way, with true as the default.
                        // populateSettings later sets it from
                        // PhotoSyncPrefs.cameraOpenWithoutSettings.
                        isChecked = PhotoSyncPrefs.getBooleanPreference(
                            configuration,
                            PREF_KEY_CAMERA_OPEN_WITHOUT_SETTINGS, true
                        )
                        setOnSwitchChangeListener(object : CompoundButton.OnCheckedChangeListener {
                            override fun onCheckedChanged(
                                compoundButton: CompoundButton,
                                isChecked: Boolean
                            ) {
                                PhotoSyncPrefs.setPreference(
                                    configuration,
                                    PREF_KEY_CAMERA_OPEN_WITHOUT_SETTINGS,
                                    isChecked
                                )
                                configuration.save()
                            }

                        })


                    }
                    openWithoutSettings?.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }

                    showGrid = CustomSwitchPreference(activity).apply {
                        key = PREF_KEY_CAMERA_SHOW_GRID
                        setTitle(R.string.camera_show_grid)
                        // The grid switch follows the same pattern: the configuration value with a
                        // default of true, and an immediate save on every toggle.
                        isChecked = PhotoSyncPrefs.getBooleanPreference(
                            configuration,
                            PREF_KEY_CAMERA_SHOW_GRID, true
                        )
                        setOnSwitchChangeListener(object : CompoundButton.OnCheckedChangeListener {
                            override fun onCheckedChanged(
                                compoundButton: CompoundButton,
                                isChecked: Boolean
                            ) {
                                PhotoSyncPrefs.setPreference(
                                    configuration,
                                    PREF_KEY_CAMERA_SHOW_GRID,
                                    isChecked
                                )
                                configuration.save()
                            }

                        })


                    }
                    showGrid?.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }
                    showCameraShortcutPref = CustomSwitchPreference(activity).apply {
                        key = PREF_KEY_CAMERA_SHOW_SHORTCUT
                        setTitle(R.string.camera_show_shortcut)
                        // Unlike the three switches above, the initial state comes from
                        // PhotoSyncPrefs.cameraShowShortcut instead of a lookup in the
                        // configuration. Toggling it still writes the key into the configuration
                        // and saves.
                        isChecked = PhotoSyncPrefs.cameraShowShortcut
                        setOnSwitchChangeListener(object : CompoundButton.OnCheckedChangeListener{
                            override fun onCheckedChanged(
                                compoundButton: CompoundButton,
                                isChecked: Boolean
                            ) {
                                PhotoSyncPrefs.setPreference(
                                    configuration,
                                    PREF_KEY_CAMERA_SHOW_SHORTCUT,
                                    isChecked
                                )
                                configuration.save()
                            }

                        })
                    }
                    showCameraShortcutPref?.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }

                    // Metadata
                    val metadataCategory = CustomPreferenceCategory(activity).apply {
                        setTitle(R.string.metadata)
                    }
                    uiScope.launch {
                        screen.addPreference(metadataCategory)
                    }

                    copyrightPref = CustomPreference(activity).apply {
                        key = PREF_KEY_CAMERA_COPYRIGHT
                        title = resourceTranslation(R.string.copyright_info)
                        hasChildren = true
                        onClickListener = object : View.OnClickListener{
                            override fun onClick(v: View) {
                                (activity as SettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsCopyrightInfoFragment::class.java.name, null)

                            }

                        }
                        summary = PhotoSyncPrefs.cameraCopyright.run {
                            if (length > 0) PhotoSyncPrefs.cameraCopyright else resourceTranslation(R.string.copyright_info_none)
                        }
                    }
                    copyrightPref?.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }

                    dateOnPhotoPref = CustomPreference(activity).apply {
                        key = PREF_KEY_CAMERA_DATE_ON_PHOTO
                        title = resourceTranslation(R.string.write_date_on_photo)
                        hasChildren = true
                        // The summary shows the translated on or off text depending on
                        // PhotoSyncPrefs.cameraWriteDateOnPhoto. It is set only here and not in
                        // populateSettings.
                        summary = resourceTranslation(if (PhotoSyncPrefs.cameraWriteDateOnPhoto) R.string.on else R.string.off)
                        onClickListener = object : View.OnClickListener{
                            override fun onClick(v: View) {
                                (activity as SettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsWriteOnPhotoFragment::class.java.name, null)
                            }
                        }
                    }
                    dateOnPhotoPref?.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * populateSettings can run here before the addEntries coroutine has assigned the fields, in
     * which case the null fields are skipped. onResume refreshes them again afterwards.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        populateSettings()
        activity?.let {
            PreferenceManager.getDefaultSharedPreferences(it).registerOnSharedPreferenceChangeListener(this)
        }

    }
    /**
     * This is the shared refresh path for onResume and for returning via the back stack. It sets
     * the camera title in the action bar and then reloads the displayed values.
     */
    private fun callOnResume(){
        setActionBar(resourceTranslation(R.string.camera),true,false)
        populateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        if(onTopOfStack){
            callOnResume()
        }
    }

    /**
     * The listener is registered with the screen's own SharedPreferences, which may be null.
     * onViewCreated registered it separately with the default SharedPreferences.
     */
    override fun onResume() {
        super.onResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    /**
     * The listener is removed from the screen's SharedPreferences before PhotoSyncPrefs.save is
     * called.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        PhotoSyncPrefs.save()
    }

    /**
     * Nothing happens without a configuration. The four switch keys copy their value into the
     * configuration, while any other key, or a null key, only triggers the save at the end.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        serviceConfiguration?.let { configuration ->
            if (key != null) {
                when (key) {
                    // For this key, the value is taken from the switch's current isChecked state,
                    // not from sharedPreferences. If the switch has not been created yet, nothing
                    // is copied.
                    PREF_KEY_CAMERA_SHOW_SHORTCUT -> {
                        showCameraShortcutPref?.let {
                            PhotoSyncPrefs.setPreference(
                                configuration,
                                key,
                                it.isChecked
                            )
                        }
                    }
                    // These three keys read the value through PhotoSyncPrefs.getBoolPreference,
                    // with true as the default, rather than from the sharedPreferences argument.
                    PREF_KEY_CAMERA_SAVE_MODE_SELECTION -> PhotoSyncPrefs.setPreference(
                        configuration,
                        key,
                        PhotoSyncPrefs.getBoolPreference(key, true)
                    )
                    PREF_KEY_CAMERA_OPEN_WITHOUT_SETTINGS -> PhotoSyncPrefs.setPreference(
                        configuration,
                        key,
                        PhotoSyncPrefs.getBoolPreference(key, true)
                    )
                    PREF_KEY_CAMERA_SHOW_GRID -> PhotoSyncPrefs.setPreference(
                        configuration,
                        key,
                        PhotoSyncPrefs.getBoolPreference(key, true)
                    )
                }
            }
            // The save runs for every notification that arrives while a configuration exists,
            // including keys that matched no branch above.
            configuration.save()
        }
    }

    /**
     * The values are applied on uiScope and only when a configuration exists. They come from the
     * PhotoSyncPrefs properties rather than from direct lookups in the configuration, and the
     * date-on-photo summary is not refreshed here.
     */
    override fun populateSettings() {
        uiScope.launch {
            serviceConfiguration?.let {
                namePrefix?.summary = PhotoSyncPrefs.cameraFilenamePrefix
                albumName?.summary = PhotoSyncPrefs.cameraAlbumname
                saveModeSelection?.isChecked = PhotoSyncPrefs.cameraSaveModeSelection
                openWithoutSettings?.isChecked = PhotoSyncPrefs.cameraOpenWithoutSettings
                showCameraShortcutPref?.isChecked = PhotoSyncPrefs.cameraShowShortcut
                showGrid?.isChecked = PhotoSyncPrefs.cameraShowGrid

                copyrightPref?.summary = PhotoSyncPrefs.cameraCopyright.run {
                    if (length > 0) PhotoSyncPrefs.cameraCopyright else resourceTranslation(R.string.copyright_info_none)
                }
            }
        }
    }
}
