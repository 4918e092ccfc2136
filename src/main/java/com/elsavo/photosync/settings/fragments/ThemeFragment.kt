/*
 * Shows three theme choices, dark, light and default, and applies the tapped one straight away.
 * onCreate builds the screen through createPreferenceHierarchy, which hands the new root to
 * addEntries. Each row starts marked when the stored theme matches the value for its name. A tap
 * clears the marks, marks its own row, stores the choice under pref_key_theme and then calls the
 * two night-mode methods. PhotoSyncPrefs.save() runs whenever the fragment pauses.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.themeValue
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class ThemeFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        /**
         * Keys that identify the three rows; they differ from the theme names written to
         * pref_key_theme.
         */
        private const val PREF_KEY_THEME_DARK = "PREF_KEY_THEME_DARK"
        private const val PREF_KEY_THEME_LIGHT = "PREF_KEY_THEME_LIGHT"
        private const val PREF_KEY_THEME_DEFAULT = "PREF_KEY_THEME_DEFAULT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Stores the new screen in the inherited root field before filling it. With no activity
     * nothing is built, and the current root value, which may be null, is returned.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity

        if (activity != null) {
            root = preferenceManager.createPreferenceScreen(activity)

            root?.let {
                addEntries(it)
            }
        }

        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity ?: return

        // Clearing first lets addEntries run again on the same screen without duplicating rows.
        screen.removeAll()

        val themeDarkPref = CustomSelectablePreference(activity)
        themeDarkPref.key = PREF_KEY_THEME_DARK
        themeDarkPref.setTitle(R.string.theme_dark)
        // The saved theme is compared with what themeValue returns for this name, while a tap
        // stores the plain name.
        if (PhotoSyncPrefs.theme == themeValue("theme_dark")) {
            themeDarkPref.showSelection();
        }
        themeDarkPref.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Order matters: marks are cleared before this row is marked, and the choice is
                // written before the night-mode calls. setLocalNightMode needs the host activity
                // to be a CustomSettingsActivity.
                removePreferenceSelection(screen)
                themeDarkPref.showSelection()
                PhotoSyncPrefs.setStringPreference("pref_key_theme", "theme_dark")
                PhotoSyncApp.setDefaultNightMode()
                PhotoSyncApp.setLocalNightMode((activity as CustomSettingsActivity) as AppCompatActivity)
            }
        })
        screen.addPreference(themeDarkPref)

        val themeLightPref = CustomSelectablePreference(activity)
        themeLightPref.key = PREF_KEY_THEME_LIGHT
        themeLightPref.setTitle(R.string.theme_light)
        if (PhotoSyncPrefs.theme == themeValue("theme_light")) {
            themeLightPref.showSelection();
        }
        themeLightPref.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Same sequence as the dark row, storing theme_light.
                removePreferenceSelection(screen)
                themeLightPref.showSelection()
                PhotoSyncPrefs.setStringPreference("pref_key_theme", "theme_light")
                PhotoSyncApp.setDefaultNightMode()
                PhotoSyncApp.setLocalNightMode((activity as CustomSettingsActivity) as AppCompatActivity)
            }
        })
        screen.addPreference(themeLightPref)

        val themeDefaultPref = CustomSelectablePreference(activity)
        themeDefaultPref.key = PREF_KEY_THEME_DEFAULT
        themeDefaultPref.setTitle(R.string.theme_default)
        if (PhotoSyncPrefs.theme == themeValue("theme_default")) {
            themeDefaultPref.showSelection();
        }
        themeDefaultPref.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Same sequence again, storing theme_default.
                removePreferenceSelection(screen)
                themeDefaultPref.showSelection()
                PhotoSyncPrefs.setStringPreference("pref_key_theme", "theme_default")
                PhotoSyncApp.setDefaultNightMode()
                PhotoSyncApp.setLocalNightMode((activity as CustomSettingsActivity) as AppCompatActivity)
            }
        })
        screen.addPreference(themeDefaultPref)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val screen = preferenceScreen
        screen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()

        // Sets the action bar title to the translated theme label on every resume.
        setActionBar(resourceTranslation(R.string.theme), true, false)

        val screen = preferenceScreen
        screen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        val screen = preferenceScreen
        screen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Runs on every pause, after the change listener has been removed.
        PhotoSyncPrefs.save()
    }

    /**
     * Changes are delivered here but nothing is done with them.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
}
