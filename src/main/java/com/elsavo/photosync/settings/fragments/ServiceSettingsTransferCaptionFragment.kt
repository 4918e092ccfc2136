/*
 * Shows a single-choice list that decides which field a caption is stored as: title, then
 * description or caption depending on selectionType, or not stored at all. The preference key, its
 * fallback value and the selection type come from the fragment arguments read in onCreate. Each
 * row compares the stored value with its own constant to show the current choice, and on a tap it
 * clears every row, marks itself, writes the value and saves the service configuration at once.
 * onPause additionally calls PhotoSyncPrefs.save().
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
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class ServiceSettingsTransferCaptionFragment: ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Stays an empty string if the fragment has no arguments; with arguments but no "configKey" it
     * becomes "pref-caption-target".
     */
    var captionKey = ""
    var defaultValue = "title"
    /**
     * 0 makes the second row read "description" and store CAPTION_TYPE_DESCRIPTION; any other
     * value stores CAPTION_TYPE_CAPTION.
     */
    var selectionType = SELECTION_TYPE_TITLE_DESCRIPTION

    companion object {
        const val SELECTION_TYPE_TITLE_DESCRIPTION = 0
        const val SELECTION_TYPE_TITLE_CAPTION = 1
        private const val PREF_KEY_CAPTION_TYPE_TITLE = "PREF_KEY_CAPTION_TYPE_TITLE"
        private const val PREF_KEY_CAPTION_TYPE_DESCRIPTION = "PREF_KEY_CAPTION_TYPE_DESCRIPTION"
        private const val PREF_KEY_CAPTION_TYPE_NONE = "PREF_KEY_CAPTION_TYPE_NONE"

        /**
         * Stored values compared against the saved preference; CAPTION_TYPE_NONE marks that the
         * caption is not saved.
         */
        const val CAPTION_TYPE_TITLE = "title"
        const val CAPTION_TYPE_DESCRIPTION = "description"
        const val CAPTION_TYPE_CAPTION = "caption"
        const val CAPTION_TYPE_NONE = "caption_dont_save"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setServiceConfiguration(PhotoSyncApp.getSettingsServiceConfiguration())
        arguments?.let { args ->
            captionKey = args.getString("configKey", "pref-caption-target")
            defaultValue = args.getString("default", "title")
            selectionType = args.getInt("selectionType", SELECTION_TYPE_TITLE_DESCRIPTION)
        }
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Unlike a null check on root, this replaces root with a new screen on every call, so the rows
     * are rebuilt from the current stored value.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let { activity ->
            root = preferenceManager.createPreferenceScreen(activity)
            root?.let { rootPref ->
                addEntries(rootPref)
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        activity?.let { ctx ->
            getServiceConfiguration()?.let { config ->
                screen.removeAll()

                val captionTypeTitle = CustomSelectablePreference(ctx)
                captionTypeTitle.key = customizeKey(PREF_KEY_CAPTION_TYPE_TITLE)
                captionTypeTitle.setTitle(R.string.title)
                // The stored value is read with defaultValue as the fallback, so with the defaults
                // a row is preselected even before anything is saved: defaultValue "title" marks
                // the first row.
                if (PhotoSyncPrefs.getStringPreference(config, captionKey, defaultValue) == CAPTION_TYPE_TITLE) {
                    captionTypeTitle.showSelection()
                }
                captionTypeTitle.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Clears the marks on every row before marking this one, so at most one
                        // row appears selected after a tap.
                        removePreferenceSelection(screen)
                        captionTypeTitle.showSelection()
                        PhotoSyncPrefs.setPreference(config, captionKey, CAPTION_TYPE_TITLE)
                        config.save()
                    }
                })
                screen.addPreference(captionTypeTitle)

                val captionTypeDescription = CustomSelectablePreference(ctx)
                captionTypeDescription.key = customizeKey(PREF_KEY_CAPTION_TYPE_DESCRIPTION)
                // A selectionType other than 0 or 1 leaves this row without a title, yet it still
                // stores CAPTION_TYPE_CAPTION when tapped.
                when(selectionType) {
                    SELECTION_TYPE_TITLE_DESCRIPTION -> captionTypeDescription.setTitle(R.string.description)
                    SELECTION_TYPE_TITLE_CAPTION -> captionTypeDescription.setTitle(R.string.caption)
                }
                // Example: selectionType 1 with a stored "caption" marks this row; selectionType 0
                // with the same stored value marks no row at all.
                val type = if (selectionType == SELECTION_TYPE_TITLE_DESCRIPTION) CAPTION_TYPE_DESCRIPTION else CAPTION_TYPE_CAPTION
                if (PhotoSyncPrefs.getStringPreference(config, captionKey, defaultValue) == type) {
                    captionTypeDescription.showSelection()
                }
                captionTypeDescription.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        removePreferenceSelection(screen)
                        captionTypeDescription.showSelection()
                        PhotoSyncPrefs.setPreference(config, captionKey, type)
                        config.save()
                    }
                })
                screen.addPreference(captionTypeDescription)

                // Third row, whose value tells the rest of the app not to store the caption; it
                // appears for both selection types.
                val captionTypeNone = CustomSelectablePreference(ctx)
                captionTypeNone.key = customizeKey(PREF_KEY_CAPTION_TYPE_NONE)
                captionTypeNone.setTitle(R.string.caption_dont_save)
                if (PhotoSyncPrefs.getStringPreference(config, captionKey, defaultValue) == CAPTION_TYPE_NONE) {
                    captionTypeNone.showSelection()
                }
                captionTypeNone.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        removePreferenceSelection(screen)
                        captionTypeNone.showSelection()
                        PhotoSyncPrefs.setPreference(config, captionKey, CAPTION_TYPE_NONE)
                        config.save()
                    }
                })
                screen.addPreference(captionTypeNone)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.let { screen ->
            screen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
        // populateSettings is empty here, so the rows built in onCreate are the whole content.
        populateSettings()
    }

    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.save_caption_as), true, false)
        preferenceScreen?.let { screen ->
            screen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.let { screen ->
            screen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }
        // Each tap already saved the service configuration; this additional save runs every time
        // the fragment pauses.
        PhotoSyncPrefs.save()
    }

    override fun populateSettings() {
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
}
