/*
 * Lists Wi-Fi networks for the current auto-transfer setting and, when one is tapped, adds its
 * SSID to that setting and leaves the screen. fillNetworks rebuilds the shared networks list from
 * a "*" wildcard entry, the latest scan results and the configured networks. addWifiNetworks then
 * replaces the "wifi_"-keyed rows of wifiScreen from that list. The two always run as a pair: at
 * build time, on each scan-results broadcast and after location permission is granted.
 * onActivityCreated either requests location access or first shows an explanatory dialog.
 */
package com.elsavo.photosync.settings;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.views.CustomPreference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.log4j.Logger;

public class AutotransferWifiFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected final static String TAG = "AutotransferWifiFragment";

	private PreferenceScreen wifiScreen;
	private WifiManager wifi;
	/**
	 * Registered in onCreate for scan-results broadcasts and unregistered in onDestroy, so it
	 * lives exactly as long as the fragment.
	 */
	private BroadcastReceiver wifiChangeReceiver;
	/**
	 * Rebuilt by fillNetworks and read by addWifiNetworks; entries keep insertion order, with the
	 * wildcard first, then scanned networks, then configured ones.
	 */
	private ArrayList<WifiNetwork> networks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wifi = (WifiManager)requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		networks = new ArrayList<WifiNetwork>();

		setPreferenceScreen(createPreferenceHierarchy());

		wifiChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "update Wi-Fi networks");
				// Both steps are posted to the UI thread, where the preference rows are changed.
				PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
					public void run() {
						fillNetworks();
						addWifiNetworks();
					}
				});
			}
		};
		requireActivity().registerReceiver(wifiChangeReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, while requireActivity still returns the host that
		// registered it.
		requireActivity().unregisterReceiver(wifiChangeReceiver);
		super.onDestroy();
	}

	private String customizeKey(String key) {
		// Prefixes the key with the current setting's id so each auto-transfer setting gets its
		// own key: id 7 and "wifi" give "7_wifi".
		return String.format("%1$d_%2$s", PhotoSyncApp.getApp().getCurrentAutotransferSetting().getId(), key);
	}

	private PreferenceScreen createPreferenceHierarchy() {

		wifiScreen = getPreferenceManager().createPreferenceScreen(requireActivity());
		wifiScreen.setTitle(getResources().getString(R.string.wifi_network));
		wifiScreen.setKey(customizeKey("pref_key_auto_transfer_wifi_networks"));
		// Tapping the screen itself goes back to the auto-transfer fragment.
		wifiScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference p) {
				((SettingsActivity)requireActivity()).pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.SettingsActivity$AutoTransferFragment", null, null);
				return true;
			}
		});

		// Network selection category
		PreferenceCategory networkCategory = new PreferenceCategory(requireActivity());
		networkCategory.setTitle(R.string.select_wifi_ssid);
		wifiScreen.addPreference(networkCategory);
		// The first fill happens here, so rows exist before any broadcast arrives.
		fillNetworks();
		addWifiNetworks();

		return wifiScreen;
	}

	private void fillNetworks() {
		networks.clear();

		// The wildcard entry is always first and never in range; its BSSID "*" later selects the
		// "available" summary.
		networks.add(new WifiNetwork("*", "*", false, 0, 0, ""));
		
		try {
			List<ScanResult> results = wifi.getScanResults();
			if (results != null) {
				for (ScanResult result : results) {
					final String ssid = result.SSID;
					if (result.SSID != null && result.SSID.length() > 0) {
						// Linear search by SSID where the first entry wins, so a name seen from
						// several access points appears once, and a scanned "*" would be absorbed
						// by the wildcard.
						WifiNetwork existingNetwork = IterableUtils.find(networks, new Predicate<WifiNetwork>() {
							@Override
							public boolean evaluate(WifiNetwork network) {
								if (network.SSID.equals(ssid)) {
									return true;
								} else {
									return false;
								}
							}
						});
						if (existingNetwork == null) {
							networks.add(new WifiNetwork(result.SSID, result.BSSID, true, result.frequency, result.level, result.capabilities));
						}
					}
				}
			}
		} catch (SecurityException e) {
			// Without permission the scan part is only logged and skipped; configured networks are
			// still tried below.
			Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Security Exception: "));
		}

		try {
			// Don't forget the ones we're not in range of right now
			List<WifiConfiguration> configs = wifi.getConfiguredNetworks();
			if (configs != null) {
				for (WifiConfiguration config : configs) {
					if (config != null && config.SSID != null) {
						// Configured SSIDs come wrapped in quotes, so "\"Home\"" becomes "Home"
						// and matches an already scanned entry instead of adding a duplicate.
						final String ssid = config.SSID.replace("\"", "").trim();
						WifiNetwork existingNetwork = IterableUtils.find(networks, new Predicate<WifiNetwork>() {
							@Override
							public boolean evaluate(WifiNetwork network) {
								if (network.SSID.equals(ssid)) {
									return true;
								} else {
									return false;
								}
							}
						});
						if (existingNetwork == null) {
							// Known but unscanned networks get no BSSID or capabilities and are
							// marked out of range.
							networks.add(new WifiNetwork(ssid, null, false, 0, 0, null));
						}
					}
				}
			}
		} catch (NullPointerException e) {
			Log.e(TAG, "Null Pointer Exception adding Wi-Fi networks" + PhotoSyncApp.getExceptionMessage(e, ": "));
			Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "Null Pointer Exception adding Wi-Fi networks" + PhotoSyncApp.getExceptionMessage(e, ": "));
		} catch (SecurityException e) {
			Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Security Exception: "));
		}

	}

	/**
	 * Loop all known Wi-Fi networks and add them to the list of networks
	 */
	private void addWifiNetworks() {
		// Stays empty if the connection lookup fails; since every in-range entry has a non-empty
		// SSID, no row then shows the connected summary.
		String connectedSSID = "";

		// Remove the existing preference items
		for (int i = wifiScreen.getPreferenceCount() - 1; i >= 0; i--) {
			Preference preference = wifiScreen.getPreference(i);
			if (preference != null && preference.getKey()!= null && preference.getKey().startsWith("wifi_")) {
				wifiScreen.removePreference(preference);
			}
		}

		try {
			connectedSSID = wifi.getConnectionInfo().getSSID().replace("\"", "").trim();
		} catch (SecurityException e) {
			Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Security Exception: "));
		} catch (NullPointerException e) {
			Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Null pointer Exception: "));
		}

		for (final WifiNetwork network : networks) {
			CustomPreference preference = new CustomPreference(requireActivity());
			// This prefix is what the removal loop above matches on.
			preference.setKey("wifi_" + network.SSID);
			if (network.SSID.equals("*")) {
				preference.setTitle(getResources().getString(R.string.wifi_network_any));
			} else {
				preference.setTitle(network.SSID);
			}
			
			if (network.inRange) {

				// Only in-range entries come from scan results, which carry capabilities; entries
				// created with null capabilities are never in range.
				if (network.capabilities.contains("WEP") || network.capabilities.contains("WPA")) {
					preference.setSummary(getResources().getString(R.string.wifi_secured));
				} else {
					preference.setSummary(getResources().getString(R.string.wifi_open));
				}

				// Set after the security summary, so a connected network shows "connected" instead
				// of secured or open.
				if (connectedSSID.equals(network.SSID)) {
					preference.setSummary(getResources().getString(R.string.wifi_connected));
				}
			} else {

				// Only the wildcard has BSSID "*"; configured-only networks have null and read as
				// not in range.
				if (network.BSSID != null && network.BSSID.equals("*")) {
					preference.setSummary(getResources().getString(R.string.available));
				} else {
					preference.setSummary(getResources().getString(R.string.not_in_range));
				}

			}
			preference.setOnClickClistener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stores the SSID, or "*" for the wildcard row, on the current auto-transfer
					// setting, after which the screen is popped one level.
					PhotoSyncPrefs.getInstance().addWifiNetworkToAutotransfer(network.SSID, PhotoSyncApp.getApp().getCurrentAutotransferSetting());
					((SettingsActivity)requireActivity()).popOrClose(1);
				}
			});
			wifiScreen.addPreference(preference);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ActionBar actionBar = ((AppCompatActivity)requireActivity()).getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.wifi_network));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);

		PreferenceManager.getDefaultSharedPreferences(requireActivity()).registerOnSharedPreferenceChangeListener(this);
		// Runtime permission checks apply only from Android M on.
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
			if ((ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					|| (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

				// Requests directly only when no rationale is due and the flag shows an earlier
				// request was made; otherwise the explanatory dialog comes first, with 4666 passed
				// to it.
				if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) && PhotoSyncPrefs.getInstance().getBoolPreference("pref_key_initial_location_request", false)) {
					// request the permission.
					requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 3340);
				} else {
					PhotoSyncApp.getApp().alertDialog(this, PhotoSyncApp.getApp().getString(R.string.location_request), String.format(PhotoSyncApp.getApp().getString(R.string.permission_request_wifi_location), PhotoSyncPrefs.appName()), PhotoSyncApp.getApp().getString(R.string.button_next), 4666, null, 0, 0);
				}

			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Issues the permission request when the result carries request code 2943 and result code
		// 4666.
		if ( requestCode == 2943 && resultCode == 4666) {
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
				// request the permission.
				requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 3340);
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 3340: {
				// The flag is set whatever the user chose, so later visits take the direct-request
				// branch unless a rationale is due; only the first grant result is checked.
				PhotoSyncPrefs.getInstance().setBoolPreference("pref_key_initial_location_request", true);
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.v(TAG, "location permission granted");
					// On grant the list is rebuilt so that scan results now readable appear.
					try {
						PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
							public void run() {
								fillNetworks();
								addWifiNetworks();
							}
						});
					} catch (SecurityException se) {
						Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + PhotoSyncApp.getExceptionMessage(se, "Error requesting permissions for coarse and fine location: "));
					}
				}
				return;
			}
			default: {
				// Ignore all other requests.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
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
		// Persists the app preferences whenever the screen leaves the foreground.
		PhotoSyncPrefs.getInstance().save();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		findPreference(key);
	}



	/** 
	 * A simple struct with WiFi network attributes
	 */
	class WifiNetwork {
		
		/**
		 * "*" for the wildcard entry; also the field deduplication in fillNetworks compares on.
		 */
		public String SSID = null;
		public String BSSID = null;
		/**
		 * True only for entries taken from scan results, the only ones whose frequency, level and
		 * capabilities are filled in.
		 */
		public boolean inRange = false;
		public int frequency = 0;
		public int level = 0;
		public String capabilities = null;

		public WifiNetwork(String SSID, String BSSID, boolean inRange, int frequency, int level, String capabilities) {
			this.SSID = SSID;
			this.BSSID = BSSID;
			this.inRange = inRange;
			this.frequency = frequency;
			this.level = level;
			this.capabilities = capabilities;
		}
	}

}
