/*
 * Shows a preference screen for choosing the subfolder template of the service configuration being
 * edited, offering built-in device-based and date-based templates plus user-defined ones stored in
 * the database. createPreferenceHierarchy clears and refills one reused root screen; it runs from
 * onCreate, onResume, after the editor activity returns OK, and after a delete. Clicking a
 * template row writes its template to the configuration and saves it through the DAO, clears every
 * row's icon and summary, then marks the clicked row with a themed check icon and an example
 * filename preview. Custom templates are added or edited in CustomSubfolderActivity, and
 * currentCustomSubfolder carries the entry being edited from addCustomSubfolderDialog to
 * onActivityResult.
 */
package com.elsavo.photosync.services;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.activities.CustomSubfolderActivity;
import com.elsavo.photosync.dao.db.DatabaseHelper;
import com.elsavo.photosync.dao.gen.CustomSubfolder;
import com.elsavo.photosync.dao.gen.CustomSubfolderDao;
import com.elsavo.photosync.dao.gen.PhotoSyncService;
import com.elsavo.photosync.dao.gen.ServiceConfiguration;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.settings.PreferenceCategory;
import com.elsavo.photosync.views.CustomPreference;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class ServiceSettingsSubfolderFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Read by every row builder and click handler; click handlers change it and write it back
	 * through the ServiceConfiguration DAO.
	 */
	private ServiceConfiguration serviceConfiguration;
	private PhotoSyncService service;

	/**
	 * Created on the first build only, then emptied and refilled on each later build, so the same
	 * screen object stays attached.
	 */
	private PreferenceScreen root;

	/**
	 * Unlike the other rows, this key is used as is, without the configuration id prefix.
	 */
	private static String PREF_KEY_ADD_CUSTOM_FORMAT = "PREF_KEY_ADD_CUSTOM_FORMAT";
	private static String PREF_KEY_SERVICE_CREATE_SUBFOLDERS = "PREF_KEY_SERVICE_CREATE_SUBFOLDERS";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the service being edited and its configuration
		service = PhotoSyncApp.getApp().getSettingsService();
		// Both values must be loaded before the hierarchy is built, because customizeKey and the
		// row builders read serviceConfiguration.
		serviceConfiguration = PhotoSyncApp.getApp().getSettingsServiceConfiguration();
		setPreferenceScreen(createPreferenceHierarchy());
	}

	/**
	 * Prefixes the key with the configuration id, e.g. id 7 and "none" give "7_none", so the same
	 * row has a different key for each configuration.
	 */
	private String customizeKey(String key) {
		return String.format("%1$d_%2$s", serviceConfiguration.getId(), key);
	}

	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		if (root == null) {
			root = getPreferenceManager().createPreferenceScreen(getActivity());
			root.setTitle(R.string.create_subdirectories);
			root.setSummary("");
			// The root's key also carries the configuration id prefix.
			root.setKey(customizeKey(PREF_KEY_SERVICE_CREATE_SUBFOLDERS));
		}
		// Clear the root so we don't duplicate menu items
		root.removeAll();

		// No subfolder setting
		addPreference(root, "none", "");

		// Device based
		PreferenceCategory catAlbums = new PreferenceCategory(getActivity()); 
		catAlbums.setTitle(R.string.device_based_formats);
		// Category headers are added to root, and the rows that follow are added to root too, so
		// headers and rows are siblings in one flat list.
		root.addPreference(catAlbums);

		// Each call adds a row whose title is the label key, translated when a translation exists,
		// and whose value is the template string saved on click.
		addPreference(root, "device_album", "%DP/%AP");
		addPreference(root, "device_folder", "%DP/%FP");
		addPreference(root, "device_name", "%DP");
		addPreference(root, "album_name", "%AP");
		addPreference(root, "folder_name", "%FP");
		addPreference(root, "file_type_pvr", "%3P");
		addPreference(root, "file_extension", "%EP");

		// Date based
		PreferenceCategory catDate = new PreferenceCategory(getActivity()); 
		catDate.setTitle(R.string.date_based_formats);
		root.addPreference(catDate);

		addPreference(root, "recording_date_y_m_d", "%YR/%mR/%dR");
		addPreference(root, "recording_date_y_m", "%YR/%mR");
		addPreference(root, "recording_date_m_d", "%mR/%dR");
		addPreference(root, "recording_date_date", "%YR-%mR-%dR");
		addPreference(root, "transfer_date_y_m_d", "%YT/%mT/%dT");
		addPreference(root, "transfer_date_y_m", "%YT/%mT");
		addPreference(root, "transfer_date_m_d", "%mT/%dT");
		addPreference(root, "transfer_date_date", "%YT-%mT-%dT");

		// Custom
		PreferenceCategory catCustom = new PreferenceCategory(getActivity()); 
		catCustom.setTitle(R.string.custom_formats);
		root.addPreference(catCustom);

		// This row only opens the editor; passing null there means a new custom entry is created
		// when the result comes back.
		CustomPreference prefAdd = new CustomPreference(getActivity());
		prefAdd.setKey(PREF_KEY_ADD_CUSTOM_FORMAT);
		prefAdd.setTitle(R.string.add_custom_format);
		prefAdd.setOnClickClistener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addCustomSubfolderDialog(null);
			}
		});
		root.addPreference(prefAdd);

		// Custom rows come last, after the add row.
		customSubfolderSettings(root);

		return root;
	}

	private void customSubfolderSettings(final PreferenceScreen root) {
		// Custom entries are listed in ascending name order.
		QueryBuilder<CustomSubfolder> queryBuilder = DatabaseHelper.getInstance().getDaoSession().getCustomSubfolderDao().queryBuilder();
		queryBuilder = queryBuilder.orderAsc(CustomSubfolderDao.Properties.Name);
		List<CustomSubfolder> subfolders = queryBuilder.list();

		for (int i = 0; i < subfolders.size(); i++) {
			final CustomSubfolder subfolder = subfolders.get(i);
			// The builder only sets the initial check state; selecting and long-press handling are
			// attached here.
			final CustomPreference pref = addCustomPreference(root, subfolder.getName(), subfolder.getValue());
			pref.setOnClickClistener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selection is persisted at once, not in onPause.
					serviceConfiguration.setSubdirectories(subfolder.getValue());
					DatabaseHelper.getInstance().getDaoSession().getServiceConfigurationDao().update(serviceConfiguration);

					// Clears every row of root, headers included; icons are reset only on rows
					// that already have one, so rows without an icon stay without one.
					for(int i=0; i<root.getPreferenceCount(); i++) {
						if (root.getPreference(i).getIcon() != null) {
							root.getPreference(i).setIcon(R.drawable.null_icon);
						}
						root.getPreference(i).setSummary("");
					}

					// The check icon variant follows the app theme.
					if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
						pref.setIcon(R.drawable.listview_checked_dark);
					} else {
						pref.setIcon(R.drawable.listview_checked_light);
					}
					String strTemplate = getResources().getString(R.string.example_filename);
					// The summary is the example_filename resource filled with a preview of the
					// template.
					String strExampleFilename = String.format(strTemplate, PhotoSyncPrefs.getInstance().replaceSubfolderPlaceholdersPreviewWithFilename(subfolder.getValue()));
					pref.setSummary(strExampleFilename);
				}
			});
			pref.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press.
					openContextMenu(subfolder);
					return true;
				}
			});
		}
	}

	/**
	 * Builds one built-in template row; its click handler does the same select, save and re-mark
	 * steps as the custom rows.
	 */
	private void addPreference(final PreferenceScreen albumsScreen, final String title, final String value) {
		final CustomPreference pref = new CustomPreference(getActivity());

		pref.setKey(customizeKey(title));
		String strTranslatedTitle = PhotoSyncPrefs.getInstance().translateString(title);
		pref.setTitle(strTranslatedTitle != null && strTranslatedTitle.length() > 0 ? strTranslatedTitle : title);

		pref.setLayoutResource(R.layout.album_selection_preference);

		// A row starts checked only when its template equals the stored template exactly.
		if (serviceConfiguration.getSubdirectories().equals(value)) {
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
				pref.setIcon(R.drawable.listview_checked_dark);
			} else {
				pref.setIcon(R.drawable.listview_checked_light);
			}
			String strTemplate = getResources().getString(R.string.example_filename);
			String strExampleFilename = String.format(strTemplate, PhotoSyncPrefs.getInstance().replaceSubfolderPlaceholdersPreviewWithFilename(value));
			pref.setSummary(strExampleFilename);
		}

		pref.setOnClickClistener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				serviceConfiguration.setSubdirectories(value);
				DatabaseHelper.getInstance().getDaoSession().getServiceConfigurationDao().update(serviceConfiguration);

				for(int i=0; i<albumsScreen.getPreferenceCount(); i++) {
					if (albumsScreen.getPreference(i).getIcon() != null) {
						albumsScreen.getPreference(i).setIcon(R.drawable.null_icon);
					}
					albumsScreen.getPreference(i).setSummary("");
				}

				if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
					pref.setIcon(R.drawable.listview_checked_dark);
				} else {
					pref.setIcon(R.drawable.listview_checked_light);
				}
				String strTemplate = getResources().getString(R.string.example_filename);
				String strExampleFilename = String.format(strTemplate, PhotoSyncPrefs.getInstance().replaceSubfolderPlaceholdersPreviewWithFilename(value));
				pref.setSummary(strExampleFilename);
			}
		});

		albumsScreen.addPreference(pref);
	}

	/**
	 * Same as addPreference but without a click handler; the caller adds the click and long-click
	 * handlers and needs the returned row for that.
	 */
	private CustomPreference addCustomPreference(final PreferenceScreen albumsScreen, final String title, final String value) {
		final CustomPreference pref = new CustomPreference(getActivity());

		pref.setKey(customizeKey(title));
		String strTranslatedTitle = PhotoSyncPrefs.getInstance().translateString(title);
		pref.setTitle(strTranslatedTitle != null && strTranslatedTitle.length() > 0 ? strTranslatedTitle : title);

		pref.setLayoutResource(R.layout.album_selection_preference);

		if (serviceConfiguration.getSubdirectories().equals(value)) {
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
				pref.setIcon(R.drawable.listview_checked_dark);
			} else {
				pref.setIcon(R.drawable.listview_checked_light);
			}
			String strTemplate = getResources().getString(R.string.example_filename);
			String strExampleFilename = String.format(strTemplate, PhotoSyncPrefs.getInstance().replaceSubfolderPlaceholdersPreviewWithFilename(value));
			pref.setSummary(strExampleFilename);
		}

		albumsScreen.addPreference(pref);

		return pref;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Assumes the host is an AppCompatActivity that has a support action bar.
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(R.string.create_subdirectories);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Registers on the default shared preferences; the register in onResume and unregister in
		// onPause apply to the screen's own shared preferences.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds so database changes made while paused appear.
		createPreferenceHierarchy();

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		// Saves the app settings each time the screen pauses.
		PhotoSyncPrefs.getInstance().save();
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

	}

	/**
	 * Links a result in onActivityResult to the launch in addCustomSubfolderDialog.
	 */
	private static final int REQUEST_CODE_ADD_CUSTOM_SUBFOLDER = 3179;

	/**
	 * Null means the editor is creating a new entry; non-null means that entry is being edited.
	 */
	private CustomSubfolder currentCustomSubfolder;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_ADD_CUSTOM_SUBFOLDER) {
			if (resultCode == Activity.RESULT_OK) {
				// The extra keys match the ones addCustomSubfolderDialog puts into the launch
				// intent.
				String strSubfolder = data.getStringExtra("format_string");
				String strTitle = data.getStringExtra("format_title");
				// An empty template changes nothing in the database, though the list is still
				// rebuilt below.
				if (strSubfolder == null || strSubfolder.length() == 0) {
					// Do nothing (empty setting selected)
				} else {
					// An empty title falls back to the template, e.g. title "" with template "%YR"
					// is stored with the title "%YR".
					if (strTitle.length() == 0) {
						strTitle = strSubfolder;
					}

					if (currentCustomSubfolder != null && strSubfolder.length() > 0) {
						// If the edited entry is the current selection, the configuration is moved
						// to the new template so the selection survives the edit.
						if (serviceConfiguration.getSubdirectories().equals(currentCustomSubfolder.getValue())) {
							serviceConfiguration.setSubdirectories(strSubfolder);
							DatabaseHelper.getInstance().getDaoSession().getServiceConfigurationDao().update(serviceConfiguration);
						}
						currentCustomSubfolder.setValue(strSubfolder);
						currentCustomSubfolder.setName(strTitle);

						DatabaseHelper.getInstance().getDaoSession().update(currentCustomSubfolder);
					} else {
						// No entry was being edited, so a new one is stored.
						DatabaseHelper.getInstance().addCustomSubfolder(strTitle, strSubfolder);
					}
				}
				createPreferenceHierarchy();
			}
			// Cleared after every result with this code, OK or not, so a later add is not taken as
			// an edit.
			currentCustomSubfolder = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The editor starts prefilled with the entry's template and name, or empty strings when
	 * adding.
	 */
	public void addCustomSubfolderDialog(CustomSubfolder customSubfolder) {
		currentCustomSubfolder = customSubfolder;

		Intent intent = new Intent(getActivity(), CustomSubfolderActivity.class);
		intent.putExtra("format_string", customSubfolder != null ? customSubfolder.getValue() : "");
		intent.putExtra("format_title", customSubfolder != null ? customSubfolder.getName() : "");
		startActivityForResult(intent, REQUEST_CODE_ADD_CUSTOM_SUBFOLDER);
	}

	/**
	 * Long-press menu for a custom entry: item 0 edits it, item 1 deletes it.
	 */
	public void openContextMenu(final CustomSubfolder customSubfolder) {
		ArrayList<String> items = new ArrayList<>();

		items.add(getResources().getString(R.string.edit_custom_subdirectory));
		items.add(getResources().getString(R.string.remove_custom_subdirectory));

		// The dialog title uses the translated name when a non-empty translation exists.
		String strTitle = customSubfolder.getName();
		String strTranslation = PhotoSyncPrefs.getInstance().translateString(strTitle);
		if (strTranslation != null && strTranslation.length() > 0) {
			strTitle = strTranslation;
		}
		final MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
		dialog.title(null, strTitle);
		dialog.cancelOnTouchOutside(false);
		// The lambda gets the clicked item's index, which selects the action in the switch.
		DialogListExtKt.listItems(dialog, null, items, null, false, new Function3<MaterialDialog, Integer, CharSequence, Unit>() {
			@Override
			public Unit invoke(MaterialDialog dialog1, Integer integer, CharSequence charSequence) {
				int which = integer;
				switch(which) {
					case 0:
						addCustomSubfolderDialog(customSubfolder);
						// Dismissed after the editor is launched; the list refreshes when the
						// editor returns OK.
						dialog.dismiss();
						break;
					case 1:
						// Delete custom subfolder setting
						DatabaseHelper.getInstance().getDaoSession().delete(customSubfolder);
						// Rebuilding removes the deleted row from the list.
						createPreferenceHierarchy();
						dialog.dismiss();
						break;
				}
				return null;
			}
		});
		dialog.show();
	}
}
