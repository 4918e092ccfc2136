/*
 * Offers two mutually exclusive rows, include and exclude, for the "pref_key_showhide_foldertype"
 * preference, which stores "include" or "exclude" and defaults to include. addEntries rebuilds the
 * screen and marks the row whose value matches the stored one. A tap clears every mark on the
 * screen through removePreferenceSelection, marks the tapped row and writes its value. Preferences
 * are saved when the fragment pauses.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class DisplayExcludeFoldersFolderTypeFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        /**
         * Row keys only; the stored values are the FOLDER_TYPE constants below.
         */
        private const val PREF_KEY_FOLDER_TYPE_INCLUDE = "PREF_KEY_FOLDER_TYPE_INCLUDE"
        private const val PREF_KEY_FOLDER_TYPE_EXCLUDE = "PREF_KEY_FOLDER_TYPE_EXCLUDE"
        /**
         * The values written to "pref_key_showhide_foldertype"; include is the default wherever
         * the preference is read.
         */
        const val FOLDER_TYPE_INCLUDE = "include"
        const val FOLDER_TYPE_EXCLUDE = "exclude"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Without an activity nothing is built and root is returned unchanged.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity: FragmentActivity? = activity
        if (activity != null) {
            root = preferenceManager.createPreferenceScreen(activity)
            root?.let {
                addEntries(it)
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        val activity: FragmentActivity? = activity
        if (activity == null) {
            return
        }
        // Clearing first keeps repeated calls from adding duplicate rows.
        screen.removeAll()

        val folderTypeInclude = CustomSelectablePreference(activity)
        folderTypeInclude.key = PREF_KEY_FOLDER_TYPE_INCLUDE
        folderTypeInclude.setTitle(R.string.showhide_folder_include)
        // Both rows read the preference with the include default, so an unset preference shows
        // include as selected; a stored value matching neither constant leaves both rows unmarked.
        if (PhotoSyncPrefs.getStringPreference("pref_key_showhide_foldertype", FOLDER_TYPE_INCLUDE) == FOLDER_TYPE_INCLUDE)
            folderTypeInclude.showSelection()
        folderTypeInclude.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clearing all marks before marking this row means only one row ever shows as
                // selected.
                removePreferenceSelection(screen)
                folderTypeInclude.showSelection()
                PhotoSyncPrefs.setStringPreference("pref_key_showhide_foldertype", FOLDER_TYPE_INCLUDE)
            }
        })
        screen.addPreference(folderTypeInclude)

        val folderTypeExclude = CustomSelectablePreference(activity)
        folderTypeExclude.key = PREF_KEY_FOLDER_TYPE_EXCLUDE
        folderTypeExclude.setTitle(R.string.showhide_folder_exclude)
        if (PhotoSyncPrefs.getStringPreference("pref_key_showhide_foldertype", FOLDER_TYPE_INCLUDE) == FOLDER_TYPE_EXCLUDE)
            folderTypeExclude.showSelection()
        folderTypeExclude.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                removePreferenceSelection(screen)
                folderTypeExclude.showSelection()
                PhotoSyncPrefs.setStringPreference("pref_key_showhide_foldertype", FOLDER_TYPE_EXCLUDE)
            }
        })
        screen.addPreference(folderTypeExclude)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.display_type), true, false)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Saving on pause persists whichever choice was made.
        PhotoSyncPrefs.save()
    }

    /**
     * Empty; the rows update themselves on click, so a change notice needs no action.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
}
