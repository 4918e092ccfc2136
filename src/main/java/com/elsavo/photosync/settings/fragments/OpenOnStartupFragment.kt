/*
 * Lets the user pick the album that opens at startup from a single-selection list. The rows are
 * the special buckets, then the smart buckets, then every media bucket from VisualMediaStore, each
 * keyed by its bucket identifier. The stored album's row starts out marked. A click moves the mark
 * to the clicked row and stores that row's key, and PhotoSyncPrefs.save runs on pause. The
 * fragment registers itself as a shared-preference listener in onViewCreated and onResume, and
 * unregisters in onPause.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class OpenOnStartupFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
  companion object {
    val TAG = "OpenOnStartupFragment"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    preferenceScreen = createPreferenceHierarchy()
  }

  private fun createPreferenceHierarchy(): PreferenceScreen? {
    activity?.let {
      root = preferenceManager.createPreferenceScreen(it)
      addEntries()
    }
    return root
  }

  fun addEntries() {
    // Nothing is built when root or activity is null. Otherwise the screen is cleared so that a
    // rebuild replaces the old rows.
    root?.let { prefroot ->
      activity?.let { activity ->
        prefroot.removeAll()
        val category = CustomPreferenceCategory(activity)
        category.setTitle(R.string.available_albums)
        prefroot.addPreference(category)

        // An empty bucket list gives the range 0..-1, so no rows are added.
        for (i in 0..(VisualMediaStore.specialBuckets.size - 1)) {
          addPreferenceToAlbumsScreen(prefroot, VisualMediaStore.specialBuckets.get(i))
        }

        for (i in 0..(VisualMediaStore.smartBuckets.size - 1)) {
          addPreferenceToAlbumsScreen(prefroot, VisualMediaStore.smartBuckets.get(i))
        }

        val buckets = VisualMediaStore.getAllMediaBuckets()
        for (b in buckets) {
          addPreferenceToAlbumsScreen(prefroot, b)
        }
      }
    }
  }

  private fun addPreferenceToAlbumsScreen(group: PreferenceScreen, b: MediaBucket) {
    // The stored album is read again for every row. A row is marked when its bucket identifier
    // equals the stored album's identifier.
    activity?.let { activity ->
      val album = PhotoSyncPrefs.getOpenAfterStartupAlbum()

      val p = CustomSelectablePreference(activity, 1)
      p.key = b.identifier
      p.title = b.displayName
      p.summary = b.bucketPath
      if ( b.identifier.equals(album.identifier) ) {
        p.showSelection()
      }
      p.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          // The loop covers every preference in the screen. The category header is skipped by the
          // type check, so only the selectable rows lose their mark.
          for ( i in 0..(group.preferenceCount - 1) ) {
            if ( group.getPreference(i) is CustomSelectablePreference) {
              val preference = group.getPreference(i) as CustomSelectablePreference
              preference.hideSelection()
            }
          }
          p.showSelection()
          // The stored value is the bucket identifier, because it was set as the row key.
          PhotoSyncPrefs.setStringPreference("pref_key_open_on_startup", p.key)
        }
      })
      group.addPreference(p)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    preferenceScreen?.let {
      it.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }
  }

  override fun onResume() {
    super.onResume()
    setActionBar(R.string.available_albums.resourceTranslation(), true, false)
    preferenceScreen?.let {
      it.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }
  }

  override fun onPause() {
    super.onPause()
    preferenceScreen?.let {
      it.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }
    // Saving runs after the listener is removed, so the write happens each time the fragment is
    // paused.
    PhotoSyncPrefs.save()
  }

  override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
  }
}
