/*
 * Lists the storage folders this app holds persisted URI permissions for, one row per grant, under
 * a write-permissions title. Tapping a row stores its URI and opens a confirmation dialog; a
 * result of 7141 releases the read and write grant for that URI and rebuilds the list. A menu item
 * starts external SD card selection through PhotoSyncPrefs. A successful result for request 2017
 * takes a persistable read and write grant on the returned tree URI and rebuilds the list. Each
 * rebuild goes through addEntries, which clears the screen and reads the current grants from the
 * content resolver.
 */
package com.elsavo.photosync.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.views.CustomPreference;

import java.util.List;

public class FolderAccessFragment extends PhotoSyncPreferenceFragment {
	
	private static final String TAG = "FolderAccessFragment";
	private PreferenceScreen root = null;
	/**
	 * Set on row tap and read when the dialog result arrives; it stays null until a row is tapped,
	 * and the release is skipped in that case.
	 */
	private Uri selectedUri = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
		setHasOptionsMenu(true);
	}

	private PreferenceScreen createPreferenceHierarchy() {
		root = getPreferenceManager().createPreferenceScreen(getActivity());
		root.setTitle(getResources().getString(R.string.write_permissions));
		
		root.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SettingsActivity activity = (SettingsActivity) getActivity();
				// Tapping the root entry returns to the expert settings fragment on the hosting
				// SettingsActivity.
				activity.pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.SettingsActivity$ExpertSettingsFragment", null, null);
				return true;
			}
		});
		addEntries();
		return root;
	}
	
	public void addEntries() {
		// Clears all rows so each rebuild reflects only the grants held now.
		root.removeAll();
		
		PreferenceCategory categoryA = new PreferenceCategory(getActivity());
		categoryA.setTitle(R.string.folders_with_access);
		root.addPreference(categoryA);
		
		List<UriPermission> uriPermissions = PhotoSyncApp.getApp().getContentResolver().getPersistedUriPermissions();
		if(uriPermissions!=null) {
			for (final UriPermission perm : uriPermissions) {
				addPreferenceToAlbumsScreen(root, perm);
			}
		}
	}

	private void addPreferenceToAlbumsScreen(final PreferenceScreen root, final UriPermission permission) {
		final CustomPreference pref = new CustomPreference(getActivity());
		// Both key and title are the path that PhotoSyncPrefs derives from the granted URI.
		String key = PhotoSyncPrefs.getInstance().getPathFromExternalStorageUri(permission.getUri());
		pref.setKey(key);
		pref.setTitle(key);
		pref.setLayoutResource(R.layout.preference_custom);
		pref.setOnClickClistener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedUri = permission.getUri();
				
				// The cancel label is passed with 7140 and the yes label with 7141;
				// onActivityResult acts only on 7141.
				PhotoSyncApp.getApp().alertDialog(FolderAccessFragment.this,
						getResources().getString(R.string.external_sd_remove_access_title),
						getResources().getString(R.string.external_sd_remove_access_description),
						getResources().getString(R.string.cancel),
						7140,
						getResources().getString(R.string.yes),
						7141, 0);
			}
		});
		root.addPreference(pref);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.write_permissions));
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.expert_settings_menu_access_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			((SettingsActivity) getActivity()).popOrClose();
			return true;
		case R.id.permission_request:
			PhotoSyncPrefs.getInstance().startExternalSDCardSelection(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 2017) {
			if (resultCode == Activity.RESULT_OK) {
				// Get Uri from Storage Access Framework.
				Uri treeUri = intent.getData();
				Log.v(TAG, "grant write permission to " + treeUri.toString());
				// Persist access permissions.
				getActivity().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				addEntries();
			}
		} else if (requestCode == 2943) {
			if (resultCode == 7141) {

				if(selectedUri != null) {
					// Releases the same read and write flags that were taken for the grant.
					getActivity().getContentResolver().releasePersistableUriPermission(selectedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
				
				addEntries();
			}

		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

}
