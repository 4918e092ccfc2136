/*
 * Edits a list of folder paths kept under pref_key_excluded_folders, together with a list
 * preference that chooses whether those folders are included or excluded. addEntries rebuilds the
 * whole screen from the in-memory excludedFolders list: a display-type choice, one row per path
 * and an add row. The add row opens LocalFolderSelectionActivity, and a successful result appends
 * the chosen path. Tapping a path records it in folderToRemove and asks for confirmation, and a
 * confirming result removes it. After either change the list is saved, the screen is rebuilt on
 * the UI thread and a media store refresh broadcast goes out; didChange lets onDestroy run
 * applyChanges.
 */
package com.elsavo.photosync.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.VisualMediaStore;
import com.elsavo.photosync.activities.LocalFolderSelectionActivity;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.views.CustomPreference;
import com.elsavo.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class ExcludeFoldersFragment extends PhotoSyncPreferenceFragment implements
SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Kept so addEntries can clear and refill the same screen after each change.
	 */
	private PreferenceScreen root = null;
	/**
	 * Holds the tapped path between the confirmation dialog and its result, which arrives in
	 * onActivityResult without the path.
	 */
	private String folderToRemove = "";
	private boolean didChange = false;
	
	/**
	 * Same list object is changed in place and written back in full after each add or remove.
	 */
	private ArrayList<String> excludedFolders;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		excludedFolders = PhotoSyncPrefs.getInstance().getArrayListPreference("pref_key_excluded_folders");
		setPreferenceScreen(createPreferenceHierarchy());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set up a listener whenever a key changes
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.exclude_folders));
		actionBar.setDisplayHomeAsUpEnabled(true);

		updateSettings();
	}

	private PreferenceScreen createPreferenceHierarchy() {
		root = getPreferenceManager().createPreferenceScreen(getActivity());
		root.setTitle(getResources().getString(R.string.folders));
		root.setKey("pref_key_showhide_paths");
		root.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SettingsActivity activity = (SettingsActivity) getActivity();
				activity.pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.SettingsActivity$DisplayFragment", null, null);
				return true;
			}
		});
		addEntries();
		return root;
	}
	
	public void addEntries() {
		// Clears every row first, so repeated calls rebuild the screen instead of adding duplicate
		// rows.
		root.removeAll();
		
		// Add the title
		PreferenceCategory cat = new PreferenceCategory(getActivity());
		cat.setTitle(R.string.display_type);
		root.addPreference(cat);

		ListPreference displayTypePref = new ListPreference(getActivity());
		displayTypePref.setLayoutResource(R.layout.preference_custom);
		displayTypePref.setKey("pref_key_showhide_foldertype");
		displayTypePref.setTitle(R.string.display_type);
		displayTypePref.setEntries(R.array.showhide_folder_entries);
		displayTypePref.setEntryValues(R.array.showhide_folder_values);
		displayTypePref.setDialogTitle(R.string.display_type);
		// Both value and summary come from the stored setting with default "include"; any other
		// stored value shows the exclude summary.
		displayTypePref.setValue(PhotoSyncPrefs.getInstance().getStringPreference("pref_key_showhide_foldertype", "include"));
		if (PhotoSyncPrefs.getInstance().getStringPreference("pref_key_showhide_foldertype", "include").equals("include"))
			displayTypePref.setSummary(R.string.showhide_folder_include);
		else
			displayTypePref.setSummary(R.string.showhide_folder_exclude);
		root.addPreference(displayTypePref);
		
		// Add the folder list
		cat = new PreferenceCategory(getActivity());
		cat.setTitle(R.string.folders);
		root.addPreference(cat);
		
		// Rows follow list order, so a newly added folder appears last.
		for (final String path : excludedFolders) {
			addPreferenceToExcludedFolders(root, path);
		}

		final CustomPreference cp = new CustomPreference(getActivity());
		cp.setLayoutResource(R.layout.preference_custom_smallicon);
		cp.setTitle(R.string.add_exclude_folder);
		// SDK levels below 21 get the first icon set and later levels the second, each chosen by
		// the dark or light theme.
		if (Build.VERSION.SDK_INT < 21) {
			if(PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
				cp.setIcon(R.drawable.toolbar_icon_add_dark);
			} else {
				cp.setIcon(R.drawable.toolbar_icon_add_light);
			}
		}
		else {
			if(PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
				cp.setIcon(R.drawable.v_toolbar_icon_add_dark);
			} else {
				cp.setIcon(R.drawable.v_toolbar_icon_add_light);
			}
		}
		cp.setKey("add_exclude_folder");
		cp.setOnClickClistener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startFolderSelection(ExcludeFoldersFragment.this);
			}
		});
		root.addPreference(cp);
	}

	public void startFolderSelection(final Fragment fragment) {
		// Computed before posting; the same storage root path is passed as both the initial and
		// the root directory extras.
		final File internalDir = FileUtil.INSTANCE.getExternalStorageRoot();

		// Posting to the main looper starts the picker on the UI thread whichever thread calls
		// this method.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				Intent createIntent = new Intent(PhotoSyncApp.getAppContext(), LocalFolderSelectionActivity.class);
				createIntent.putExtra("DIRECTORY_TYPE", 1);
				createIntent.putExtra("SHOW_CREATE_FOLDER", false);
				createIntent.putExtra("INITIAL_DIRECTORY", internalDir.getAbsolutePath());
				createIntent.putExtra("ROOT_DIRECTORY", internalDir.getAbsolutePath());
				// Request code 2015 is the one onActivityResult matches for the picker result.
				startActivityForResult(createIntent, 2015);
			}
		});
	}
	
	private void addPreferenceToExcludedFolders(PreferenceScreen root, final String fullpath) {
		final CustomPreference pref = new CustomPreference(getActivity());
		pref.setKey(fullpath);
		// The title is the last path part and the summary the full path, e.g.
		// "/storage/emulated/0/DCIM/Camera" gives the title "Camera".
		File f = new File(fullpath);
		pref.setTitle(f.getName());
		pref.setSummary(fullpath);
		pref.setOnClickClistener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String question = getResources().getString(R.string.remove_exclude_folder_question);

				// Saved before the dialog opens, because the confirming result arrives later
				// without the path.
				folderToRemove = fullpath;
				PhotoSyncApp.getApp().alertDialog(ExcludeFoldersFragment.this, getResources().getString(R.string.remove), String.format(question, fullpath), getResources()
						.getString(R.string.remove), 0, getResources().getString(R.string.cancel), 0, 0);
			}
		});
		root.addPreference(pref);
	}

	public void applyChanges() {
		if (didChange) {
			VisualMediaStore.INSTANCE.refresh();
			final Intent intent = new Intent("com.elsavo.photosync.albumlistchanged-broadcast");
			PhotoSyncApp.getAppContext().sendBroadcast(intent);
			PhotoSyncApp.getApp().setRefreshNeeded(true);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 adds a folder; any other picker result leaves the list unchanged.
		if (requestCode == 2015) {
			if (resultCode == 1) {
				PhotoSyncApp.getApp().setRefreshNeeded(true);
				didChange = true;
				
				// A dir_type of 1, or a missing extra, means selected_dir is a plain path; any
				// other type parses it as a URI and converts it to a path through PhotoSyncPrefs.
				if (data.getIntExtra("dir_type", 1) == 1) {
					// There is no duplicate check, so choosing the same folder twice lists it
					// twice.
					excludedFolders.add(data.getStringExtra("selected_dir"));
				} else {
					excludedFolders.add(PhotoSyncPrefs.getInstance().getPathFromExternalStorageUri(Uri.parse(data.getStringExtra("selected_dir"))));
				}
				PhotoSyncPrefs.getInstance().setArrayListPreference("pref_key_excluded_folders", excludedFolders);
				
				// The rebuild and broadcast are posted to the UI thread because they change the
				// preference tree.
				PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
					@Override
					public void run() {
						addEntries();
						updateSettings();
						final Intent intent = new Intent("com.elsavo.photosync.mediastorerefresh-broadcast");
						PhotoSyncApp.getAppContext().sendBroadcast(intent);
					}
				});
			}
		} else if (requestCode == 2943 && resultCode == 10) {
			// ArrayList.remove(Object) drops only the first matching entry, so one copy of a
			// duplicated path remains.
			excludedFolders.remove(folderToRemove);
			PhotoSyncApp.getApp().setRefreshNeeded(true);
			didChange = true;
			PhotoSyncPrefs.getInstance().setArrayListPreference("pref_key_excluded_folders", excludedFolders);

			PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
				@Override
				public void run() {
					addEntries();
					updateSettings();

					final Intent intent = new Intent("com.elsavo.photosync.mediastorerefresh-broadcast");
					PhotoSyncApp.getAppContext().sendBroadcast(intent);
				}
			});
		}
		// super is called for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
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
		try {
			// The summary update runs only for the display-type key, whose row addEntries always
			// creates.
			Preference pref = findPreference(key);
			if (key.equals("pref_key_showhide_foldertype")) {
				// Reads the new value and writes it back through PhotoSyncPrefs before updating
				// the row summary; any value other than "include" shows the exclude text.
				String newType = PhotoSyncPrefs.getInstance().getStringPreference(key, "include");
				PhotoSyncPrefs.getInstance().setStringPreference("pref_key_showhide_foldertype", newType);
				if (newType.equals("include"))
					pref.setSummary(R.string.showhide_folder_include);
				else
					pref.setSummary(R.string.showhide_folder_exclude);
			}
		}
		catch (NumberFormatException e) {}
	}

	/**
	 * Empty here; it is called after every rebuild and once in onActivityCreated.
	 */
	protected void updateSettings() {

	}
}
