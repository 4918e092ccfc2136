/*
 * Builds a screen of four text-entry preferences for the device name and the custom photo, video
 * and RAW names, and keeps each row's summary showing the current value read from PhotoSyncPrefs.
 * Summaries are refreshed in onResume and after every shared-preference change, so an edit shows
 * up as soon as it is stored. A change to the device name also re-runs network announcement and
 * the web-server start/stop decision on a background thread.
 */
package com.elsavo.photosync.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;

/**
 * The {@link androidx.fragment.app.Fragment} controlling the custom names preference fragment.
 */
public class CustomNamesFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	private PreferenceScreen createPreferenceHierarchy() {

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
		root.setTitle(getResources().getString(R.string.custom_names));
		root.setKey("pref_key_custom_names");
		// Tapping the root screen pushes the display settings fragment by class name and reports
		// the click as handled.
		root.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference p) {
				((SettingsActivity)getActivity()).pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.SettingsActivity$DisplayFragment", null, null);
				return true;
			}
		});

		// Custom names category
		PreferenceCategory deviceCategory = new PreferenceCategory(getActivity());
		deviceCategory.setTitle(R.string.custom_names);
		root.addPreference(deviceCategory);
		
		// Each text preference stores under its key in the shared preferences; the same keys are
		// looked up in updateSettings and onSharedPreferenceChanged, so renaming one means
		// renaming every use.
		Preference deviceNameDialogPref = new EditTextPreference(getActivity());
		deviceNameDialogPref.setKey("pref_key_device_name");
		deviceNameDialogPref.setTitle(R.string.device_name);
		deviceNameDialogPref.setLayoutResource(R.layout.preference_custom);
		root.addPreference(deviceNameDialogPref);
		
		Preference photosNameDialogPref = new EditTextPreference(getActivity());
		photosNameDialogPref.setKey("pref_key_custom_photos_name");
		photosNameDialogPref.setTitle(R.string.custom_photos_name);
		photosNameDialogPref.setLayoutResource(R.layout.preference_custom);
		root.addPreference(photosNameDialogPref);
		
		Preference videosNameDialogPref = new EditTextPreference(getActivity());
		videosNameDialogPref.setKey("pref_key_custom_videos_name");
		videosNameDialogPref.setTitle(R.string.custom_videos_name);
		videosNameDialogPref.setLayoutResource(R.layout.preference_custom);
		root.addPreference(videosNameDialogPref);
		
		Preference rawNameDialogPref = new EditTextPreference(getActivity());
		rawNameDialogPref.setKey("pref_key_custom_raw_name");
		rawNameDialogPref.setTitle(R.string.custom_raw_name);
		rawNameDialogPref.setLayoutResource(R.layout.preference_custom);
		root.addPreference(rawNameDialogPref);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.custom_names));
		actionBar.setDisplayHomeAsUpEnabled(true);

		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs before the listener is registered so the summaries match values that may have
		// changed while the screen was paused.
		updateSettings();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		PhotoSyncPrefs.getInstance().save();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the device name triggers the network work; the other three keys fall straight
		// through to the summary refresh.
		if (key.equals("pref_key_device_name")) {
			// Runs off the calling thread, so the change callback returns without waiting for the
			// announce and server calls.
			Thread thrd = new Thread(new Runnable() {
				public void run() {
					// Withdraws and then repeats the announcement so that it carries the new
					// device name.
					PhotoSyncApp.getApp().unannouncePhotoSync();
					PhotoSyncApp.getApp().announcePhotoSync();

					// With web sharing enabled the server is started; otherwise it is stopped
					// unless keepWebserverActive asks for it to stay up.
					if (PhotoSyncPrefs.getInstance().isWebSharingEnabled()) {
						PhotoSyncApp.getApp().startWebServer();
					} else if (!PhotoSyncPrefs.getInstance().keepWebserverActive()) {
						PhotoSyncApp.getApp().stopWebServer();
					}
				}
			});
			thrd.start();
		}
		updateSettings();
	}

	protected void updateSettings() {
		Preference pref;
		pref = findPreference("pref_key_device_name");
		// findPreference can return null when the key is not on the current screen, hence each
		// check; the values come from PhotoSyncPrefs, not from the changed SharedPreferences.
		if (pref != null) pref.setSummary(PhotoSyncPrefs.getInstance().getDeviceName());
		pref = findPreference("pref_key_custom_photos_name");
		if (pref != null) pref.setSummary(PhotoSyncPrefs.getInstance().getCustomPhotosName());
		pref = findPreference("pref_key_custom_videos_name");
		if (pref != null) pref.setSummary(PhotoSyncPrefs.getInstance().getCustomVideosName());
		pref = findPreference("pref_key_custom_raw_name");
		if (pref != null) pref.setSummary(PhotoSyncPrefs.getInstance().getCustomRAWName());
	}

}
