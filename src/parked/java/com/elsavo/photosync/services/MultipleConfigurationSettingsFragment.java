/*
 * Shows one service's stored configurations as a preference list, plus an entry for adding a new
 * configuration. The service comes from PhotoSyncApp, and each configuration entry is keyed
 * "<service title>_<configuration id>". On resume, the service's current configuration count is
 * compared with configurationCount, and the screen adds missing entries or drops stale ones before
 * refreshing titles and summaries. A click stores the chosen configuration, or null for a new one,
 * in PhotoSyncApp and then pushes the service's settings fragment through SettingsActivity.
 * onPause unregisters the preference listener and saves PhotoSyncPrefs.
 */
package com.elsavo.photosync.services;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.dao.db.DatabaseHelper;
import com.elsavo.photosync.dao.gen.PhotoSyncService;
import com.elsavo.photosync.dao.gen.ServiceConfiguration;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.settings.PreferenceCategory;
import com.elsavo.photosync.settings.SettingsActivity;

import java.util.ArrayList;

public class MultipleConfigurationSettingsFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "MultipleConfigurationSettingsFragment";
	private PhotoSyncService service;    
	/**
	 * Number of configuration entries currently on root; onResume compares it with the service's
	 * list to choose between adding and removing.
	 */
	private int configurationCount = 0;
	/**
	 * Kept so onResume can add and remove entries after the hierarchy is built.
	 */
	PreferenceScreen root = null;
	
	@Override
	public void onCreate(Bundle savedinstance) {
		super.onCreate(savedinstance);

		// createPreferenceHierarchy reads this field, so it must be set first.
		service = PhotoSyncApp.getApp().getSettingsService();
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		root = getPreferenceManager().createPreferenceScreen(getActivity());
		PreferenceCategory helpCat = new PreferenceCategory(getActivity());
        helpCat.setTitle(R.string.available_configurations);
        root.addPreference(helpCat);

        // The key "new" contains no "_", so it never matches the "<title>_" prefix that onResume
        // scans for, and this entry is never removed there.
        Preference addNewConfigButton = getPreferenceManager().createPreferenceScreen(getActivity());
       	addNewConfigButton.setTitle(R.string.add_new_configuration);
       	addNewConfigButton.setKey("new");
       	addNewConfigButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		// Stores null as the app's settings configuration, while configuration entries
        		// store their own object; the same fragment class is opened in both cases.
        		PhotoSyncApp.getApp().setSettingsServiceConfiguration(null);        		
        		// Open the service's settings fragment for a new configuration.
        		SettingsActivity sa = (SettingsActivity)getActivity();
        		sa.pushPreferenceFragmentWithClassname(service.getSettingsFragement(), null);
            	return true;
        	}
        });
        root.addPreference(addNewConfigButton);
		
        DatabaseHelper dbhelper = DatabaseHelper.getInstance();
		ArrayList<ServiceConfiguration> configs = dbhelper.getConfigurationsForService(service);
		// The count comes from the database list, but onResume compares it with
		// service.getConfigurations(), so a difference between the two sources makes onResume add
		// or remove entries.
		this.configurationCount  = configs.size();
		for(ServiceConfiguration configuration : configs) {
        	Preference configButton = getPreferenceManager().createPreferenceScreen(getActivity());
		    configButton.setTitle(configuration.getIdentifier());
		    // The icon is resolved by name at runtime from the service's icon stem plus the
		    // current theme suffix.
		    configButton.setIcon(getActivity().getResources().getIdentifier(service.getIcon() + PhotoSyncApp.getApp().getThemeSuffix(), "drawable", getActivity().getPackageName()));
	        // For a title "Album" and id 7 the key is "Album_7"; onResume parses the text after
	        // the last "_" back to 7.
	        configButton.setKey(service.getTitle() + "_" + configuration.getId().toString());
	        configButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        	@Override
	        	public boolean onPreferenceClick(Preference preference) {
	        		PhotoSyncApp.getApp().setSettingsServiceConfiguration(configuration);
	        		
	        		// Open the service's settings fragment for this configuration.
	        		SettingsActivity sa = (SettingsActivity)getActivity();
	        		sa.pushPreferenceFragmentWithClassname(service.getSettingsFragement(), null);
	            	return true;
	        	}
	        });
	        // The summary is "not configured" unless the configuration is configured, then "signed
	        // in" for a web service or "configured" otherwise.
	        configButton.setSummary(configuration.getIsConfigured() ? (service.getIsWebService() ? R.string.signed_in : R.string.configured) : R.string.not_configured);
	        root.addPreference(configButton);
        }
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no service there is nothing to show, so the hosting activity is closed; otherwise
		// the support action bar is expected to exist.
		if(service == null) {
			requireActivity().finish();
		}
		else {
			AppCompatActivity activity = (AppCompatActivity) getActivity();
	        ActionBar actionBar = activity.getSupportActionBar();
	        actionBar.setTitle(service.getTitle());
	        actionBar.setDisplayHomeAsUpEnabled(true);

	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume; with no service set, the screen is left unchanged and no
		// refresh runs.
		service = PhotoSyncApp.getApp().getSettingsService();
		if(service == null) {
			return;
		}
		if(service.getConfigurations().size() != configurationCount) {
			// Grow case: an entry is added only for a configuration whose key is not already
			// present, and the count rises once per added entry.
			if(service.getConfigurations().size() > configurationCount) {
				for(final ServiceConfiguration configuration : service.getConfigurations()) {
					if(this.findPreference(service.getTitle() + "_" + configuration.getId().toString()) == null) {
						Preference configButton = getPreferenceManager().createPreferenceScreen(getActivity());
					    configButton.setTitle(configuration.getIdentifier());
					    configButton.setIcon(getActivity().getResources().getIdentifier(service.getIcon() + PhotoSyncApp.getApp().getThemeSuffix(), "drawable", getActivity().getPackageName()));
				        configButton.setKey(service.getTitle() + "_" + configuration.getId().toString());
				        configButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				        	@Override
				        	public boolean onPreferenceClick(Preference preference) {
				        		PhotoSyncApp.getApp().setSettingsServiceConfiguration(configuration);
				        		
				        		// Open the service's settings fragment for this configuration.
				        		SettingsActivity sa = (SettingsActivity)getActivity();
				        		sa.pushPreferenceFragmentWithClassname(service.getSettingsFragement(), null);
				            	return true;
				        	}
				        });
				        configButton.setSummary(configuration.getIsConfigured() ? (service.getIsWebService() ? R.string.signed_in : R.string.configured) : R.string.not_configured);
				        root.addPreference(configButton);
				        configurationCount++;
					}
				}
			}
			else {
				// Shrink case: collects ids from keys carrying the service prefix, e.g. "Album_7"
				// gives 7; a suffix that is not a number is skipped.
				ArrayList<Long> availablePreferences = new ArrayList<Long>();
				for(int i = 0; i < root.getPreferenceCount(); i++) {
					Preference pref = root.getPreference(i);
					if(pref.getKey() != null && pref.getKey().startsWith(service.getTitle() + "_")) {
						try {
							availablePreferences.add(Long.parseLong(pref.getKey().substring(pref.getKey().lastIndexOf("_") + 1)));
						}
						catch(NumberFormatException e) {
							// ignore
						}
					}
				}
				for(ServiceConfiguration config : service.getConfigurations()) {
					// Removing the ids that still have a configuration leaves only the ids of
					// entries that no longer exist.
					availablePreferences.remove(config.getId());
				}

				// Each leftover id whose entry is found is removed from root, and the count drops
				// by one.
				for(Long id : availablePreferences) {
					Preference pref = this.findPreference(service.getTitle() + "_" + id.toString());
					if(pref != null) {
						root.removePreference(pref);
						this.configurationCount--;
					}
				}
			}
		}
		// Runs even when the counts match, so edited identifiers and configured states are shown
		// after returning from the settings fragment.
		populateSettings();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onActivityCreated.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		PhotoSyncPrefs datastore = PhotoSyncPrefs.getInstance();
		// Persists app preferences each time the screen is left.
		datastore.save();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d(TAG, "shared preference changed: " + key);
	}
	
	/**
	 * Refreshes the summary and title of each configuration that already has an entry, matched by
	 * key; a configuration without an entry is skipped.
	 */
	protected void populateSettings() {
		for(ServiceConfiguration configuration : service.getConfigurations()) {
			Preference pref = this.findPreference(service.getTitle() + "_" + configuration.getId().toString());
			if(pref != null) {
				pref.setSummary(configuration.getIsConfigured() ? (service.getIsWebService() ? R.string.signed_in : R.string.configured) : R.string.not_configured);
				
				// also update the title
			    pref.setTitle(configuration.getIdentifier());
			}
		}
	}
	
}
