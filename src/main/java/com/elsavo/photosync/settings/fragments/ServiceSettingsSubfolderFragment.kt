/*
 * Builds the settings screen where the user picks the subfolder format string for the current
 * service configuration. The choices are built-in formats, grouped under category headers, plus
 * user-defined custom formats read from AppPreferences.customSubfolders. Tapping a row writes its
 * format into serviceConfiguration.subdirectories, saves it, clears the selection on every row,
 * and marks the tapped row with a preview summary. Custom formats are created or edited by pushing
 * CustomSubfolderAddFragment with a Bundle, and the result comes back through
 * onReturnFromPreferenceFragment. The whole screen is rebuilt through addEntries on resume, when
 * the fragment returns to the top of the back stack, and after a delete.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.ItemTouchHelper
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.CustomSubfolder
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import kotlinx.coroutines.launch

/**
 * Subfolder format settings of a service
 */
class ServiceSettingsSubfolderFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, ReturnFromPreferenceFragmentListener {
    private var touchHelper: ItemTouchHelper? = null
    /**
     * Each category field is reassigned every time addEntries rebuilds the screen.
     */
    private var generalCat: CustomPreferenceCategory? = null
    private var deviceCat: CustomPreferenceCategory? = null
    private var dateCat: CustomPreferenceCategory? = null
    private var customCat: CustomPreferenceCategory? = null

    private var editMode = false
    /**
     * Holds the custom format passed to the editor; null means the editor is creating a new one.
     * onReturnFromPreferenceFragment reads it to decide between creating and updating.
     */
    private var currentCustomSubfolder: CustomSubfolder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isEditable = true

        // The service is only overwritten when the app holds one, so a null value keeps whatever
        // was already set.
        val service = PhotoSyncApp.settingsService
        if (service != null) {
            this.service = service
        }

        // This may be null, in which case addEntries builds no rows and addCustomSubfolderDialog
        // returns early.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration

        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates a fresh root screen from the attached activity and fills it. With no activity
     * attached, it returns whatever root already holds, possibly null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            // The mutable property is copied into a local so the null check smart-casts for
            // addEntries.
            val root = root
            if (root != null) {
                addEntries(root)
            }
        }
        return root
    }

    /**
     * Clears and refills the screen in a fixed order: none, device formats, date formats, the
     * custom header, the add button, then one row per custom format. removeAll first keeps
     * repeated rebuilds from duplicating rows. Nothing happens without an activity or a
     * serviceConfiguration.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val serviceConfiguration = serviceConfiguration
        val attachedActivity = activity
        if (attachedActivity != null && serviceConfiguration != null) {
            screen.removeAll()

            var category = CustomPreferenceCategory(attachedActivity).apply {
                setTitle(R.string.none)
            }
            generalCat = category
            screen.addPreference(category)

            // The "none" entry stores an empty format, so it shows as selected when subdirectories
            // equals "".
            addPreference(screen, "none", "")

            category = CustomPreferenceCategory(attachedActivity).apply {
                setTitle(R.string.device_based_formats)
            }
            deviceCat = category
            screen.addPreference(category)

            // Each value is stored unchanged as the configuration's subdirectories; the summary
            // preview comes from PhotoSyncPrefs expanding its placeholders.
            addPreference(screen, "device_album", "%DP/%AP")
            addPreference(screen, "device_folder", "%DP/%FP")
            addPreference(screen, "device_name", "%DP")
            addPreference(screen, "album_name", "%AP")
            addPreference(screen, "folder_name", "%FP")
            addPreference(screen, "file_type_pvr", "%3P")
            addPreference(screen, "file_extension", "%EP")

            category = CustomPreferenceCategory(attachedActivity).apply {
                setTitle(R.string.date_based_formats)
            }
            dateCat = category
            screen.addPreference(category)

            addPreference(screen, "recording_date_y_m_d", "%YR/%mR/%dR")
            addPreference(screen, "recording_date_y_m", "%YR/%mR")
            addPreference(screen, "recording_date_m_d", "%mR/%dR")
            addPreference(screen, "recording_date_date", "%YR-%mR-%dR")
            addPreference(screen, "transfer_date_y_m_d", "%YT/%mT/%dT")
            addPreference(screen, "transfer_date_y_m", "%YT/%mT")
            addPreference(screen, "transfer_date_m_d", "%mT/%dT")
            addPreference(screen, "transfer_date_date", "%YT-%mT-%dT")

            category = CustomPreferenceCategory(attachedActivity).apply {
                setTitle(R.string.custom_formats)
            }
            customCat = category
            screen.addPreference(category)

            // Taps on this button are ignored in edit mode; otherwise it opens the editor with
            // null, meaning a new custom format.
            val customButton = CustomPreference(attachedActivity).apply {
                this.setEditMode((attachedActivity as SettingsActivity).editMode)
                key = PREF_KEY_ADD_CUSTOM_FORMAT
                setOnClickListener {
                    if (!(attachedActivity as SettingsActivity).editMode) {
                        addCustomSubfolderDialog(null)
                    }
                }
                setHasChildren(true)
                setTitle(R.string.add_custom_format)
            }
            screen.addPreference(customButton)
            customSubfolderSettings(screen)

            // The edit toolbar hides when no custom formats exist and is slid in only if it is not
            // already visible.
            val hasContent = hasEditableContent
            if (!hasContent) {
                (requireActivity() as SettingsActivity).slideOutEditToolbar()
            } else {
                if (!(requireActivity() as SettingsActivity).isEditToolbarVisible()) {
                    (requireActivity() as SettingsActivity).slideInEditToolbar()
                }
            }
        }
    }

    /**
     * Each custom row gets edit, delete and tap handlers. Deleting removes the subfolder, then
     * rebuilds the screen and repopulates settings on uiScope.
     */
    private fun customSubfolderSettings(cat: PreferenceScreen) {
        activity?.let {
            for (customSubfolder in AppPreferences.customSubfolders) {
                val pref = addCustomPreference(it, cat, customSubfolder.name, customSubfolder.value)
                pref.setEditButtonClickListener(View.OnClickListener {
                    addCustomSubfolderDialog(customSubfolder)
                })
                pref.setDeleteButtonClickListener(View.OnClickListener {
                    customSubfolder.delete()
                    uiScope.launch {
                        root?.let {
                            addEntries(it)
                        }
                        populateSettings()
                    }
                })
                pref.setOnClickListener(View.OnClickListener {
                    // In edit mode, a tap opens the editor instead of changing the active format.
                    if ((requireActivity() as SettingsActivity).editMode) {
                        addCustomSubfolderDialog(customSubfolder)
                        return@OnClickListener
                    }

                    serviceConfiguration?.let {
                        it.subdirectories = customSubfolder.value
                        it.save()
                    }

                    if (root != null) {
                        // Every row's selection is cleared first so that only the tapped row ends
                        // up marked.
                        for (i in 0 until root!!.preferenceCount) {
                            val pref = root!!.getPreference(i)
                            this.removePreferenceSelection(pref, true)
                        }
                    }

                    // This pref is the custom row captured outside the loop, not the loop variable
                    // that shadows it.
                    pref.showSelection()
                    pref.setSummary(
                        PhotoSyncPrefs.replaceSubfolderPlaceholdersPreviewWithFilename(
                            customSubfolder.value
                        )
                    )
                })
            }
        }
    }

    /**
     * Builds one selectable built-in row keyed by customizeKey(name). The "none" row takes its
     * title from a resource; the others use translateString(name) and fall back to the raw name
     * when the translation is null or empty. The row starts selected, with a preview summary, when
     * the configuration already uses this value; otherwise the summary is blanked.
     */
    private fun addPreference(albumsScreen: PreferenceScreen, name: String, value: String) {
        val pref = CustomSelectablePreference(requireActivity(), 1).apply {
            setEditMode((requireActivity() as SettingsActivity).editMode)
            key = customizeKey(name)
            title = (if (name == "none") R.string.create_subdirectories_none.resourceTranslation()
                    else PhotoSyncPrefs.translateString(name))
                        ?.takeIf { it.isNotEmpty() }
                        ?:name
            serviceConfiguration?.let {
                if (it.subdirectories == value) {
                    showSelection()
                    summary = PhotoSyncPrefs.replaceSubfolderPlaceholdersPreviewWithFilename(value)
                } else {
                    summary = ""
                }
            }
        }

        // The click handler is attached only while an activity is present and does nothing in edit
        // mode.
        activity?.let {activity ->
            pref.setOnClickListener(View.OnClickListener {
                if ((activity as SettingsActivity).editMode) {
                    return@OnClickListener
                }

                serviceConfiguration?.let {
                    it.subdirectories = value
                    it.save()
                }

                // This uses the same clear-then-mark sequence as custom rows, so built-in and
                // custom rows share a single visible selection.
                if (root != null) {
                    for (i in 0 until root!!.preferenceCount) {
                        val pref = root!!.getPreference(i)
                        this.removePreferenceSelection(pref, true)
                    }
                }

                pref.showSelection()
                pref.setSummary(
                    PhotoSyncPrefs.replaceSubfolderPlaceholdersPreviewWithFilename(
                        value
                    )
                )
            })
        }

        albumsScreen.addPreference(pref)
    }

    /**
     * Custom rows are keyed by customizeKey(value), not by name. Unlike built-in rows, the summary
     * is only set when the row is selected.
     */
    private fun addCustomPreference(attachedActivity: Activity, albumsScreen: PreferenceScreen, name: String?, value: String?) : CustomEditablePreference {
        val pref = CustomEditablePreference(attachedActivity).apply {
            setEditMode((attachedActivity as SettingsActivity).editMode)
            canDelete = true
            canEdit = true
            setKey(customizeKey(value))
            title = PhotoSyncPrefs.translateString(name)
                ?.takeIf { it.isNotEmpty() }
                ?:name
            serviceConfiguration?.let {
                if (it.subdirectories == value) {
                    showSelection()
                    summary = PhotoSyncPrefs.replaceSubfolderPlaceholdersPreviewWithFilename(value)
                }
            }
        }

        albumsScreen.addPreference(pref)

        return pref
    }

    /**
     * The edit button flips the activity's editMode, pushes it to every row through setEditMode on
     * root, and then redraws the list with notifyDataSetChanged.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        populateSettings()

        activity?.let { activity ->
            (activity as CustomSettingsActivity).editToolbarShowAddButton = showAddButton

            (activity as SettingsActivity).editButtonListener = View.OnClickListener {
                (activity as SettingsActivity).editMode = !(activity as SettingsActivity).editMode

                setEditMode((activity as SettingsActivity).editMode, root!!)

                preferenceRecyclerView?.adapter?.notifyDataSetChanged()
            }
            activity.addButtonListener = View.OnClickListener { addButtonClick() }
        }
    }

    /**
     * True when at least one custom format exists; addEntries uses this to show or hide the edit
     * toolbar.
     */
    override val hasEditableContent: Boolean get() {
        return AppPreferences.customSubfolders.size > 0
    }

    /**
     * Sets the action bar title, rebuilds the rows, and repopulates. Because it also runs from
     * backStackChanged, changes saved in CustomSubfolderAddFragment appear when the user returns.
     */
    private fun callOnResume() {
        setActionBar(R.string.create_subdirectories.resourceTranslation(), true, false)

        root?.let {
            addEntries(it)
        }
        populateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()

        if (onTopOfStack) {
            callOnResume()
        }
    }

    /**
     * The listener is registered before the rebuild and unregistered in onPause, so it is only
     * attached while the fragment is resumed.
     */
    override fun onResume() {
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Preferences are written out every time the fragment pauses.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    /**
     * Records the subfolder being edited, then pushes the editor with format_string, format_title
     * and format_selected. For an existing subfolder, format_selected is true when it is the
     * active format; a new one starts with an empty format, the default title and false. Passing
     * this makes the result arrive in onReturnFromPreferenceFragment.
     */
    fun addCustomSubfolderDialog(subfolder: CustomSubfolder?) {
        currentCustomSubfolder = subfolder

        val bundle = Bundle()
        // currentCustomSubfolder is already set at this point, even when a missing configuration
        // stops the editor from opening.
        val cfg = serviceConfiguration ?: return
        activity?.let { attachedActivity ->
            subfolder?.let { subfolder ->
                bundle.putString("format_string", subfolder.value ?: "")
                bundle.putString("format_title", subfolder.name ?: resources.getString(R.string.custom_name))
                bundle.putBoolean("format_selected", subfolder.value == cfg.subdirectories)
            } ?: run {
                bundle.putString("format_string", "")
                bundle.putString("format_title", resources.getString(R.string.custom_name))
                bundle.putBoolean("format_selected", false)

            }

            (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
                CustomSubfolderAddFragment::class.java.name,
                bundle,
                this
            )
        }
    }

    /**
     * An empty format in the result is ignored, and an empty title falls back to the format
     * string. A new entry is created with id 0. An edit that changes the format moves every
     * configuration still using the old format over to the new one, then stores them all in one
     * put. For example, renaming format A to B makes every configuration whose subdirectories
     * equals A use B.
     */
    override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
        bundle?.let {
            val newSubfolderName = it.getString("format_string", "")
            val newSubfolderTitle = it.getString("format_title", "")
            val newSubfolderSelected = it.getBoolean("format_selected", false)


            if (!newSubfolderName.isNullOrEmpty()) {
                val subfolderTitle = if (newSubfolderTitle.isNotEmpty()) newSubfolderTitle else newSubfolderName
                if (currentCustomSubfolder == null) {
                    currentCustomSubfolder = CustomSubfolder(0, subfolderTitle, newSubfolderName)
                } else {
                    val oldFormat = currentCustomSubfolder!!.value
                    if (oldFormat != newSubfolderName) {
                        val allConfigurations = AppPreferences.allconfigurations
                        for (cfg in allConfigurations) {
                            // move configurations using the old format over to the new one
                            if (cfg.subdirectories == oldFormat) {
                                cfg.subdirectories = newSubfolderName
                            }
                        }
                        AppPreferences.serviceConfigurationsBox.put(allConfigurations)
                    }
                    currentCustomSubfolder!!.value = newSubfolderName
                    currentCustomSubfolder!!.name = subfolderTitle
                }
                // The save runs for both new and edited subfolders.
                currentCustomSubfolder!!.save()

                // If the editor marked this format as selected, it becomes the current
                // configuration's format and is saved.
                if (newSubfolderSelected) {
                    serviceConfiguration?.let {
                        it.subdirectories = currentCustomSubfolder!!.value
                        it.save()
                    }
                }
            }
        }
    }

    companion object {
        val TAG = "ServiceSettingsSubfolderFragment"

        private const val PREF_KEY_SERVICE_CREATE_SUBFOLDERS = "PREF_KEY_SERVICE_CREATE_SUBFOLDERS"
        /**
         * This is the key of the add-custom-format button row built in addEntries.
         */
        private const val PREF_KEY_ADD_CUSTOM_FORMAT = "PREF_KEY_ADD_CUSTOM_FORMAT"
    }
}
