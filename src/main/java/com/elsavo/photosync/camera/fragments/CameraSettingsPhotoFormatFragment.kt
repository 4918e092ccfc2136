/*
 * Builds a single-choice list of camera picture formats and stores the chosen one in
 * PhotoSyncPrefs as the format's enum ordinal. The screen is built once in onCreate, with one
 * CustomSelectablePreference per entry of PhotoSyncCameraOptions.pictureFormats, keyed and titled
 * by the format name. The stored ordinal decides which row starts out marked. A click clears every
 * row's selection, marks the clicked row and writes its ordinal. onResume sets the action bar
 * title, and the home menu item closes the screen through CustomSettingsActivity.
 */
package com.elsavo.photosync.camera.fragments

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.camera.activities.PhotoSyncCameraOptions
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomSelectablePreference

/**
 * Fragment for selecting the camera photo format
 */
class CameraSettingsPhotoFormatFragment : PhotoSyncPreferenceFragment(), OnSharedPreferenceChangeListener {

    private var unconfiguredConfiguration: ServiceConfiguration? = null

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceScreen = createPreferenceHierarchy()
        allowDividerAfterLastItem = false
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        unconfiguredConfiguration = null
        var root: PreferenceScreen? = null

        // With no attached activity no screen is built, and null is returned and assigned to
        // preferenceScreen.
        val context = activity
        if (context != null) {
            root = preferenceManager.createPreferenceScreen(context)
            for (format in PhotoSyncCameraOptions.pictureFormats) {
                val preference = CustomSelectablePreference(context)
                // The stored value is compared with the enum ordinal, not with the list index. If
                // the stored value is 1, the format whose ordinal is 1 starts marked, wherever it
                // sits in pictureFormats.
                if (PhotoSyncPrefs.getCameraPhotoFormat() == format.ordinal) {
                    preference.showSelection()
                }
                preference.key = format.name
                preference.title = format.name
                preference.onClickListener = View.OnClickListener {
                    // Every row of root goes through removePreferenceSelection before the clicked
                    // row is marked, so at most one row shows as selected after a click.
                    for (i in 0 until root.preferenceCount) {
                        val pref = root.getPreference(i)
                        removePreferenceSelection(pref)
                    }
                    preference.showSelection()
                    // The ordinal written here is what the check in createPreferenceHierarchy
                    // reads back the next time the screen is built.
                    PhotoSyncPrefs.setCameraPhotoFormat(format.ordinal)
                }
                root.addPreference(preference)
            }

        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Only the home item is handled here: it asks the hosting CustomSettingsActivity to pop or
        // close and reports the item as consumed. Any other item goes to the superclass.
        return if (id == android.R.id.home) {
            val activity = activity
            if (activity != null) {
                (activity as CustomSettingsActivity).popOrClose()
            }
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // The title is set on each resume, so it is restored when this fragment becomes visible
        // again.
        setActionBar(R.string.photo_format.resourceTranslation(), true, false)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    companion object {
        val TAG = "CameraSettingsPhotoFormatFragment"
    }
}
