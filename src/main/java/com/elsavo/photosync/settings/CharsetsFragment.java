/*
 * Shows a fixed list of character set names as tappable rows and stores the tapped name as the
 * charset of the settings service configuration, marking it with a theme-dependent check icon. The
 * configuration is fetched in onCreate before the rows are built, because building reads its
 * current charset to decide which row starts checked. Each row's click handler both writes the
 * setting and moves the check mark itself. The shared-preference listener registered in the
 * lifecycle methods does nothing with the change it receives.
 */
package com.elsavo.photosync.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.data.ServiceConfiguration;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.views.CustomPreference;

/**
 * The {@link androidx.fragment.app.Fragment} controlling the Charsets preference fragment.
 */
public class CharsetsFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Key of the generated screen; each row instead uses its own charset name as key.
	 */
	public static final String PREF_KEY_CHARSET = "PREF_KEY_CHARSET";
	
	protected ServiceConfiguration serviceConfiguration;
	
	/**
	 * Display order of the rows; every entry doubles as the stored value, so "UTF-8" is written
	 * exactly as listed here.
	 */
	protected String[] charsets = { "UTF-8", "ISO-8859-1", "ISO-8859-2", "ISO-8859-3", "ISO-8859-4", "ISO-8859-5", "ISO-8859-6", "ISO-8859-7", "ISO-8859-8", "ISO-8859-9", "ISO-8859-10", "x-iso-8859-11", "ISO-8859-13", "ISO-8859-14", "ISO-8859-15", "macintosh", "windows-1250", "windows-1251", "windows-1252", "windows-1253", "windows-1254", "windows-1255", "windows-1256", "windows-1257", "windows-1258", "Shift_JIS", "ISO-2022-JP", "EUC-JP", "Big5", "Big5-HKSCS", "ISO-2022-CN", "HZ-GB-2312", "GB18030", "EUC-KR", "ISO-2022-KR", "KOI8-R", "KOI8-U"
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before the hierarchy is built, which calls getCharset on this object.
		serviceConfiguration = PhotoSyncApp.getApp().getSettingsServiceConfiguration();
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	private PreferenceScreen createPreferenceHierarchy() {

		final PreferenceScreen charsetScreen = getPreferenceManager().createPreferenceScreen(getActivity());
		charsetScreen.setTitle(getResources().getString(R.string.character_encoding));
		charsetScreen.setKey(PREF_KEY_CHARSET);
		
		for (String charset: charsets) {
			final CustomPreference preference = new CustomPreference(getActivity());
			preference.setKey(charset);
			preference.setTitle(charset);
			preference.setLayoutResource(R.layout.album_selection_preference);
			// Only a row whose name exactly equals the stored charset gets an icon; if the stored
			// value is not in the list, no row starts checked.
			if (charset.equals(serviceConfiguration.getCharset())) {
				if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
					preference.setIcon(R.drawable.listview_checked_dark);
				} else {
					preference.setIcon(R.drawable.listview_checked_light);
				}
			}
			preference.setOnClickClistener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The key is the charset name set above, so tapping the "KOI8-R" row stores
					// "KOI8-R".
					serviceConfiguration.setCharset(preference.getKey());

					// Replaces the icon of every row that has one with the blank drawable, so that
					// after this loop only the tapped row carries a check.
					for (int index = 0; index < charsetScreen.getPreferenceCount(); index++) {
						if (charsetScreen.getPreference(index).getIcon() != null) {
							charsetScreen.getPreference(index).setIcon(R.drawable.null_icon);
						}
					}
					if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
						preference.setIcon(R.drawable.listview_checked_dark);
					} else {
						preference.setIcon(R.drawable.listview_checked_light);
					}
				}
			});
			charsetScreen.addPreference(preference);
		}
		return charsetScreen;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.character_encoding));
		actionBar.setDisplayHomeAsUpEnabled(true);

		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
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

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		findPreference(key);
	}

}
