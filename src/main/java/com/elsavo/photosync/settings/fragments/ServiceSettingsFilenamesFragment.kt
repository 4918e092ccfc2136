/*
 * Builds the settings screen where a service configuration picks how synced files are named. Four
 * built-in format strings and the user's stored custom formats are shown as selectable entries.
 * Tapping one outside edit mode writes its format string into serviceConfiguration.filenameType,
 * saves it and moves the selection mark. Custom formats are created or edited in
 * CustomFilenameAddFragment: addCustomFilenameDialog records the target in currentCustomFilename
 * and passes a Bundle, and onReturnFromPreferenceFragment reads the returned Bundle to create or
 * update the format. addEntries rebuilds the whole screen on resume, on return to the top of the
 * back stack, and after a delete.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.ItemTouchHelper
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.CustomFilename
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import kotlinx.coroutines.launch

/**
 * Implements ReturnFromPreferenceFragmentListener so that results from the custom-format editor
 * come back to onReturnFromPreferenceFragment.
 */
class ServiceSettingsFilenamesFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener,
    ReturnFromPreferenceFragmentListener {

    private var dateCat: CustomPreferenceCategory? = null

    private var customCat: CustomPreferenceCategory? = null

    private var touchHelper: ItemTouchHelper? = null

    /**
     * The custom format open in the editor, set by addCustomFilenameDialog; null means the editor
     * is creating a new format.
     */
    private var currentCustomFilename: CustomFilename? = null

    companion object {
        private const val PREF_KEY_SERVICE_SELECT_FILENAMES = "PREF_KEY_SERVICE_SELECT_FILENAMES"
        private const val PREF_KEY_ADD_CUSTOM_FORMAT = "PREF_KEY_ADD_CUSTOM_FORMAT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isEditable = true

        // service is only replaced when settingsService is non-null, so otherwise any earlier
        // value is kept.
        PhotoSyncApp.settingsService?.let { service = it }
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        preferenceScreen = createPreferenceHierarchy()
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let { activity ->
            root = preferenceManager.createPreferenceScreen(activity)

            // root stays null and no entries are added when the fragment has no activity.
            root?.let { addEntries(it) }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity ?: return
        val serviceConfiguration = this.serviceConfiguration ?: return

        val context: Context = activity

        // Clearing first lets every rebuild (resume, back stack, delete) replace the entries
        // instead of adding duplicates.
        screen.removeAll()

        dateCat = CustomPreferenceCategory(context).apply {
            setTitle(R.string.file_name_formats)
            screen.addPreference(this)
        }

        // These format strings use java.util.Formatter positional arguments: 1 and 2 are used as
        // strings, and 3 is used as a date/time in two entries and as a five-digit zero-padded
        // integer in index_name; the preview text comes from
        // PhotoSyncPrefs.replaceFilenamePlaceholdersPreviewWithFilename.
        addPreference(screen, "original_name", "%1\$s.%2\$s")
        addPreference(screen, "recording_time", "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS.%2\$s")
        addPreference(screen, "recording_time_name", "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS_%1\$s.%2\$s")
        addPreference(screen, "index_name", "%3\$05d_%1\$s.%2\$s")

        customCat = CustomPreferenceCategory(context).apply {
            setTitle(R.string.file_name_formats)
            screen.addPreference(this)
        }

        val addPref = CustomPreference(context).apply {
            // editMode is copied when the entry is built, but the click handler reads the
            // activity's current editMode again, so a tap in edit mode does nothing.
            editMode = (requireActivity() as CustomSettingsActivity).editMode
            key = PREF_KEY_ADD_CUSTOM_FORMAT
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (!(activity as CustomSettingsActivity).editMode) {
                        // Passing null makes the editor create a new custom format.
                        addCustomFilenameDialog(null)
                    }
                }
            })

            hasChildren = true
            setTitle(R.string.add_custom_format)
            screen.addPreference(this)
        }

        // The custom entries are added to the screen directly after the add entry.
        customFilenameSettings(screen)

        // File extension
        CustomPreferenceCategory(context).apply {
            setTitle(R.string.file_extension)
            screen.addPreference(this)
        }

        val fileExtPref = CustomPreference(context).apply {
            // The key is prefixed with the configuration id, which keeps it separate for each
            // service.
            key = serviceConfiguration.id.toString() + "_file_extension"
            setTitle(R.string.file_extension)
            // The summary shows the translated extension mode, or "original" when none is stored.
            setSummary(PhotoSyncPrefs.translateString(PhotoSyncPrefs.getStringPreference(serviceConfiguration, "pref_key_file_extension", "original")))
            hasChildren = true
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsFilenameExtensionFragment::class.java.name, null)
                }
            })
            screen.addPreference(this)
        }

        // The edit toolbar is shown only while at least one custom format exists (see
        // hasEditableContent).
        if (!hasEditableContent) {
            (activity as CustomSettingsActivity).slideOutEditToolbar()
        } else if (!(activity as CustomSettingsActivity).isEditToolbarVisible()) {
            (activity as CustomSettingsActivity).slideInEditToolbar()
        }
    }

    /**
     * Maps the stored extension mode to an index: "original" gives 0, "lowercase" gives 1, and any
     * other value gives 2.
     */
    private fun getExtensionPosition(): Int {
        val fileExtension = PhotoSyncPrefs.getStringPreference(serviceConfiguration, "pref_key_file_extension", "original")
        if (fileExtension == "original") {
            return 0
        }
        if (fileExtension == "lowercase") {
            return 1
        }
        return 2
    }

    private fun customFilenameSettings(cat: PreferenceScreen) {
        val activity = activity ?: return

        // One editable entry is created for each stored custom filename, in the order the list is
        // returned.
        val filenames = AppPreferences.getCustomFilenames()
        for (k in filenames.indices) {
            val customFilename = filenames[k]
            val pref = addCustomPreference(activity, cat, customFilename.name, customFilename.value)
            pref.setEditButtonClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    addCustomFilenameDialog(customFilename)
                }
            })
            pref.setDeleteButtonClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // After the stored format is deleted, the screen is rebuilt on uiScope, and
                    // nothing happens if root is null by then.
                    customFilename.delete()
                    uiScope.launch {
                        val screen = root ?: return@launch
                        addEntries(screen)
                    }
                }
            })
            pref.setOnClickListener { view: View? ->
                if ((requireActivity() as CustomSettingsActivity).editMode) {
                    addCustomFilenameDialog(customFilename)
                } else {
                    // Selecting saves this exact format string as the configuration's filename
                    // type; the non-null assertion needs serviceConfiguration to be set.
                    serviceConfiguration!!.filenameType = customFilename.value
                    serviceConfiguration!!.save()
                    // Marks are cleared on the whole screen before this entry is marked, so only
                    // one entry looks selected.
                    root?.let { removePreferenceSelection(it, true) }
                    pref.showSelection()
                    pref.summary = PhotoSyncPrefs.replaceFilenamePlaceholdersPreviewWithFilename(customFilename.value, PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"))
                }
            }
        }
    }

    private fun addPreference(albumsScreen: PreferenceScreen, name: String, value: String) {
        val activity = requireActivity()
        val context: Context = activity

        val pref = CustomSelectablePreference(context, 1).apply {
            editMode = (requireActivity() as CustomSettingsActivity).editMode
            // Built-in entries are keyed by name, which customizeKey adapts.
            key = customizeKey(name)
            val title = PhotoSyncPrefs.translateString(name)
            setTitle(if ((title != null) && (title.isNotEmpty())) title else name)

            serviceConfiguration?.let { serviceConfig ->
                if (serviceConfig.filenameType == value) {
                    showSelection()
                    summary = PhotoSyncPrefs.replaceFilenamePlaceholdersPreviewWithFilename(value, PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"))
                } else {
                    summary = PhotoSyncPrefs.replaceFilenamePlaceholdersPreviewWithFilename(value, PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"))
                }
            }

            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Selecting is blocked in edit mode, but the stored type is only written when
                    // serviceConfiguration is non-null.
                    if (!(requireActivity() as CustomSettingsActivity).editMode) {
                        serviceConfiguration?.let { config ->
                            config.filenameType = value
                            config.save()
                        }
                        root?.let { removePreferenceSelection(it, true) }
                        showSelection()
                        summary = PhotoSyncPrefs.replaceFilenamePlaceholdersPreviewWithFilename(value, PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"))
                    }
                }
            })
        }
        albumsScreen.addPreference(pref)
    }

    private fun addCustomPreference(attachedActivity: Activity, albumsScreen: PreferenceScreen, name: String, value: String): CustomEditablePreference {
        val pref = CustomEditablePreference(attachedActivity)

        pref.editMode = (requireActivity() as CustomSettingsActivity).editMode
        pref.setCanDelete(true)
        pref.setCanEdit(true)
        // Custom entries are keyed by their format string, not by their name.
        pref.key = customizeKey(value)
        val title = PhotoSyncPrefs.translateString(name)
        pref.title = (if ((title != null) && (title.isNotEmpty())) title else name)

        // Here only the selected custom entry gets a preview summary; the others get one when the
        // user taps them.
        serviceConfiguration?.let { serviceConfig ->
            if (serviceConfig.filenameType == value) {
                pref.showSelection()
                pref.summary = PhotoSyncPrefs.replaceFilenamePlaceholdersPreviewWithFilename(value, PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"))
            }
        }

        albumsScreen.addPreference(pref)

        return pref
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is also registered in onResume and removed in onPause.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override val hasEditableContent: Boolean
        get() = AppPreferences.getCustomFilenames().size > 0

    private fun callOnResume() {
        // Sets the title and rebuilds the entries, so changes made in pushed fragments such as the
        // editor or the extension screen are shown.
        setActionBar(R.string.file_names.resourceTranslation(), true, false, false)
        root?.let { addEntries(it) }
        populateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // The screen is rebuilt only when this fragment is again the visible one on the back
        // stack.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        // Registration comes before the rebuild so changes made while the screen is filled are
        // seen.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
        super.onResume()
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Pending preference changes are saved every time the screen is left.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    fun addCustomFilenameDialog(filename: CustomFilename?) {
        // This is stored before the null check below, so it is updated even when no editor is
        // opened.
        currentCustomFilename = filename

        val pref = Bundle()
        val serviceConfiguration = this.serviceConfiguration ?: return
        if (filename != null) {
            pref.putString("format_string", filename.value ?: "")
            pref.putString("format_title", filename.name ?: resources.getString(R.string.custom_name))
            // The editor's "selected" flag is preset when the format being edited is the
            // configuration's current filename type.
            pref.putBoolean("format_selected", filename.value == serviceConfiguration.filenameType)
        } else {
            // New custom filename
            pref.putString("format_string", "")
            pref.putString("format_title", resources.getString(R.string.custom_name))
            pref.putBoolean("format_selected", false)
        }

        (requireActivity() as CustomSettingsActivity).pushPreferenceFragmentWithClassname(CustomFilenameAddFragment::class.java.name, pref, this as ReturnFromPreferenceFragmentListener)
    }

    override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
        // Returned from the add format fragment, get the variables from the data bundle
        // and either update the selected filename or create a new one
        val fileFormat: String
        var fileFormatName: String
        val setAsDefault: Boolean
        if (bundle != null) {
            // Missing keys fall back to an empty string or false.
            fileFormat = bundle.getString("format_string", "")
            fileFormatName = bundle.getString("format_title", "")
            setAsDefault = bundle.getBoolean("format_selected", false)
        } else {
            return
        }
        // An empty format string discards the result, and nothing is created or saved.
        if (fileFormat.isNullOrEmpty()) {
            return
        }
        // If new name is empty, use the new format string instead
        if (fileFormatName.isEmpty()) {
            // For example, an empty title with format "%1$s.%2$s" stores the name "%1$s.%2$s".
            fileFormatName = fileFormat
        }
        // Without a remembered target, a new CustomFilename is created from the returned values.
        if (currentCustomFilename == null) {
            // new filename
            currentCustomFilename = CustomFilename(
                name = fileFormatName,
                value = fileFormat
            )
        } else {
            val oldValue = currentCustomFilename!!.value
            // When the format string changed, every service configuration that used the old string
            // is switched to the new one, so no service is left on a deleted value.
            if (oldValue != fileFormat) {
                // Filename has changed, so if this exact name is the selected format
                // of any service, use the new name instead
                val allServiceConfigurations = AppPreferences.getAllconfigurations()
                for (s in allServiceConfigurations) {
                    if (s.filenameType == oldValue) {
                        s.filenameType = fileFormat
                    }
                }
                // All configurations are written back in one call, including those that did not
                // change.
                AppPreferences.getServiceConfigurationsBox().put(allServiceConfigurations)
            }
            currentCustomFilename!!.value = fileFormat
            currentCustomFilename!!.name = fileFormatName
        }
        // Both new and edited formats are saved here.
        currentCustomFilename!!.save()
        if (setAsDefault) {
            // Only this fragment's configuration is switched to the format; the list is not
            // rebuilt in this method.
            val serviceConfiguration = this.serviceConfiguration
            serviceConfiguration?.let {
                it.filenameType = fileFormat
                it.save()
            }
        }
    }
}
