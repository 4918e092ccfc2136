/*
 * Preference screen for the cellular transfer settings of the service configuration currently open
 * in settings: picture quality, video transfer, raw/jpg choice and thumbnail loading. Each
 * preference key is prefixed with the configuration id, so two configurations never share a key.
 * populateSettings seeds PhotoSyncPrefs with the configuration's current values under those keys.
 * onSharedPreferenceChanged writes edits back onto the ServiceConfiguration and updates its
 * database row. Picture quality is kept on the entity as a pixel size, where -1 means full and
 * other values are one of the service's large, medium or small cellular sizes.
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

public class ServiceSettingsCellularFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Strings for keys of service settings for Cellular Settings
	 */
	private static String PREF_KEY_SERVICE_CELLULAR_SETTINGS = "PREF_KEY_SERVICE_CELLULAR_SETTINGS";
	/**
	 * Base key names; each is passed through customizeKey before it is used as a preference key.
	 */
	private static String PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY = "PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY";
	private static String PREF_KEY_SERVICE_CELLULAR_TRANSFER_VIDEOS = "PREF_KEY_SERVICE_CELLULAR_TRANSFER_VIDEOS";
	private static String PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS = "PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS";

	/**
	 * Service and configuration whose settings are edited here
	 */
	private PhotoSyncService service;
	/**
	 * Read by customizeKey and by every converter below, so it must be non-null by the time the
	 * hierarchy is built.
	 */
	private ServiceConfiguration serviceConfiguration;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both are fetched before setPreferenceScreen because createPreferenceHierarchy reads the
		// configuration.
		service = PhotoSyncApp.getApp().getSettingsService();
		serviceConfiguration = PhotoSyncApp.getApp().getSettingsServiceConfiguration();

		setPreferenceScreen(createPreferenceHierarchy());
	}

	/**
	 * Prefixes the key with the configuration id; for example, id 7 and the picture quality key
	 * give "7_PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY".
	 */
	private String customizeKey(String key) {
		return String.format("%1$d_%2$s", serviceConfiguration.getId(), key);
	}

	private PreferenceScreen createPreferenceHierarchy() {
		final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
		root.setTitle(R.string.cellular);
		root.setSummary("");
		root.setKey(customizeKey(PREF_KEY_SERVICE_CELLULAR_SETTINGS));

		ListPreference setting = new ListPreference(getActivity());
		setting.setLayoutResource(R.layout.preference_custom);
		setting.setKey(customizeKey(PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY));
		setting.setTitle(R.string.picture_quality);
		// Entries are labels with dimensions added, while values come from quality_values.
		// getResolutionEntries indexes both arrays by the same position, so they must stay
		// aligned.
		setting.setEntries(getResolutionEntries(serviceConfiguration));
		setting.setEntryValues(R.array.quality_values);
		setting.setDialogTitle(R.string.picture_quality);
		// The stored pixel size is converted back into one of the quality value strings for the
		// initial selection.
		setting.setValue(getPictureQuality(serviceConfiguration));
		setting.setSummary(getTranslationForPictureQuality(serviceConfiguration));
		root.addPreference(setting);

		CustomSwitchPreference switchPreference = new CustomSwitchPreference(getActivity());
		switchPreference.setKey(customizeKey(PREF_KEY_SERVICE_CELLULAR_TRANSFER_VIDEOS));
		switchPreference.setTitle(R.string.transfer_videos);
		switchPreference.setChecked(serviceConfiguration.getTransferVideoCellular());
		root.addPreference(switchPreference);

		setting = new ListPreference(getActivity());
		setting.setLayoutResource(R.layout.preference_custom);
		// This raw/jpg choice is not a field on the entity; it is stored per configuration through
		// PhotoSyncPrefs with "rawjpg_both" as the default.
		setting.setKey(customizeKey("pref_key_service_callular_rawjpg"));
		setting.setTitle(R.string.rawjpg);
		setting.setEntries(R.array.rawjpg_entries);
		setting.setEntryValues(R.array.rawjpg_values);
		setting.setDialogTitle(R.string.rawjpg);
		setting.setValue(PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_service_callular_rawjpg", "rawjpg_both"));
		setting.setSummary(PhotoSyncPrefs.getInstance().translateString(PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_service_callular_rawjpg", "rawjpg_both")));
		root.addPreference(setting);

		switchPreference = new CustomSwitchPreference(getActivity());
		switchPreference.setKey(customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS));
		switchPreference.setTitle(R.string.load_thumbnails);
		switchPreference.setChecked(serviceConfiguration.getLoadThumbnailsCellular());
		root.addPreference(switchPreference);

		return root;
	}

	/**
	 * Adds the pixel size to each label whose value maps to a size; for example, a large size of
	 * 1600 turns the label into "Label (1600 x 1600)". Values that map to -1, such as "full", keep
	 * their plain label.
	 */
	private CharSequence[] getResolutionEntries(ServiceConfiguration configuration) {
		String qualityEntries[] = getResources().getStringArray(R.array.quality_entries);
		String qualityValues[] = getResources().getStringArray(R.array.quality_values);

		for (int i=0; i<qualityEntries.length; i++) {
			int resolution = getResolutionFromPictureQualityString(configuration, qualityValues[i]);

			if (resolution >= 0) {
				qualityEntries[i] = String.format("%1$s (%2$d x %3$d)", qualityEntries[i], resolution, resolution);
			}
		}

		return qualityEntries;
	}

	/**
	 * Maps a quality value to the service's cellular size. Any other string, including "full",
	 * gives -1, which getPictureQuality reads back as full.
	 */
	private int getResolutionFromPictureQualityString(ServiceConfiguration configuration, String quality) {
		if (quality.equals("large")) {
			return configuration.getPhotoSyncService().getCellularTransferSizeLarge();
		} else if (quality.equals("medium")) {
			return configuration.getPhotoSyncService().getCellularTransferSizeMedium();
		} else if (quality.equals("small")) {
			return configuration.getPhotoSyncService().getCellularTransferSizeSmall();
		} else {
			return -1;
		}
	}

	/**
	 * Reverse of the mapping above, checked in the order large, medium, small, so equal sizes
	 * resolve to the first match. A size matching none of them is shown as "full".
	 */
	private String getPictureQuality(ServiceConfiguration configuration) {
		if (configuration.getTransferSizeCellular() == -1) {
			return "full";
		} else if (configuration.getTransferSizeCellular() == configuration.getPhotoSyncService().getCellularTransferSizeLarge()) {
			return "large";
		} else if (configuration.getTransferSizeCellular() == configuration.getPhotoSyncService().getCellularTransferSizeMedium()) {
			return "medium";
		} else if (configuration.getTransferSizeCellular() == configuration.getPhotoSyncService().getCellularTransferSizeSmall()) {
			return "small";
		} else {
			return "full";
		}
	}

	/**
	 * Same matching order as getPictureQuality, but returns a localized label with dimensions. An
	 * unmatched size other than -1 yields an empty summary.
	 */
	private String getTranslationForPictureQuality(ServiceConfiguration configuration) {
		if (configuration.getTransferSizeCellular() == -1) {
			return PhotoSyncApp.getAppContext().getResources().getString(R.string.quality_full);
		} else if (configuration.getTransferSizeCellular() == configuration.getPhotoSyncService().getCellularTransferSizeLarge()) {
			return String.format("%1$s (%2$d x %3$d)", PhotoSyncApp.getAppContext().getResources().getString(R.string.quality_large), configuration.getPhotoSyncService().getCellularTransferSizeLarge(), configuration.getPhotoSyncService().getCellularTransferSizeLarge());
		} else if (configuration.getTransferSizeCellular() == configuration.getPhotoSyncService().getCellularTransferSizeMedium()) {
			return String.format("%1$s (%2$d x %3$d)", PhotoSyncApp.getAppContext().getResources().getString(R.string.quality_medium), configuration.getPhotoSyncService().getCellularTransferSizeMedium(), configuration.getPhotoSyncService().getCellularTransferSizeMedium());
		} else if (configuration.getTransferSizeCellular() == configuration.getPhotoSyncService().getCellularTransferSizeSmall()) {
			return String.format("%1$s (%2$d x %3$d)", PhotoSyncApp.getAppContext().getResources().getString(R.string.quality_small), configuration.getPhotoSyncService().getCellularTransferSizeSmall(), configuration.getPhotoSyncService().getCellularTransferSizeSmall());
		} else {
			return "";
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Seeds the preference values before the change listener is registered just below, so
		// these writes are not handled as user edits.
		populateSettings();

		//Set toolbar title and back arrow
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setTitle(R.string.cellular);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listening is limited to the resumed state; onPause removes it again.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Persists PhotoSyncPrefs whenever the screen is left.
		PhotoSyncPrefs.getInstance().save();
	}

	/**
	 * Matches the changed key against each prefixed key. Quality: a chosen "medium" becomes the
	 * service's medium size, and "full" becomes -1. Raw/jpg: copied into the per-configuration
	 * preference. Switches: copied onto the entity, with defaults false for videos and true for
	 * thumbnails.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		final Preference pref;
		try {
			// May be null for keys not on this screen; it is only used in the branches that match
			// a key of this screen.
			pref = findPreference(key);
			
			if (serviceConfiguration != null) {
				if (key.equals(customizeKey(PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY))) {
					
					String value = PhotoSyncPrefs.getInstance().getStringPreference(key, "full");
					int size = getResolutionFromPictureQualityString(serviceConfiguration, value);
					serviceConfiguration.setTransferSizeCellular(size);
					pref.setSummary(getTranslationForPictureQuality(serviceConfiguration));

				} else if (key.equals(customizeKey("pref_key_service_callular_rawjpg"))) {
					String value = PhotoSyncPrefs.getInstance().getStringPreference(key, "rawjpg_both");

					PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, "pref_key_service_callular_rawjpg", value);
					pref.setSummary(PhotoSyncPrefs.getInstance().translateString(value));

				} else if (key.equals(customizeKey(PREF_KEY_SERVICE_CELLULAR_TRANSFER_VIDEOS))) {
					serviceConfiguration.setTransferVideoCellular(PhotoSyncPrefs.getInstance().getBoolPreference(key, false));

				} else if (key.equals(customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS))) {
					serviceConfiguration.setLoadThumbnailsCellular(PhotoSyncPrefs.getInstance().getBoolPreference(key, true));
				}

				// Runs for any changed key while a configuration is set, writing the whole entity
				// to its database row.
				DatabaseHelper.getInstance().getDaoSession().getServiceConfigurationDao().update(serviceConfiguration);
			}
		} catch (NumberFormatException e) {

		}
	}

	/**
	 * Copies the configuration's current values into PhotoSyncPrefs and the visible widgets. The
	 * switch casts need CustomSwitchPreference to be a SwitchPreference.
	 */
	protected void populateSettings() {
		PhotoSyncPrefs.getInstance().setStringPreference(customizeKey(PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY), getPictureQuality(serviceConfiguration));
		findPreference(customizeKey(PREF_KEY_SERVICE_CELLULAR_PICTURE_QUALITY)).setSummary(getTranslationForPictureQuality(serviceConfiguration));

		PhotoSyncPrefs.getInstance().setStringPreference(customizeKey("pref_key_service_callular_rawjpg"), PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_service_callular_rawjpg", "rawjpg_both"));
		findPreference(customizeKey("pref_key_service_callular_rawjpg")).setSummary(PhotoSyncPrefs.getInstance().translateString(PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_service_callular_rawjpg", "rawjpg_both")));

		PhotoSyncPrefs.getInstance().setBoolPreference(customizeKey(PREF_KEY_SERVICE_CELLULAR_TRANSFER_VIDEOS), serviceConfiguration.getTransferVideoCellular());
		((SwitchPreference)findPreference(customizeKey(PREF_KEY_SERVICE_CELLULAR_TRANSFER_VIDEOS))).setChecked(serviceConfiguration.getTransferVideoCellular());

		PhotoSyncPrefs.getInstance().setBoolPreference(customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS), serviceConfiguration.getLoadThumbnailsCellular());
		((SwitchPreference)findPreference(customizeKey(PREF_KEY_SERVICE_CELLULAR_LOAD_THUMBNAILS))).setChecked(serviceConfiguration.getLoadThumbnailsCellular());
	}
}
