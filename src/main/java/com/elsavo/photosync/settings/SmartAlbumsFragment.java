/*
 * Shows five fixed smart albums, each with a visibility toggle held as a boolean preference under
 * the given key, defaulting to true. createPreferenceHierarchy runs once in onCreate and adds a
 * category followed by the five entries in a set order. A click flips the stored value, swaps the
 * icon between a theme-dependent visible icon and item_visible_null, and sends a broadcast so
 * listeners for the album-list action can refresh. onPause calls save() on
 * PhotoSyncPrefs.getInstance().
 */
package com.elsavo.photosync.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.views.CustomPreference;

public class SmartAlbumsFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen preferenceScreen = createPreferenceHierarchy();
		setPreferenceScreen(preferenceScreen);
	}
	
	private PreferenceScreen createPreferenceHierarchy() {
		final PreferenceManager preferenceManager = getPreferenceManager();
		final PreferenceScreen root = preferenceManager.createPreferenceScreen(getActivity());
		root.setTitle(getResources().getString(R.string.smartalbums));
		root.setKey("pref_key_smart_albums");
		// The host activity must be a SettingsActivity for this cast; a click on the root opens
		// the display settings fragment.
		root.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((SettingsActivity)getActivity()).pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.SettingsActivity$DisplayFragment", null, null);
				
				return true;
			}
		});
		
		final PreferenceCategory systemPicturesCategory = new PreferenceCategory(getActivity());
		systemPicturesCategory.setTitle(R.string.smartalbums);
		root.addPreference(systemPicturesCategory);
		
		// The call order here is the on-screen order of the entries below the category.
		addPreferenceToAlbumsScreen(root, getResources().getString(R.string.moments), "pref_key_smart_album_moments");
		addPreferenceToAlbumsScreen(root, getResources().getString(R.string.videos), "pref_key_smart_album_videos");
		addPreferenceToAlbumsScreen(root, getResources().getString(R.string.raws), "pref_key_smart_album_raw_photos");
		addPreferenceToAlbumsScreen(root, getResources().getString(R.string.new_files), "pref_key_smart_album_new_files");
		addPreferenceToAlbumsScreen(root, getResources().getString(R.string.synced_files), "pref_key_smart_album_synced_files");
		
		return root;
	}
	
	private void addPreferenceToAlbumsScreen(final PreferenceScreen albumsScreen, String title, final String prefKey) {
		PhotoSyncPrefs.getInstance().getDefaultAlbum();
		final CustomPreference preference = new CustomPreference(getActivity());
		preference.setKey(prefKey);
		preference.setTitle(title);
		preference.setLayoutResource(R.layout.preference_custom_with_icon);
		// A key never written reads as true, so every smart album starts with the visible icon.
		if (PhotoSyncPrefs.getInstance().getBoolPreference(prefKey, true) == true) {
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
				preference.setIcon(R.drawable.item_visible_dark);
			else
				preference.setIcon(R.drawable.item_visible_light);
		} else {
			preference.setIcon(R.drawable.item_visible_null);
		}

		preference.setOnClickClistener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isEnabled is the value before the flip: a key never set reads true, so the first
				// click stores false and shows item_visible_null, and the next click stores true
				// and shows the visible icon again.
				boolean isEnabled = PhotoSyncPrefs.getInstance().getBoolPreference(prefKey, true);
				PhotoSyncPrefs.getInstance().setBoolPreference(prefKey, !isEnabled);
				
				if (isEnabled == false) {
					if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
						preference.setIcon(R.drawable.item_visible_dark);
					else
						preference.setIcon(R.drawable.item_visible_light);
				} else {
					preference.setIcon(R.drawable.item_visible_null);
				}

				// The intent carries only an action, so every receiver registered for that action
				// gets it; it is sent after setBoolPreference has been called with the new value.
				Intent intent = new Intent("com.elsavo.photosync.albumlistchanged-broadcast");
				PhotoSyncApp.getAppContext().sendBroadcast(intent);
			}
		});
		albumsScreen.addPreference(preference);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar toolbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		toolbar.setTitle(getResources().getString(R.string.smartalbums));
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

	/**
	 * Called only while the listener is registered; findPreference returns null for a key that is
	 * not on this screen.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		findPreference(key);
	}

}
