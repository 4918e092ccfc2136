/*
 * Builds a settings screen with five selectable entries, one per log level, in the order all,
 * error, warning, info, debug. Each entry is marked selected when the string stored under
 * "pref_key_log_level" equals its level value; the stored value defaults to the error level.
 * Clicking an entry clears the marks on the whole screen, marks itself, stores its level string
 * and then calls PhotoSyncApp.configureLogs. The fragment registers itself as a shared-preference
 * listener in onViewCreated and onResume, unregisters in onPause, and saves PhotoSyncPrefs there;
 * its change callback does nothing.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomSelectablePreference

/**
 * Settings fragment for choosing the log level
 */
class ServiceSupportLogLevelFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The PREF_KEY_* values are the keys of the entries on this screen, while the public
     * LOG_LEVEL_* values are what gets written to and compared against "pref_key_log_level".
     */
    companion object {
        private const val PREF_KEY_LEVEL_ALL = "PREF_KEY_THEME_DARK"
        private const val PREF_KEY_LEVEL_ERROR = "PREF_KEY_LEVEL_ERROR"
        private const val PREF_KEY_LEVEL_WARNING = "PREF_KEY_LEVEL_WARNING"
        private const val PREF_KEY_LEVEL_INFO = "PREF_KEY_LEVEL_INFO"
        private const val PREF_KEY_LEVEL_DEBUG = "PREF_KEY_LEVEL_DEBUG"
        const val LOG_LEVEL_ALL = "level_all"
        const val LOG_LEVEL_ERROR = "level_error"
        const val LOG_LEVEL_WARNING = "level_warn"
        const val LOG_LEVEL_INFO = "level_info"
        const val LOG_LEVEL_DEBUG = "level_debug"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no attached activity, createPreferenceHierarchy builds nothing and returns whatever
        // root already holds, which may be null.
        preferenceScreen = createPreferenceHierarchy()
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            // The new screen is kept in the inherited root field, and the local val below gives a
            // stable copy that the null check can smart-cast.
            root = preferenceManager.createPreferenceScreen(activity)
            val root = root
            if (root != null) {
                addEntries(root)
            }
        }
        return root
    }

    //
    //    Add one selectable entry per log level
    //
    protected override fun addEntries(screen: PreferenceScreen) {
        // Without an activity there is no context for the entries, so the screen is left as it is.
        val ctx = activity

        if (ctx != null) {
            // Always clean up first in case we have been called twice
            screen.removeAll()
            val loglevelAllPreference = CustomSelectablePreference(ctx)
            loglevelAllPreference.key = PREF_KEY_LEVEL_ALL
            loglevelAllPreference.setTitle(R.string.level_all)

            // The error default means that when nothing is stored yet, this check fails and the
            // error entry's check below matches, so the error entry is the one shown selected.
            if (PhotoSyncPrefs.getStringPreference("pref_key_log_level", LOG_LEVEL_ERROR) == LOG_LEVEL_ALL) {
                loglevelAllPreference.showSelection()
            }

            // Clearing comes before showSelection, so after a click the clicked entry is the only
            // one left marked.
            loglevelAllPreference.setOnClickListener { // Remove visual selection from all preferences in this section
                removePreferenceSelection(screen)
                loglevelAllPreference.showSelection()
                // Set the preference that we wanted to click
                PhotoSyncPrefs.setStringPreference("pref_key_log_level", LOG_LEVEL_ALL)

                // configureLogs runs right after the new value is stored, within the click, not
                // later when the fragment pauses.
                PhotoSyncApp.configureLogs()
            }
            // Entries appear in the order they are added, so this one comes first.
            screen.addPreference(loglevelAllPreference)

            // This entry and the three after it repeat the pattern above with their own key, title
            // and level constant.
            val loglevelErrorPreference = CustomSelectablePreference(ctx)
            loglevelErrorPreference.key = PREF_KEY_LEVEL_ERROR
            loglevelErrorPreference.setTitle(R.string.level_error)

            if (PhotoSyncPrefs.getStringPreference("pref_key_log_level", LOG_LEVEL_ERROR) == LOG_LEVEL_ERROR) {
                loglevelErrorPreference.showSelection()
            }

            loglevelErrorPreference.setOnClickListener { // Remove visual selection from all preferences in this section
                removePreferenceSelection(screen)
                loglevelErrorPreference.showSelection()
                // Set the preference that we wanted to click
                PhotoSyncPrefs.setStringPreference("pref_key_log_level", LOG_LEVEL_ERROR)

                PhotoSyncApp.configureLogs()
            }
            screen.addPreference(loglevelErrorPreference)

            val loglevelWarningPreference = CustomSelectablePreference(ctx)
            loglevelWarningPreference.key = PREF_KEY_LEVEL_WARNING
            loglevelWarningPreference.setTitle(R.string.level_warn)

            if (PhotoSyncPrefs.getStringPreference("pref_key_log_level", LOG_LEVEL_ERROR) == LOG_LEVEL_WARNING) {
                loglevelWarningPreference.showSelection()
            }

            loglevelWarningPreference.setOnClickListener { // Remove visual selection from all preferences in this section
                removePreferenceSelection(screen)
                loglevelWarningPreference.showSelection()
                // Set the preference that we wanted to click
                PhotoSyncPrefs.setStringPreference("pref_key_log_level", LOG_LEVEL_WARNING)

                PhotoSyncApp.configureLogs()
            }
            screen.addPreference(loglevelWarningPreference)

            val loglevelInfoPreference = CustomSelectablePreference(ctx)
            loglevelInfoPreference.key = PREF_KEY_LEVEL_INFO
            loglevelInfoPreference.setTitle(R.string.level_info)

            if (PhotoSyncPrefs.getStringPreference("pref_key_log_level", LOG_LEVEL_ERROR) == LOG_LEVEL_INFO) {
                loglevelInfoPreference.showSelection()
            }

            loglevelInfoPreference.setOnClickListener { // Remove visual selection from all preferences in this section
                removePreferenceSelection(screen)
                loglevelInfoPreference.showSelection()
                // Set the preference that we wanted to click
                PhotoSyncPrefs.setStringPreference("pref_key_log_level", LOG_LEVEL_INFO)

                PhotoSyncApp.configureLogs()
            }
            screen.addPreference(loglevelInfoPreference)

            val loglevelDebugPreference = CustomSelectablePreference(ctx)
            loglevelDebugPreference.key = PREF_KEY_LEVEL_DEBUG
            loglevelDebugPreference.setTitle(R.string.level_debug)

            if (PhotoSyncPrefs.getStringPreference("pref_key_log_level", LOG_LEVEL_ERROR) == LOG_LEVEL_DEBUG) {
                loglevelDebugPreference.showSelection()
            }

            loglevelDebugPreference.setOnClickListener { // Remove visual selection from all preferences in this section
                removePreferenceSelection(screen)
                loglevelDebugPreference.showSelection()
                // Set the preference that we wanted to click
                PhotoSyncPrefs.setStringPreference("pref_key_log_level", LOG_LEVEL_DEBUG)

                PhotoSyncApp.configureLogs()
            }
            screen.addPreference(loglevelDebugPreference)
        }
    }

    //
    // View stuff, shared preferences
    //

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration also happens in onResume and is undone only in onPause.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Intentionally empty: each click handler updates its own marks and stores the level, so a
     * change here needs no further handling.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    override fun onResume() {
        super.onResume()

        setActionBar(resourceTranslation(R.string.log_level), true, false)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        // This pairs with the registration in onResume so that a paused fragment is not kept as a
        // listener.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Runs on every pause, after any level clicks made while the screen was shown.
        PhotoSyncPrefs.save()
    }
}
