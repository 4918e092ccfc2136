/*
 * Builds a settings screen of smart albums, one tappable row per album, where each row's icon
 * shows whether that album is visible. onCreate builds the rows, and each row's click handler
 * flips a boolean preference in PhotoSyncPrefs (default true), swaps the icon and broadcasts that
 * the album list changed. The fragment registers as a shared-preference listener in onViewCreated
 * and onResume, and unregisters in onPause before PhotoSyncPrefs.save() persists the toggles. The
 * listener callback is empty, so row icons change only through the click handler.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

class DisplaySmartAlbumsFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Builds the screen from scratch each time. It can be null if no activity is attached yet.
        preferenceScreen = createPreferenceHierarchy()
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            // Stores the new screen in the root property. The local copy below lets the null check
            // smart-cast before rows are added.
            root = preferenceManager.createPreferenceScreen(activity)
            val root = root
            if (root != null) {
                val category = CustomPreferenceCategory(activity)
                category.setTitle(R.string.smartalbums)
                root.addPreference(category)

                // Each row's preference key is also the PhotoSyncPrefs key that holds that album's
                // visibility flag, so renaming a key resets that album to the default.
                var title = resources.getString(R.string.moments)
                addPreferenceToAlbumsScreen(root, title, "pref_key_smart_album_moments")

                title = resources.getString(R.string.videos)
                addPreferenceToAlbumsScreen(root, title, "pref_key_smart_album_videos")

                title = resources.getString(R.string.raws)
                addPreferenceToAlbumsScreen(root, title, "pref_key_smart_album_raw_photos")

                // The favorites row is added only on API level 30 or higher. On older devices its
                // flag is never shown or toggled here.
                if (Build.VERSION.SDK_INT >= 30) {
                    title = resources.getString(R.string.favorites)
                    addPreferenceToAlbumsScreen(root, title, "pref_key_smart_album_favorites")
                }

                title = resources.getString(R.string.new_files)
                addPreferenceToAlbumsScreen(root, title, "pref_key_smart_album_new_files")

                title = resources.getString(R.string.synced_files)
                addPreferenceToAlbumsScreen(root, title, "pref_key_smart_album_synced_files")
            }

            return this.root
        }
        return null
    }

    private fun addPreferenceToAlbumsScreen(screen: PreferenceScreen, title: String, prefKey: String) {
        val activity = activity
        if (activity != null) {
            val preference = CustomPreference(activity)
            preference.setKey(prefKey)
            preference.setTitle(title)

            // A key that has never been written reads as true, so every album starts visible. The
            // visible icon is picked by theme and tinted with SRC_ATOP so the theme's visibility
            // colour replaces the drawable's own colour.
            if (PhotoSyncPrefs.getBoolPreference(prefKey, true)) {
                preference.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.item_visible_light, R.drawable.item_visible_dark))
                if (preference.getIcon() != null) {
                    preference.getIcon()?.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(PhotoSyncApp.getAppContext(), PhotoSyncApp.getResourceForTheme(R.color.TBVisibilityIconColorLight, R.color.TBVisibilityIconColorDark)), PorterDuff.Mode.SRC_ATOP))
                }
            } else {
                preference.setIcon(R.drawable.item_visible_null)
            }

            // Toggles the album's visibility and notifies listeners that the album list changed
            preference.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Reads the stored value at click time rather than capturing it when the row
                    // is built. For example, the first tap on an unset key reads true, stores
                    // false and shows the null icon. A second tap reads false, stores true and
                    // restores the tinted icon.
                    val visible: Boolean = PhotoSyncPrefs.getBoolPreference(prefKey, true)
                    PhotoSyncPrefs.setBoolPreference(prefKey, !visible)

                    if (!visible) {
                        preference.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.item_visible_light, R.drawable.item_visible_dark))
                        if (preference.getIcon() != null) {
                            preference.getIcon()?.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(PhotoSyncApp.getAppContext(), PhotoSyncApp.getResourceForTheme(R.color.TBVisibilityIconColorLight, R.color.TBVisibilityIconColorDark)), PorterDuff.Mode.SRC_ATOP))
                        }
                    } else {
                        preference.setIcon(R.drawable.item_visible_null)
                    }

                    // Sent through the application context, so the broadcast does not depend on
                    // this fragment's activity.
                    val intent = Intent("com.elsavo.photosync.albumlistchanged-broadcast")
                    PhotoSyncApp.getAppContext().sendBroadcast(intent)
                }
            })

            screen.addPreference(preference)
        }
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val preferenceScreen = getPreferenceScreen()
        if (preferenceScreen != null) {
            // Registration happens here and again in onResume, while onPause removes it.
            preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onResume() {
        super.onResume()

        // Sets the action bar title to the translated smart albums string.
        setActionBar(R.string.smartalbums.resourceTranslation(), true, false)

        val preferenceScreen = getPreferenceScreen()
        if (preferenceScreen != null) {
            preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onPause() {
        super.onPause()

        val preferenceScreen = getPreferenceScreen()
        if (preferenceScreen != null) {
            preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }
        // Saves after every pause, so visibility toggles are persisted when the user leaves the
        // screen.
        PhotoSyncPrefs.save()
    }

    /**
     * Intentionally does nothing: icon changes are driven by the click handler, not by preference
     * events.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }
}
