/*
 * Shows a settings screen of five mutually exclusive Flickr privacy choices, stored as the
 * "privacy_level" string in the service configuration. onCreate must set serviceConfiguration
 * before building the screen, because addEntries returns without adding anything when the
 * configuration is null. Each choice marks itself selected if its value matches the stored one,
 * treating an unset value as "yourself". A click clears every selection mark on the screen, marks
 * the clicked choice, writes its value and saves the configuration right away. The lifecycle
 * methods set the action-bar title and register a change listener while the screen is visible.
 * onPause unregisters the listener and saves PhotoSyncPrefs.
 */
package com.elsavo.photosync.services.flickr

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class FlickrPrivacyLevelFragment : ServiceSettingsFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This assignment comes before createPreferenceHierarchy, because addEntries reads
        // serviceConfiguration and would leave the screen empty without it.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * When there is no activity, root is returned as it already stood and no entries are added.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val context = activity
        if (context != null) {
            root = preferenceManager.createPreferenceScreen(context)
            root?.let { addEntries(it) }
        }

        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        // With no activity or no configuration, the screen is left exactly as it was, and it is
        // not cleared.
        val context: Context = activity ?: return
        val config = serviceConfiguration ?: return

        // Clearing first means a repeated call rebuilds the five choices instead of appending
        // duplicates.
        screen.removeAll()

        //Start of Preference to select 'yourself'
        val privacyYourself = CustomSelectablePreference(context)
        privacyYourself.key = customizeKey(PREF_KEY_PRIVACY_LEVEL_YOURSELF)
        privacyYourself.setTitle(R.string.privacy_yourself)
        // The stored value defaults to "yourself", so on first display this choice is the one
        // marked.
        if (PhotoSyncPrefs.getStringPreference(
                config,
                "privacy_level",
                PRIVACY_LEVEL_YOURSELF
            ) == PRIVACY_LEVEL_YOURSELF
        ) {
            privacyYourself.showSelection()
        }

        // Clearing all marks before marking this one keeps exactly one choice shown as selected.
        // Saving inside the click persists the change immediately, without waiting for onPause.
        privacyYourself.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                removePreferenceSelection(screen)
                privacyYourself.showSelection()
                PhotoSyncPrefs.setPreference(
                    config,
                    "privacy_level",
                    PRIVACY_LEVEL_YOURSELF
                )
                config.save()
            }
        })
        screen.addPreference(privacyYourself) //End of Preference to select 'yourself'


        //Start of Preference to select 'family'
        val privacyFamily = CustomSelectablePreference(context)
        privacyFamily.key = customizeKey(PREF_KEY_PRIVACY_LEVEL_FAMILY)
        privacyFamily.setTitle(R.string.privacy_family)
        // This block uses the same default as the others, so an unset value never marks this
        // choice.
        if (PhotoSyncPrefs.getStringPreference(
                config,
                "privacy_level",
                PRIVACY_LEVEL_YOURSELF
            )
            == PRIVACY_LEVEL_FAMILY
        ) {
            privacyFamily.showSelection()
        }

        privacyFamily.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                removePreferenceSelection(screen)
                privacyFamily.showSelection()
                PhotoSyncPrefs.setPreference(config, "privacy_level", PRIVACY_LEVEL_FAMILY)
                config.save()
            }
        })
        screen.addPreference(privacyFamily) //End of Preference to select 'family'


        //Start of Preference to select 'friends'
        val privacyFriends = CustomSelectablePreference(context)
        privacyFriends.key = customizeKey(PREF_KEY_PRIVACY_LEVEL_FRIENDS)
        privacyFriends.setTitle(R.string.privacy_friends)
        if (PhotoSyncPrefs.getStringPreference(
                config,
                "privacy_level",
                PRIVACY_LEVEL_YOURSELF
            )
            == PRIVACY_LEVEL_FRIENDS
        ) {
            privacyFriends.showSelection()
        }

        // This choice follows the same order of steps as the others: clear the marks, mark this
        // choice, write the value, then save.
        privacyFriends.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                removePreferenceSelection(screen)
                privacyFriends.showSelection()
                PhotoSyncPrefs.setPreference(config, "privacy_level", PRIVACY_LEVEL_FRIENDS)
                config.save()
            }
        })
        screen.addPreference(privacyFriends) //End of Preference to select 'friends'


        //Start of Preference to select 'friends_family'
        val privacyFriendsFamily = CustomSelectablePreference(context)
        privacyFriendsFamily.key = customizeKey(PREF_KEY_PRIVACY_LEVEL_FRIENDS_FAMILY)
        privacyFriendsFamily.setTitle(R.string.privacy_friends_family)
        if (PhotoSyncPrefs.getStringPreference(
                config,
                "privacy_level",
                PRIVACY_LEVEL_YOURSELF
            )
            == PRIVACY_LEVEL_FRIENDS_FAMILY
        ) {
            privacyFriendsFamily.showSelection()
        }

        privacyFriendsFamily.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                removePreferenceSelection(screen)
                privacyFriendsFamily.showSelection()
                PhotoSyncPrefs.setPreference(
                    config,
                    "privacy_level",
                    PRIVACY_LEVEL_FRIENDS_FAMILY
                )
                config.save()
            }
        })
        screen.addPreference(privacyFriendsFamily) //End of Preference to select 'friends_family'


        //Start of Preference to select 'everyone'
        val privacyFriendsEveryone = CustomSelectablePreference(context)
        privacyFriendsEveryone.key = customizeKey(PREF_KEY_PRIVACY_LEVEL_EVERYONE)
        privacyFriendsEveryone.setTitle(R.string.privacy_everyone)
        // A stored value that matches none of the five constants leaves every choice unmarked. The
        // default applies only when the value is unset.
        if (PhotoSyncPrefs.getStringPreference(
                config,
                "privacy_level",
                PRIVACY_LEVEL_YOURSELF
            )
            == PRIVACY_LEVEL_EVERYONE
        ) {
            privacyFriendsEveryone.showSelection()
        }

        privacyFriendsEveryone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                removePreferenceSelection(screen)
                privacyFriendsEveryone.showSelection()
                PhotoSyncPrefs.setPreference(
                    config,
                    "privacy_level",
                    PRIVACY_LEVEL_EVERYONE
                )
                config.save()
            }
        })
        screen.addPreference(privacyFriendsEveryone) //End of Preference to select 'everyone'
    }

    /**
     * This override has no body, so calling it from onViewCreated has no effect.
     */
    override fun populateSettings() {
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: android.os.Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        populateSettings()
        // The screen or its shared preferences may be null, in which case no listener is
        // registered.
        val sharedPreferences = getPreferenceScreen()?.getSharedPreferences()
        sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.privacy_level), true, false, false)
        val sharedPreferences = getPreferenceScreen()?.getSharedPreferences()
        // This registers the listener again on each resume, to pair with the unregister in
        // onPause.
        sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // The listener is unregistered while the screen is not visible, and then all preferences
        // are saved.
        getPreferenceScreen()
            ?.sharedPreferences
            ?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * This callback has no body, so changes seen through the registered listener trigger nothing.
     */
    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
    }

    companion object {
        /**
         * These keys identify each choice and are passed through customizeKey. They are separate
         * from the stored value.
         */
        private const val PREF_KEY_PRIVACY_LEVEL_YOURSELF = "PREF_KEY_PRIVACY_LEVEL_YOURSELF"
        private const val PREF_KEY_PRIVACY_LEVEL_FAMILY = "PREF_KEY_PRIVACY_LEVEL_FAMILY"
        private const val PREF_KEY_PRIVACY_LEVEL_FRIENDS = "PREF_KEY_PRIVACY_LEVEL_FRIENDS"
        private const val PREF_KEY_PRIVACY_LEVEL_FRIENDS_FAMILY =
            "PREF_KEY_PRIVACY_LEVEL_FRIENDS_FAMILY"
        private const val PREF_KEY_PRIVACY_LEVEL_EVERYONE = "PREF_KEY_PRIVACY_LEVEL_EVERYONE"

        /**
         * These are the values written under "privacy_level". Renaming one would stop any
         * previously saved value from matching its choice.
         */
        private const val PRIVACY_LEVEL_YOURSELF = "privacy_yourself"
        private const val PRIVACY_LEVEL_FAMILY = "privacy_family"
        private const val PRIVACY_LEVEL_FRIENDS = "privacy_friends"
        private const val PRIVACY_LEVEL_FRIENDS_FAMILY = "privacy_friends_family"
        private const val PRIVACY_LEVEL_EVERYONE = "privacy_everyone"
    }
}
