/*
 * Lists every media bucket from VisualMediaStore, hidden ones included, as a row showing its name
 * and path, with an icon that shows whether the album is hidden. The hidden set is parsed once in
 * onCreate from the "pref_key_hidden_albums" JSON string and kept in hiddenAlbums, which both the
 * icon setup and the click handlers read and change. Tapping a row toggles that album in the set,
 * swaps its icon, writes the whole set back as JSON and calls applyChanges. applyChanges flags the
 * media store for an update, refreshes it in a coroutine and then broadcasts that the album list
 * changed.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.data.HiddenAlbums
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import kotlinx.coroutines.launch

class DisplayDeviceAlbumsFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Parsed hidden set shared by every row's icon setup and click handler; while it is null, rows
     * get no icon and taps do nothing.
     */
    private var hiddenAlbums: HiddenAlbums? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The default "[]" gives an empty set on first use; this must run before
        // createPreferenceHierarchy, because the row icons are chosen from this set.
        hiddenAlbums = HiddenAlbums.fromJSON(PhotoSyncPrefs.getStringPreference("pref_key_hidden_albums", "[]"))

        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Returns null when the fragment has no activity; otherwise it builds the screen, keeps it in
     * the inherited root and returns it.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity: FragmentActivity? = activity
        if (activity == null) {
            return null
        }
        root = preferenceManager.createPreferenceScreen(activity)

        root?.let {
            val rootNotNull = it
            val category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.devicealbums)
            rootNotNull.addPreference(category)

            // The list includes hidden albums so they stay listed and can be made visible again;
            // the !! throws if the store hands back a null entry.
            for (mediaBucket in VisualMediaStore.getAllMediaBucketsIncludingHidden()) {
                addPreferenceToAlbumsScreen(rootNotNull, mediaBucket!!)
            }
        }
        return root
    }

    private fun addPreferenceToAlbumsScreen(screen: PreferenceScreen, bucket: MediaBucket) {
        val activity: FragmentActivity? = activity
        if (activity == null) {
            return
        }
        val pref = CustomPreference(activity, 1)
        // The key is the bucket identifier, the same value that is toggled in and out of
        // hiddenAlbums.
        pref.key = bucket.identifier
        pref.title = bucket.displayName
        pref.summary = bucket.bucketPath


        hiddenAlbums?.let {
            // A hidden album gets the plain null-visibility icon; a visible one gets the theme's
            // visible icon, tinted with the theme colour through SRC_ATOP, which keeps the icon's
            // shape and recolours it.
            if (it.contains(bucket.identifier)) {
                pref.setIcon(R.drawable.item_visible_null)
            } else {
                pref.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.item_visible_light, R.drawable.item_visible_dark))
                val icon = pref.icon
                icon?.colorFilter = PorterDuffColorFilter(
                        ContextCompat.getColor(PhotoSyncApp.appContext, PhotoSyncApp.getResourceForTheme(R.color.TBVisibilityIconColorLight, R.color.TBVisibilityIconColorDark)),
                        PorterDuff.Mode.SRC_ATOP
                )
            }
        }

        pref.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hiddenAlbums?.let {
                    // The state is toggled first and then read back with isVisible, so the icon
                    // matches the new state; for example, tapping a hidden album makes it visible
                    // and gives it the tinted icon.
                    it.toggleVisibility(bucket.identifier)
                    if (it.isVisible(bucket.identifier)) {
                        pref.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.item_visible_light, R.drawable.item_visible_dark))
                        val icon = pref.icon
                        icon?.colorFilter = PorterDuffColorFilter(
                                ContextCompat.getColor(PhotoSyncApp.appContext, PhotoSyncApp.getResourceForTheme(R.color.TBVisibilityIconColorLight, R.color.TBVisibilityIconColorDark)),
                                PorterDuff.Mode.SRC_ATOP
                        )
                    } else {
                        pref.setIcon(R.drawable.item_visible_null)
                    }
                    // Each tap writes the full set back at once, so the stored JSON never lags
                    // behind what the screen shows.
                    PhotoSyncPrefs.setStringPreference("pref_key_hidden_albums", HiddenAlbums.toJSON(it))
                    applyChanges()
                }
            }
        })

        screen.addPreference(pref)
    }

    fun applyChanges() {
        // The store is flagged before the refresh, and the broadcast is sent only after refresh
        // finishes inside the coroutine, so receivers reload from refreshed data.
        PhotoSyncPrefs.needsMediaStoreUpdate()
        // The store takes the change and the album list reloads, as the smart albums' screen does.
        defaultScope.launch {
            VisualMediaStore.refresh()
            PhotoSyncApp.appContext.sendBroadcast(android.content.Intent(PhotoSyncApp.BROADCAST_ALBUM_LIST_CHANGED))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.devicealbums), true, false)
        // The listener is registered here and in onViewCreated, and it is removed in onPause; its
        // callback is empty.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
