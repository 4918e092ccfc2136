/*
 * Builds and runs the Wi-Fi settings screen for the service configuration the app holds for
 * settings, with four preferences: picture quality, video transfer, raw/JPG choice and thumbnail
 * loading. customizeKey makes each key unique to the configuration. onActivityCreated writes the
 * configuration's current values into PhotoSyncPrefs under those keys and updates the screen.
 * After that, each preference change is copied back to the configuration, which is written to the
 * database through its DAO. The quality helpers convert between the configuration's pixel size and
 * the list's quality names, with -1 meaning full size.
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
import com.elsavo.photosync.dao.db.DatabaseHelper;
import com.elsavo.photosync.dao.gen.PhotoSyncService;
import com.elsavo.photosync.dao.gen.ServiceConfiguration;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.views.CustomSwitchPreference;

public class ServiceSettingsWiFiFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private PhotoSyncService service;
	/**
	 * Configuration shown and edited here. Its id prefixes every key, and the change handler
	 * updates it in place before writing it to the database.
	 */
	private ServiceConfiguration serviceConfiguration;
	
	/**
	 * Bare key names; they become preference keys only after customizeKey adds the configuration
	 * id.
	 */
	private static String PREF_KEY_SERVICE_WIFI_SETTINGS = "PREF_KEY_SERVICE_WIFI_SETTINGS";
	private static String PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY = "PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY";
	private static String PREF_KEY_SERVICE_WIFI_TRANSFER_VIDEOS = "PREF_KEY_SERVICE_WIFI_TRANSFER_VIDEOS";
	private static String PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS = "PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS";
	
	/**
	 * Passed through customizeKey for the on-screen key, and used unprefixed together with the
	 * configuration for its stored raw/JPG value.
	 */
	private final static String PREF_KEY_SERVICE_WIFI_RAWJPG = "pref_key_service_wifi_rawjpg";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.service = PhotoSyncApp.getApp().getSettingsService();
		// Must be set in the app before this fragment is created, because
		// createPreferenceHierarchy reads its id and sizes straight away.
		this.serviceConfiguration = PhotoSyncApp.getApp().getSettingsServiceConfiguration();
		
        // Set the hierarchy
        setPreferenceScreen(createPreferenceHierarchy());
	}
	
    /**
     * With id 7 and PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY this gives
     * "7_PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY". The %d conversion needs getId() to return an
     * integer type, or String.format throws.
     */
    private String customizeKey(String key) {
        return String.format("%1$d_%2$s", this.serviceConfiguration.getId(), key);
    }
	
	private PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        //########################
        //### Photo Transfer Settings
        root.setTitle(R.string.wifi);
        root.setSummary("");
        root.setKey(this.customizeKey(PREF_KEY_SERVICE_WIFI_SETTINGS));
		
		// Picture Quality
		ListPreference pictureQualityPref = new ListPreference(getActivity());
		pictureQualityPref.setLayoutResource(R.layout.preference_custom);
		pictureQualityPref.setKey(this.customizeKey(PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY));
		pictureQualityPref.setTitle(R.string.picture_quality);
		// Labels carry the pixel size while values stay plain quality names, so a stored value
		// such as "medium" can later be mapped back to a size.
		pictureQualityPref.setEntries(this.getResolutionEntries(this.serviceConfiguration));
		pictureQualityPref.setEntryValues(R.array.quality_values);
		pictureQualityPref.setDialogTitle(R.string.picture_quality);
		// Derived from the configuration's transfer size, not from a stored preference value.
		pictureQualityPref.setValue(this.getPictureQuality(this.serviceConfiguration));
		pictureQualityPref.setSummary(this.getTranslationForPictureQuality(this.serviceConfiguration));
		root.addPreference(pictureQualityPref);
		
		// Transfer videos
		CustomSwitchPreference transferVideosPreference = new CustomSwitchPreference(getActivity());
		transferVideosPreference.setKey(this.customizeKey(PREF_KEY_SERVICE_WIFI_TRANSFER_VIDEOS));
		transferVideosPreference.setTitle(R.string.transfer_videos);
		transferVideosPreference.setChecked(this.serviceConfiguration.getTransferVideo());
		root.addPreference(transferVideosPreference);

		// Raw/JPG
		ListPreference rawjpgPref = new ListPreference(getActivity());
		rawjpgPref.setLayoutResource(R.layout.preference_custom);
		rawjpgPref.setKey(this.customizeKey(ServiceSettingsWiFiFragment.PREF_KEY_SERVICE_WIFI_RAWJPG));
		rawjpgPref.setTitle(R.string.rawjpg);
		rawjpgPref.setEntries(R.array.rawjpg_entries);
		rawjpgPref.setEntryValues(R.array.rawjpg_values);
		rawjpgPref.setDialogTitle(R.string.rawjpg);
		// "rawjpg_both" is the default when the configuration has no stored raw/JPG value. The
		// summary repeats the lookup and shows its translated text.
		rawjpgPref.setValue(PhotoSyncPrefs.getInstance().getStringPreference(this.serviceConfiguration, PREF_KEY_SERVICE_WIFI_RAWJPG, "rawjpg_both"));
		rawjpgPref.setSummary(PhotoSyncPrefs.getInstance().translateString(PhotoSyncPrefs.getInstance().getStringPreference(this.serviceConfiguration, PREF_KEY_SERVICE_WIFI_RAWJPG, "rawjpg_both")));
		root.addPreference(rawjpgPref);

		// Load thumbnails
		CustomSwitchPreference loadThumbnailsPreference = new CustomSwitchPreference(getActivity());
		loadThumbnailsPreference.setKey(this.customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS));
		loadThumbnailsPreference.setTitle(R.string.load_thumbnails);
		// The initial state comes from the configuration; populateSettings later writes the same
		// value into PhotoSyncPrefs.
		loadThumbnailsPreference.setChecked(this.serviceConfiguration.getLoadThumbnails());
		root.addPreference(loadThumbnailsPreference);

		return root;
	}

	/**
	 * quality_entries and quality_values are read as parallel arrays, so index i in one must match
	 * index i in the other. With value "small" and a small size of 640, the label "X" becomes "X
	 * (640 x 640)". A value whose size is -1 keeps its plain label.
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
	 * Sizes come from the configuration's service. Any value other than "large", "medium" or
	 * "small", including "full", returns -1.
	 */
	private int getResolutionFromPictureQualityString(ServiceConfiguration serviceConfiguration, String quality) {
		if (quality.equals("large")) return serviceConfiguration.getPhotoSyncService().getTransferSizeLarge();
		else if (quality.equals("medium")) return serviceConfiguration.getPhotoSyncService().getTransferSizeMedium();
		else if (quality.equals("small")) return serviceConfiguration.getPhotoSyncService().getTransferSizeSmall();
		
		return -1;
	}
	
	/**
	 * Reverse of the method above. Sizes are checked in the order large, medium, small, so equal
	 * sizes resolve to the first match. A size that matches none of them reads as "full".
	 */
	private String getPictureQuality(ServiceConfiguration serviceConfiguration) {
		if (serviceConfiguration.getTransferSize()==-1) return "full";
		if (serviceConfiguration.getTransferSize()==serviceConfiguration.getPhotoSyncService().getTransferSizeLarge()) return "large";
		if (serviceConfiguration.getTransferSize()==serviceConfiguration.getPhotoSyncService().getTransferSizeMedium()) return "medium";
		if (serviceConfiguration.getTransferSize()==serviceConfiguration.getPhotoSyncService().getTransferSizeSmall()) return "small";
		
		return "full";
	}

	/**
	 * Uses the same order of checks as getPictureQuality. A size that matches no level gives an
	 * empty summary, while the list value reads "full".
	 */
	private String getTranslationForPictureQuality(ServiceConfiguration serviceConfiguration) {
		if (serviceConfiguration.getTransferSize()==-1) return PhotoSyncApp.getAppContext().getResources().getString(R.string.quality_full);
		if (serviceConfiguration.getTransferSize()==serviceConfiguration.getPhotoSyncService().getTransferSizeLarge()) return String.format("%1$s (%2$d x %3$d)", PhotoSyncApp.getAppContext().getResources().getString(R.string.quality_large), serviceConfiguration.getPhotoSyncService().getTransferSizeLarge(), serviceConfiguration.getPhotoSyncService().getTransferSizeLarge());
		if (serviceConfiguration.getTransferSize()==serviceConfiguration.getPhotoSyncService().getTransferSizeMedium()) return String.format("%1$s (%2$d x %3$d)", PhotoSyncApp.getAppContext().getResources().getString(R.string.quality_medium), serviceConfiguration.getPhotoSyncService().getTransferSizeMedium(), serviceConfiguration.getPhotoSyncService().getTransferSizeMedium());
		if (serviceConfiguration.getTransferSize()==serviceConfiguration.getPhotoSyncService().getTransferSizeSmall()) return String.format("%1$s (%2$d x %3$d)", PhotoSyncApp.getAppContext().getResources().getString(R.string.quality_small), serviceConfiguration.getPhotoSyncService().getTransferSizeSmall(), serviceConfiguration.getPhotoSyncService().getTransferSizeSmall());

		return "";
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

    	// Needs the screen built in onCreate, because it finds preferences by key. It runs before
    	// the listener below is registered, so its writes come before this fragment listens for
    	// changes.
    	this.populateSettings();

    	ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    	actionBar.setTitle(R.string.wifi);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // onResume also registers on the screen's own preferences, and onPause removes that
        // registration.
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
        // Persists PhotoSyncPrefs each time the screen is paused.
        PhotoSyncPrefs.getInstance().save();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        try {
        	// Null for keys that are not on this screen; it is only used in branches that match
        	// this screen's keys.
        	Preference pref = this.findPreference(key);

        	if (this.serviceConfiguration!=null) {
        		if (key.equals(this.customizeKey(PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY))) {
        			String pictureQuality = PhotoSyncPrefs.getInstance().getStringPreference(key, "full");
					// Choosing "large" with a large size of 2048 stores 2048. "full" stores -1,
					// which getPictureQuality reads back as "full".
					int resolution = this.getResolutionFromPictureQualityString(this.serviceConfiguration, pictureQuality);
					this.serviceConfiguration.setTransferSize(resolution);
					pref.setSummary(this.getTranslationForPictureQuality(this.serviceConfiguration));
        		} else if (key.equals(this.customizeKey(PREF_KEY_SERVICE_WIFI_RAWJPG))) {
					String rawjpg = PhotoSyncPrefs.getInstance().getStringPreference(key, "rawjpg_both");
					// Copies the choice from the prefixed key into the configuration's own store,
					// which is what createPreferenceHierarchy and populateSettings read.
					PhotoSyncPrefs.getInstance().setPreference(this.serviceConfiguration, PREF_KEY_SERVICE_WIFI_RAWJPG, rawjpg);
					pref.setSummary(PhotoSyncPrefs.getInstance().translateString(rawjpg));
				} else if (key.equals(this.customizeKey(PREF_KEY_SERVICE_WIFI_TRANSFER_VIDEOS))) {
					// When no value is stored, both switches default to true here.
					this.serviceConfiguration.setTransferVideo(PhotoSyncPrefs.getInstance().getBoolPreference(key, true));
				} else if (key.equals(this.customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS))) {
					this.serviceConfiguration.setLoadThumbnails(PhotoSyncPrefs.getInstance().getBoolPreference(key, true));
				}
	    	
				// commit settings
				DatabaseHelper.getInstance().getDaoSession().getServiceConfigurationDao().update(this.serviceConfiguration);
        	}
        } catch (NumberFormatException e) {
            // Ignore this, leave previous good value
        }
    }

    /**
     * Writes each configuration value into PhotoSyncPrefs under its customized key, then sets the
     * matching summary or checked state, so the stored values and the screen agree. The raw/JPG
     * value is copied from the configuration's own store, with "rawjpg_both" as the default. The
     * casts expect both switch preferences to be SwitchPreference instances.
     */
    protected void populateSettings() {
		PhotoSyncPrefs.getInstance().setStringPreference(this.customizeKey(PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY), this.getPictureQuality(this.serviceConfiguration));
		this.findPreference(this.customizeKey(PREF_KEY_SERVICE_WIFI_PICTURE_QUALITY)).setSummary(this.getTranslationForPictureQuality(this.serviceConfiguration));
		PhotoSyncPrefs.getInstance().setStringPreference(this.customizeKey(PREF_KEY_SERVICE_WIFI_RAWJPG), PhotoSyncPrefs.getInstance().getStringPreference(this.serviceConfiguration, PREF_KEY_SERVICE_WIFI_RAWJPG, "rawjpg_both"));
		this.findPreference(this.customizeKey(PREF_KEY_SERVICE_WIFI_RAWJPG)).setSummary(PhotoSyncPrefs.getInstance().translateString(PhotoSyncPrefs.getInstance().getStringPreference(this.serviceConfiguration, PREF_KEY_SERVICE_WIFI_RAWJPG, "rawjpg_both")));
		PhotoSyncPrefs.getInstance().setBoolPreference(this.customizeKey(PREF_KEY_SERVICE_WIFI_TRANSFER_VIDEOS), this.serviceConfiguration.getTransferVideo());
		((SwitchPreference)this.findPreference(this.customizeKey(PREF_KEY_SERVICE_WIFI_TRANSFER_VIDEOS))).setChecked(this.serviceConfiguration.getTransferVideo());
		PhotoSyncPrefs.getInstance().setBoolPreference(this.customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS), this.serviceConfiguration.getLoadThumbnails());
		((SwitchPreference)this.findPreference(this.customizeKey(PREF_KEY_SERVICE_WIFI_LOAD_THUMBNAILS))).setChecked(this.serviceConfiguration.getLoadThumbnails());
    }

}
