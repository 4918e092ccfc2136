/*
 * Builds and runs the transfer settings screen for the service configuration the app currently
 * holds for settings. onCreate takes that configuration from PhotoSyncApp and builds three
 * preferences whose keys all start with the configuration id, so each configuration keeps its own
 * values. onActivityCreated fills in summaries and current values, then the fragment listens for
 * preference changes. Each change is copied back into the configuration, which is then saved.
 * Picture quality is kept on the configuration as a pixel size, and the helper methods convert
 * between that size and the list's "full", "large", "medium" and "small" values.
 */
package com.elsavo.photosync.services;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.data.PhotoSyncService;
import com.elsavo.photosync.data.ServiceConfiguration;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.settings.views.CustomSwitchPreference;

public class TransferSettingsFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private PhotoSyncService service;
	/**
	 * Configuration this screen shows and edits; its id prefixes every key, and every write in
	 * onSharedPreferenceChanged goes into it.
	 */
	private ServiceConfiguration serviceConfiguration;
	
	/**
	 * Used after the id prefix as the on-screen key, and unprefixed together with the
	 * configuration for the per-configuration stored raw/JPG value.
	 */
	private final static String PREF_KEY_SERVICE_WIFI_RAWJPG = "pref_key_service_wifi_rawjpg";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both come from the app, so the configuration must be set there before this fragment is
		// created, because createPreferenceHierarchy reads its id and sizes straight away.
		this.service = PhotoSyncApp.getApp().getSettingsService();
		this.serviceConfiguration = PhotoSyncApp.getApp().getSettingsServiceConfiguration();
		
        // Set the hierarchy
        setPreferenceScreen(createPreferenceHierarchy());
	}
	
	private PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        //########################
        //### Photo Transfer Settings
        root.setTitle(R.string.transfer);
        root.setSummary("");
        // With configuration id 7 the screen key is "7_transfer_settings". The same id prefix
        // scheme is used for every key matched in onSharedPreferenceChanged.
        root.setKey(String.valueOf(this.serviceConfiguration.getId())+"_transfer_settings");
		
		// Picture Quality
		ListPreference pictureQualityPref = new ListPreference(getActivity());
		pictureQualityPref.setLayoutResource(R.layout.preference_custom);
		pictureQualityPref.setKey(String.valueOf(this.serviceConfiguration.getId())+"_picture_quality");
		pictureQualityPref.setTitle(R.string.picture_quality);
		// Entries are labels with the pixel size appended, while entry values stay the plain
		// quality names, so the stored value never contains the size.
		pictureQualityPref.setEntries(this.getResolutionEntries(this.serviceConfiguration));
		pictureQualityPref.setEntryValues(R.array.quality_values);
		pictureQualityPref.setDialogTitle(R.string.picture_quality);
		// Derived from the configuration's transfer size, not read from a stored preference; see
		// getPictureQuality.
		pictureQualityPref.setValue(this.getPictureQuality(this.serviceConfiguration));
		pictureQualityPref.setSummary(this.getTranslationForPictureQuality(this.serviceConfiguration));
		root.addPreference(pictureQualityPref);
		
		// Transfer videos
		CustomSwitchPreference transferVideosPreference = new CustomSwitchPreference(getActivity());
		transferVideosPreference.setKey(String.valueOf(this.serviceConfiguration.getId())+"_transfer_videos");
		transferVideosPreference.setTitle(R.string.transfer_videos);
		transferVideosPreference.setChecked(this.serviceConfiguration.getTransferVideo());
		root.addPreference(transferVideosPreference);

		// Raw/JPG
		ListPreference rawjpgPref = new ListPreference(getActivity());
		rawjpgPref.setLayoutResource(R.layout.preference_custom);
		rawjpgPref.setKey(String.valueOf(this.serviceConfiguration.getId())+"_"+PREF_KEY_SERVICE_WIFI_RAWJPG);
		rawjpgPref.setTitle(R.string.rawjpg);
		rawjpgPref.setEntries(R.array.rawjpg_entries);
		rawjpgPref.setEntryValues(R.array.rawjpg_values);
		rawjpgPref.setDialogTitle(R.string.rawjpg);
		// Read from the per-configuration store, with "rawjpg_both" as the default when nothing is
		// stored yet. The summary on the next line repeats the same lookup and shows its
		// translated text.
		rawjpgPref.setValue(PhotoSyncPrefs.getInstance().getStringPreference(this.serviceConfiguration, PREF_KEY_SERVICE_WIFI_RAWJPG, "rawjpg_both"));
		rawjpgPref.setSummary(PhotoSyncPrefs.getInstance().translateString(PhotoSyncPrefs.getInstance().getStringPreference(this.serviceConfiguration, PREF_KEY_SERVICE_WIFI_RAWJPG, "rawjpg_both")));
		root.addPreference(rawjpgPref);
		
		return root;
	}

	/**
	 * The two arrays are read in parallel, so item i of quality_entries must match item i of
	 * quality_values. For value "large" and a large size of 2048, the label "X" becomes "X (2048 x
	 * 2048)". Values whose size is -1 keep their plain label.
	 */
	private CharSequence[] getResolutionEntries(ServiceConfiguration serviceConfiguration) {
		String[] qualities = getResources().getStringArray(R.array.quality_entries);
		String[] qualityValues = getResources().getStringArray(R.array.quality_values);
		for (int i=0; i<qualities.length; i++) {
			int resolution = this.getResolutionFromPictureQualityString(serviceConfiguration, qualityValues[i]);
			if (resolution>=0) qualities[i] = String.format("%1$s (%2$d x %3$d)", qualities[i], resolution, resolution);
		}
		return qualities;
	}

	/**
	 * Any value other than the three named ones, including "full", gives -1, which this class uses
	 * to mean full size.
	 */
	private int getResolutionFromPictureQualityString(ServiceConfiguration serviceConfiguration, String quality) {
		if (quality.equals("large")) return serviceConfiguration.service.getTarget().getTransferSizeLarge();
		else if (quality.equals("medium")) return serviceConfiguration.service.getTarget().getTransferSizeMedium();
		else if (quality.equals("small")) return serviceConfiguration.service.getTarget().getTransferSizeSmall();
		
		return -1;
	}
	
	/**
	 * Reverse of getResolutionFromPictureQualityString. Sizes are checked in the order large,
	 * medium, small, so if two sizes are equal the first name wins. A size matching none of them
	 * reads as "full".
	 */
	private String getPictureQuality(ServiceConfiguration serviceConfiguration) {
		if (serviceConfiguration.getTransferSize()==-1) return "full";
		if (serviceConfiguration.getTransferSize()==serviceConfiguration.service.getTarget().getTransferSizeLarge()) return "large";
		if (serviceConfiguration.getTransferSize()==serviceConfiguration.service.getTarget().getTransferSizeMedium()) return "medium";
		if (serviceConfiguration.getTransferSize()==serviceConfiguration.service.getTarget().getTransferSizeSmall()) return "small";
		
		return "full";
	}

	/**
	 * Uses the same order of checks as getPictureQuality but returns summary text. A size that
	 * matches no level gives an empty summary, while the list value then reads "full".
	 */
	private String getTranslationForPictureQuality(ServiceConfiguration serviceConfiguration) {
		if (serviceConfiguration.getTransferSize()==-1) return PhotoSyncApp.getAppContext().getResources().getString(R.string.quality_full);
		if (serviceConfiguration.getTransferSize()==serviceConfiguration.service.getTarget().getTransferSizeLarge()) return String.format("%1$s (%2$d x %3$d)", PhotoSyncApp.getAppContext().getResources().getString(R.string.quality_large), serviceConfiguration.service.getTarget().getTransferSizeLarge(), serviceConfiguration.service.getTarget().getTransferSizeLarge());
		if (serviceConfiguration.getTransferSize()==serviceConfiguration.service.getTarget().getTransferSizeMedium()) return String.format("%1$s (%2$d x %3$d)", PhotoSyncApp.getAppContext().getResources().getString(R.string.quality_medium), serviceConfiguration.service.getTarget().getTransferSizeMedium(), serviceConfiguration.service.getTarget().getTransferSizeMedium());
		if (serviceConfiguration.getTransferSize()==serviceConfiguration.service.getTarget().getTransferSizeSmall()) return String.format("%1$s (%2$d x %3$d)", PhotoSyncApp.getAppContext().getResources().getString(R.string.quality_small), serviceConfiguration.service.getTarget().getTransferSizeSmall(), serviceConfiguration.service.getTarget().getTransferSizeSmall());

		return "";
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

    	// Must run after onCreate has built the screen, because it finds preferences by key. It
    	// also runs before the listener below is registered.
    	this.populateSettings();

    	ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    	actionBar.setTitle(R.string.transfer);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	// onResume adds a registration on the screen's own preferences as well, and onPause
    	// removes that one.
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
    	super.onPause();
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Persists PhotoSyncPrefs each time the screen is paused, after the listener has been
        // removed.
        PhotoSyncPrefs.getInstance().save();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        try {
        	// This is null for keys that are not on this screen. It is only used inside branches
        	// that match this screen's own keys.
        	Preference pref = this.findPreference(key);

        	if (this.serviceConfiguration!=null) {
        		if (key.equals(String.valueOf(this.serviceConfiguration.getId())+"_picture_quality")) {
        			// Turns the chosen name back into a size. "medium" with a medium size of 1024
        			// stores 1024. "full" stores -1, which getPictureQuality later reads back as
        			// "full".
        			String pictureQuality = PhotoSyncPrefs.getInstance().getStringPreference(key, "full");
					int resolution = this.getResolutionFromPictureQualityString(this.serviceConfiguration, pictureQuality);
					this.serviceConfiguration.setTransferSize(resolution);
					pref.setSummary(this.getTranslationForPictureQuality(this.serviceConfiguration));
        		} else if (key.equals(String.valueOf(this.serviceConfiguration.getId())+"_"+PREF_KEY_SERVICE_WIFI_RAWJPG)) {
					String rawjpg = PhotoSyncPrefs.getInstance().getStringPreference(key, "rawjpg_both");
					// Copies the choice from the prefixed key into the per-configuration store,
					// which is the one createPreferenceHierarchy and populateSettings read.
					PhotoSyncPrefs.getInstance().setPreference(this.serviceConfiguration, PREF_KEY_SERVICE_WIFI_RAWJPG, rawjpg);
					pref.setSummary(PhotoSyncPrefs.getInstance().translateString(rawjpg));
				} else if (key.equals(String.valueOf(this.serviceConfiguration.getId())+"_transfer_videos")) {
					this.serviceConfiguration.setTransferVideo(PhotoSyncPrefs.getInstance().getBoolPreference(key, false));
				}
	    	
				// commit settings
				this.serviceConfiguration.save();
        	}
        } catch (NumberFormatException e) {
            // Ignore this, leave previous good value
        }
    }

    /**
     * Brings the on-screen preferences into line with the configuration. The raw/JPG value is
     * copied from the per-configuration store into the prefixed key the list uses, so both hold
     * the same value. The cast expects the transfer-videos preference to be a SwitchPreference.
     */
    public void populateSettings() {
		this.findPreference(String.valueOf(this.serviceConfiguration.getId())+"_picture_quality").setSummary(this.getTranslationForPictureQuality(this.serviceConfiguration));
		PhotoSyncPrefs.getInstance().setStringPreference(String.valueOf(this.serviceConfiguration.getId())+"_"+PREF_KEY_SERVICE_WIFI_RAWJPG, PhotoSyncPrefs.getInstance().getStringPreference(this.serviceConfiguration, PREF_KEY_SERVICE_WIFI_RAWJPG, "rawjpg_both"));
		this.findPreference(String.valueOf(this.serviceConfiguration.getId())+"_"+PREF_KEY_SERVICE_WIFI_RAWJPG).setSummary(PhotoSyncPrefs.getInstance().translateString(PhotoSyncPrefs.getInstance().getStringPreference(this.serviceConfiguration, PREF_KEY_SERVICE_WIFI_RAWJPG, "rawjpg_both")));
		((SwitchPreference)this.findPreference(String.valueOf(this.serviceConfiguration.getId())+"_transfer_videos")).setChecked(this.serviceConfiguration.getTransferVideo());
    }

}
