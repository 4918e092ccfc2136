/*
 * Builds a settings screen where the user picks the album to open at startup.
 * createPreferenceHierarchy runs once in onCreate and adds a category followed by one entry per
 * media bucket, taken in turn from the special, smart and all-bucket lists of
 * VisualMediaStore.INSTANCE. The entry whose identifier matches the stored startup album shows a
 * theme-dependent check icon. A click moves that check and writes the choice through
 * PhotoSyncPrefs.getInstance(). onPause unregisters the change listener and then calls save() on
 * those prefs.
 */
package com.elsavo.photosync.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.VisualMediaStore;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.media.MediaBucket;

public class PhotoAlbumsFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen preferenceScreen = createPreferenceHierarchy();
		setPreferenceScreen(preferenceScreen);
	}
	
	private PreferenceScreen createPreferenceHierarchy() {
		final PreferenceManager preferenceManager = getPreferenceManager();
		final PreferenceScreen root = preferenceManager.createPreferenceScreen(getActivity());
		root.setTitle(getResources().getString(R.string.open_after_startup));
		root.setKey("pref_key_open_on_startup");
		// The host activity must be a SettingsActivity, as the cast here requires; a click on the
		// root screen itself opens the display settings fragment.
		root.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((SettingsActivity)getActivity()).pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.SettingsActivity$DisplayFragment", null, null);
				
				return true;
			}
		});
		
		final PreferenceCategory systemPicturesCategory = new PreferenceCategory(getActivity());
		systemPicturesCategory.setTitle(R.string.available_albums);
		root.addPreference(systemPicturesCategory);
		
		// The order of the three loops sets the on-screen order: special buckets first, then smart
		// buckets, then every media bucket, each entry appended after the category.
		for (int i = 0; i < VisualMediaStore.INSTANCE.getSpecialBuckets().size(); i++) {
			addPreferenceToAlbumsScreen(root, VisualMediaStore.INSTANCE.getSpecialBuckets().get(i));
		}
		
		for (int i = 0; i < VisualMediaStore.INSTANCE.getSmartBuckets().size(); i++) {
			addPreferenceToAlbumsScreen(root, VisualMediaStore.INSTANCE.getSmartBuckets().get(i));
		}
		
		for (MediaBucket bucket : VisualMediaStore.INSTANCE.getAllMediaBuckets()) {
			addPreferenceToAlbumsScreen(root, bucket);
		}
		
		return root;
	}
	
	private void addPreferenceToAlbumsScreen(final PreferenceScreen albumsScreen, MediaBucket bucket) {
		// Read once per bucket, so the check icon reflects the choice stored at the moment the
		// screen is built.
		final MediaBucket openAfterStartupAlbum = PhotoSyncPrefs.getInstance().getOpenAfterStartupAlbum();
		final Preference preference = new Preference(getActivity());
		preference.setKey(bucket.getIdentifier());
		preference.setTitle(bucket.getDisplayName());
		preference.setSummary(bucket.getBucketPath());
		preference.setLayoutResource(R.layout.album_selection_preference);
		// Only the entry with the same identifier gets a check icon; the rest start with no icon,
		// which matters to the reset loop in the click listener.
		if (bucket.getIdentifier().equals(openAfterStartupAlbum.getIdentifier())) {
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
				preference.setIcon(R.drawable.listview_checked_dark);
			else
				preference.setIcon(R.drawable.listview_checked_light);
		}
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The key is the bucket identifier set above, so the stored value is that
				// identifier.
				PhotoSyncPrefs.getInstance().setStringPreference("pref_key_open_on_startup", preference.getKey());
				
				// Walks the direct children of the screen, the category included, and blanks every
				// entry that has an icon; entries never given one keep none, so after a click the
				// previously checked entry holds null_icon rather than no icon.
				for ( int i = 0; i < albumsScreen.getPreferenceCount(); i ++ ) {
					if (albumsScreen.getPreference(i).getIcon() != null)
						albumsScreen.getPreference(i).setIcon(R.drawable.null_icon);
				}
				
				if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
					preference.setIcon(R.drawable.listview_checked_dark);
				else
					preference.setIcon(R.drawable.listview_checked_light);
				return true;
			}
		});
		albumsScreen.addPreference(preference);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar toolbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		toolbar.setTitle(getResources().getString(R.string.available_albums));
		toolbar.setDisplayHomeAsUpEnabled(true);
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Unregister the listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		PhotoSyncPrefs.getInstance().save();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		findPreference(key);
	}

}
