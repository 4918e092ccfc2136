/*
 * Lists the storage devices reported by Environment4.getDevices under one category, with each
 * device's name as the title and its path as the summary. The screen is built once in onCreate and
 * is not rebuilt on resume, so devices added later appear only when the fragment is created again.
 * A click on the root screen opens the service support fragment through SettingsActivity, and
 * onPause calls save() on PhotoSyncPrefs.getInstance().
 */
package com.elsavo.photosync.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.elsavo.photosync.Environment4;
import com.elsavo.photosync.R;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.views.CustomPreference;

public class StorageLocationsFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen preferenceScreen = createPreferenceHierarchy();
		setPreferenceScreen(preferenceScreen);
	}
	
	private PreferenceScreen createPreferenceHierarchy() {
		final PreferenceManager preferenceManager = getPreferenceManager();
		final PreferenceScreen root = preferenceManager.createPreferenceScreen(getActivity());
		root.setTitle(getResources().getString(R.string.storage_locations));
		root.setKey("pref_key_storage_locations");
		// The cast requires the host activity to be a SettingsActivity.
		root.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((SettingsActivity)getActivity()).pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.SettingsActivity$ServiceSupportFragment", null, null);
				
				return true;
			}
		});
		
		final PreferenceCategory storageLocationsCategory = new PreferenceCategory(getActivity());
		storageLocationsCategory.setTitle(R.string.storage_locations);
		root.addPreference(storageLocationsCategory);
		
		Environment4.Device[] devices = Environment4.getDevices( getActivity() );
		// A null device array leaves the screen with the category alone.
		if ( devices != null ) {
			for (Environment4.Device device : devices) {
				final CustomPreference preference = new CustomPreference(getActivity());
				// The key is built from the device name, e.g. a device named sdcard gets
				// storageLocation_sdcard; the entries get no click listener here.
				preference.setKey("storageLocation_" + device.getName());
				preference.setTitle(device.getName());
				preference.setSummary(device.getPath());
				root.addPreference(preference);
			}
		}
				
		return root;
	}
	
	/**
	 * Only forwards to the superclass; no request code is handled here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the action bar title and the up arrow once the host activity exists, and registers this
	 * listener with the default shared preferences.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar toolbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		toolbar.setTitle(getResources().getString(R.string.storage_locations));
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
	 * Called only while the listener is registered; findPreference yields null for a key that is
	 * not on this screen.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		findPreference(key);
	}

}
