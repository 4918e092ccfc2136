/*
 * Shows one row for each media bucket from VisualMediaStore, hidden ones included, and lets the
 * user tap a row to hide or show that album. The hidden set is a HiddenAlbums list read once from
 * the pref_key_hidden_albums JSON string. Each tap toggles the list, swaps the row icon and writes
 * the whole list back. A tap also sets didChange, so that onDestroy can later run applyChanges on
 * a new thread.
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
import com.elsavo.photosync.VisualMediaStore;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.media.MediaBucket;
import com.elsavo.photosync.views.CustomPreference;

import java.util.ArrayList;
import java.util.List;

public class DeviceAlbumsFragment extends PhotoSyncPreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set by any row tap and never cleared, so applyChanges does its work if at least one toggle
	 * happened, even when a second tap undid it.
	 */
	private boolean didChange = false;
	private HiddenAlbums hiddenAlbums;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "[]" default gives an empty list when nothing is stored; text that does not parse as
		// a JSON array also gives an empty list, since fromJSON drops the exception.
		hiddenAlbums = HiddenAlbums.fromJSON(PhotoSyncPrefs.getInstance().getStringPreference("pref_key_hidden_albums", "[]"));
		setPreferenceScreen(createPreferenceHierarchy());
	}

	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
		root.setTitle(getResources().getString(R.string.devicealbums));
		root.setKey("pref_key_device_albums");
		// Tapping the root entry opens the display settings fragment on the hosting
		// SettingsActivity.
		root.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				SettingsActivity activity = (SettingsActivity) getActivity();
				activity.pushPreferenceFragmentWithClassname(
						"com.elsavo.photosync.settings.SettingsActivity$DisplayFragment", null, null);
				return true;
			}
		});
		
		// Add the title
		PreferenceCategory cat = new PreferenceCategory(getActivity());
		cat.setTitle(R.string.devicealbums);
		root.addPreference(cat);
		
		// Hidden buckets are listed too, so a hidden album can be shown again; a null result
		// leaves only the category title.
		List<MediaBucket> mediaBuckets = VisualMediaStore.INSTANCE.getAllMediaBucketsIncludingHidden();
		if(mediaBuckets!=null)
		{
			for (final MediaBucket b : mediaBuckets) {
				addPreferenceToAlbumsScreen(root, b);
			}
		}
		return root;
	}

	private void addPreferenceToAlbumsScreen(final PreferenceScreen root, final MediaBucket b) {
		PhotoSyncPrefs.getInstance().getDefaultAlbum();
		final CustomPreference pref = new CustomPreference(getActivity());
		// The bucket identifier is both the row key and the value kept in the hidden list.
		pref.setKey(b.getIdentifier());
		pref.setTitle(b.getDisplayName());
		pref.setSummary(b.getBucketPath());
		pref.setLayoutResource(R.layout.preference_custom_with_icon);
		
		// A hidden album gets the null icon, and a visible one gets the icon for the current dark
		// or light theme.
		if(hiddenAlbums.contains(b.getIdentifier())) {
			pref.setIcon(R.drawable.item_visible_null);
		} else {
			if(PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
				pref.setIcon(R.drawable.item_visible_dark);
			} else {
				pref.setIcon(R.drawable.item_visible_light);
			}
		}
		pref.setOnClickClistener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles first, then reads the new state back to pick the icon: a visible album
				// is added to the list and switches to the null icon.
				hiddenAlbums.toggleVisibility(b.getIdentifier());
				if(hiddenAlbums.isVisible(b.getIdentifier())) {
					if(PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
						pref.setIcon(R.drawable.item_visible_dark);
					} else {
						pref.setIcon(R.drawable.item_visible_light);
					}

				} else {
					pref.setIcon(R.drawable.item_visible_null);
				}
				// Stores the full list on every tap, so hiding "a" and then "b" stores ["a","b"].
				PhotoSyncPrefs.getInstance().setStringPreference("pref_key_hidden_albums", HiddenAlbums.toJSON(hiddenAlbums));
				didChange = true; 
			}
		});
		root.addPreference(pref);
	}

	/**
	 * Does nothing if no row was tapped; otherwise the media store refresh runs before the
	 * broadcast is sent.
	 */
	public void applyChanges() {
		if (didChange) {
			VisualMediaStore.INSTANCE.refresh();
			final Intent intent = new Intent("com.elsavo.photosync.albumlistchanged-broadcast");
			PhotoSyncApp.getAppContext().sendBroadcast(intent);
			PhotoSyncApp.getApp().setRefreshNeeded(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.devicealbums));
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Set up a listener whenever a key changes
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
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		// save the SharedPreferences
		PhotoSyncPrefs.getInstance().save();
	}

	public void onDestroy() {
		// applyChanges runs off the UI thread and uses only app-level objects and didChange.
		PhotoSyncApp.getApp().runOnNewThread(new Runnable() {
			@Override
			public void run() {
				applyChanges();
			}
		});
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		findPreference(key);
	}
}
