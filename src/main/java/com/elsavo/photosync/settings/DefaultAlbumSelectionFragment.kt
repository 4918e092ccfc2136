/*
 * Builds a screen listing a "None" entry followed by each media bucket from VisualMediaStore, one
 * row per album, with the saved default album marked by a check icon that matches the theme.
 * Tapping a row saves its key as the default album, replaces the icon on rows that have one, then
 * checks the tapped row. The hierarchy is built in onCreate. onActivityCreated sets the action bar
 * title and up arrow. The change listener is registered in onResume and removed in onPause, which
 * also saves PhotoSyncPrefs so the choice persists when the screen is left.
 */
package com.elsavo.photosync.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.media.MediaBucket

/**
 * Settings screen to pick the default album
 */
class DefaultAlbumSelectionFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hierarchy is built once per onCreate, so the checkmark shows the default album
        // stored at that moment.
        preferenceScreen = createPreferenceHierarchy()
    }

    private fun createPreferenceHierarchy(): PreferenceScreen {
        val root = preferenceManager.createPreferenceScreen(activity)

        // Top level
        root.title = String.format(resources.getString(R.string.default_album_companion), PhotoSyncPrefs.appName())
        // This is the same key that the row click listeners write the chosen album identifier
        // under.
        root.key = "pref_key_default_album"
        root.onPreferenceClickListener = object: Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // Push into the expert settings screen
                val settingsActivity = activity as SettingsActivity
                // The nested fragment is named by its binary class name, hence the escaped "$".
                // Returning true marks the click as handled.
                settingsActivity.pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.SettingsActivity\$ExpertSettingsFragment", null)
                return true
            }
        }

        // Header - Available
        val availableCategory = PreferenceCategory(activity)
        availableCategory.setTitle(R.string.available)
        root.addPreference(availableCategory)

        // Add the "None" entry first
        val none = VisualMediaStore.none
        // The "None" row goes in after the category header and before any bucket, so it is the
        // first album row.
        addPreferenceToAlbumsScreen(root, none)

        // Get all media buckets from the VisualMediaStore
        val mediaBuckets = VisualMediaStore.allMediaBuckets
        for (bucket in mediaBuckets) {
            addPreferenceToAlbumsScreen(root, bucket)
        }

        return root
    }

    private fun addPreferenceToAlbumsScreen(albumsScreen: PreferenceScreen, b: MediaBucket) {
        // The default is read again for each row. A row is checked only when its identifier equals
        // this value.
        val defaultAlbum = PhotoSyncPrefs.getInstance().getDefaultAlbum()
        val pref = Preference(activity)
        pref.setKey(b.identifier)
        pref.setTitle(b.displayName)
        pref.setSummary(b.bucketPath)
        pref.layoutResource = R.layout.album_selection_preference


        // Example: with a stored default "A", bucket "A" gets the check icon, while bucket "B"
        // keeps no icon at all.
        if (b.identifier == defaultAlbum) {
            if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
                pref.setIcon(R.drawable.listview_checked_dark)
            } else {
                pref.setIcon(R.drawable.listview_checked_light)
            }
        }
        pref.onPreferenceClickListener = object: Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // The key was set from the bucket identifier in setKey, so the identifier is what
                // gets stored.
                PhotoSyncPrefs.getInstance().setStringPreference("pref_key_default_album", preference.key)
                // also remove the checkmarks from all other albums whenever one gets picked.
                val count = albumsScreen.preferenceCount
                for (i in 0 until count) {
                    // Only rows that already have an icon are changed. They get null_icon rather
                    // than no icon, so later taps keep finding them non-null. The loop covers the
                    // root's direct children only.
                    if (albumsScreen.getPreference(i).icon != null) {
                        albumsScreen.getPreference(i).setIcon(R.drawable.null_icon)
                    }
                }

                // The tapped row is checked after the loop so the clearing pass cannot undo it.
                if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
                    preference.setIcon(R.drawable.listview_checked_dark)
                } else {
                    preference.setIcon(R.drawable.listview_checked_light)
                }

                return true
            }
        }
        albumsScreen.addPreference(pref)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity).supportActionBar!!.setTitle(String.format(resources.getString(R.string.default_album_companion), PhotoSyncPrefs.appName()))
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // This registers with the default shared preferences. onResume registers with the screen's
        // own shared preferences.
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        val prefScreen = preferenceScreen
        prefScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        val prefScreen = preferenceScreen
        prefScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)

        // Persists the selection whenever the screen stops being active.
        PhotoSyncPrefs.getInstance().save()
    }

    /**
     * Changes are not acted on here. The checkmarks are updated directly by the click listeners.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
}
