/*
 * Builds a settings screen where the chosen sync service configuration picks a filename format and
 * a file extension. onCreate takes the service and its configuration from the app and builds one
 * PreferenceScreen. createPreferenceHierarchy empties and refills that same screen whenever
 * entries may have changed: on resume, after the editor returns, and after a delete. Three
 * built-in formats and every custom format stored in the database each become a tappable row.
 * Tapping a row writes its format string into the configuration, saves it, and moves the check
 * icon and example summary to that row. Custom formats are added or edited in
 * CustomFilenameActivity, with currentCustomFilenames carrying the edited entry from
 * addCustomFilenameDialog to onActivityResult, while extension changes arrive through the
 * shared-preference listener and PhotoSyncPrefs is saved on pause.
 */
package com.elsavo.photosync.services;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.activities.CustomFilenameActivity;
import com.elsavo.photosync.dao.db.DatabaseHelper;
import com.elsavo.photosync.dao.gen.CustomFilenames;
import com.elsavo.photosync.dao.gen.CustomFilenamesDao;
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

public class ServiceSettingsFilenamesFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Service and configuration being edited, taken from the app in onCreate; every key, check
     * mark and database update below is tied to serviceConfiguration.
     */
    private PhotoSyncService service;
    private ServiceConfiguration serviceConfiguration;

    /**
     * Base key for the screen itself, made specific to the configuration by customizeKey.
     */
    private static String PREF_KEY_SERVICE_SELECT_FILENAMES = "PREF_KEY_SERVICE_SELECT_FILENAMES";

    /**
     * Entry being edited in CustomFilenameActivity; null means the next successful result adds a
     * new format. Set by addCustomFilenameDialog and cleared in onActivityResult.
     */
    private CustomFilenames currentCustomFilenames;

    /**
     * Key of the row that adds a custom format; unlike the other keys it is not prefixed with the
     * configuration id.
     */
    private static String PREF_KEY_ADD_CUSTOM_FORMAT = "PREF_KEY_ADD_CUSTOM_FORMAT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both must be set before createPreferenceHierarchy runs, since it reads
        // serviceConfiguration for keys and for the current selection.
        service = PhotoSyncApp.getApp().getSettingsService();
        serviceConfiguration = PhotoSyncApp.getApp().getSettingsServiceConfiguration();

        // The screen built here stays the fragment's screen; later rebuilds refill the same root
        // object rather than replacing it.
        setPreferenceScreen(createPreferenceHierarchy());
    }

    protected void populateSettings() {

    }

    /**
     * Prefixes a key with the configuration id so each configuration gets its own preference keys;
     * e.g. id 7 and "original_name" give "7_original_name".
     */
    private String customizeKey(String key) {
        return String.format("%1$d_%2$s", serviceConfiguration.getId(), key);
    }

    private PreferenceScreen root;
    /**
     * Creates the root screen once, then on every call empties and refills it: built-in formats,
     * the add row, stored custom formats, then the extension picker. Callers rely on this refill
     * to show database changes.
     */
    private PreferenceScreen createPreferenceHierarchy() {

        if (root == null) {
            root = getPreferenceManager().createPreferenceScreen(getActivity());
            root.setTitle(R.string.file_names);
            root.setSummary("");
            root.setKey(customizeKey(PREF_KEY_SERVICE_SELECT_FILENAMES));
        }
        // Emptying first keeps repeated calls from appending duplicate rows.
        root.removeAll();


        PreferenceCategory defaultFormatCategory = new PreferenceCategory(getActivity());
        defaultFormatCategory.setTitle(R.string.file_name_formats);
        root.addPreference(defaultFormatCategory);

        // Each value is a java.util.Formatter pattern with positional arguments, the third one
        // rendered through date/time conversions. The value is what gets stored as the
        // configuration's filename type and is compared against it to mark the current row.
        addPreference(root, "original_name", "%1$s.%2$s");
        addPreference(root, "recording_time", "%3$tY-%3$tm-%3$td_%3$tH-%3$tM-%3$tS.%2$s");
        addPreference(root, "recording_time_name", "%3$tY-%3$tm-%3$td_%3$tH-%3$tM-%3$tS_%1$s.%2$s");

        PreferenceCategory customFormatCategory = new PreferenceCategory(getActivity());
        customFormatCategory.setTitle(R.string.custom_formats);
        root.addPreference(customFormatCategory);

        CustomPreference addCustomFormat = new CustomPreference(getActivity());
        addCustomFormat.setKey(PREF_KEY_ADD_CUSTOM_FORMAT);
        addCustomFormat.setOnClickClistener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing null opens the editor in add mode.
                addCustomFilenameDialog(null);
            }
        });
        addCustomFormat.setTitle(R.string.add_custom_format);
        root.addPreference(addCustomFormat);

        // Custom rows go after the add row and before the extension category, in the query's
        // ascending name order.
        customFilenameSettings(root);

        PreferenceCategory customExtensionCategory = new PreferenceCategory(getActivity());
        customExtensionCategory.setTitle(R.string.file_extension);
        root.addPreference(customExtensionCategory);

        final ListPreference fileExtensionSelection = new ListPreference(getActivity());
        fileExtensionSelection.setLayoutResource(R.layout.preference_custom);
        // Same id-prefixed format that onSharedPreferenceChanged checks for; changing one requires
        // changing the other.
        fileExtensionSelection.setKey(serviceConfiguration.getId().toString() + "_" + "file_extension");
        fileExtensionSelection.setTitle(R.string.file_extension);
        fileExtensionSelection.setEntries(R.array.file_extension_entries);
        fileExtensionSelection.setEntryValues(R.array.file_extension_values);
        fileExtensionSelection.setDialogTitle(R.string.file_extension);
        // Value and summary both come from PhotoSyncPrefs for this configuration, defaulting to
        // "original" when nothing is stored.
        fileExtensionSelection.setValue(PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"));
        fileExtensionSelection.setSummary(PhotoSyncPrefs.getInstance().translateString(PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_file_extension", "original")));

        root.addPreference(fileExtensionSelection);

        return root;
    }

    /**
     * Loads all stored custom formats sorted by name and adds a row for each; a tap selects it
     * like a built-in format, and a long press opens the edit and remove menu.
     */
    private void customFilenameSettings(PreferenceScreen root) {

        QueryBuilder<CustomFilenames> qb = DatabaseHelper.getInstance().getDaoSession().getCustomFilenamesDao().queryBuilder();
        final List<CustomFilenames> customFilenamesList = qb.orderAsc(CustomFilenamesDao.Properties.Name).list();

        for (int i = 0; i < customFilenamesList.size(); i++) {

            final CustomFilenames customFilename = customFilenamesList.get(i);

            final CustomPreference preference = addCustomPreference(root, customFilename.getName(), customFilename.getValue());

            preference.setOnClickClistener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Selection is persisted immediately by updating the configuration row.
                    serviceConfiguration.setFilenameType(customFilename.getValue());
                    DatabaseHelper.getInstance().getDaoSession().getServiceConfigurationDao().update(serviceConfiguration);

                    // Resets every row on the screen: rows that have an icon get the placeholder
                    // icon, and all summaries are cleared except the extension ListPreference's,
                    // which keeps showing its current value.
                    for (int j = 0; j < root.getPreferenceCount(); j++) {
                        if (root.getPreference(j).getIcon() != null)
                            root.getPreference(j).setIcon(R.drawable.null_icon);

                        if (!(root.getPreference(j) instanceof ListPreference))
                            root.getPreference(j).setSummary("");
                    }

                    // The check icon variant follows the app theme.
                    if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
                        preference.setIcon(R.drawable.listview_checked_dark);
                    else
                        preference.setIcon(R.drawable.listview_checked_light);

                    // The summary shows a preview built from the format, a sample filename and the
                    // stored extension, inserted into the example_filename string.
                    preference.setSummary(String.format(getResources().getString(R.string.example_filename), PhotoSyncPrefs.getInstance().replaceFilenamePlaceholdersPreviewWithFilename(customFilename.getValue(), PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"))));
                }


            });

            preference.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    openContextMenu(customFilename);
                    // Returning true marks the long press as consumed.
                    return true;
                }
            });
        }

    }

    /**
     * Adds a built-in format row keyed by customizeKey(name), titled with the translated name or
     * the raw name when no translation exists. The row starts checked with a preview summary when
     * value equals the configuration's current filename type, and tapping it performs the same
     * selection as a custom row.
     */
    private void addPreference(PreferenceScreen albumsScreen, String name, final String value) {
        final CustomPreference preference = new CustomPreference(getActivity());
        preference.setKey(customizeKey(name));
        String translatedString = PhotoSyncPrefs.getInstance().translateString(name);
        if (translatedString == null || translatedString.length() <= 0)
            translatedString = name;
        preference.setTitle(translatedString);
        preference.setLayoutResource(R.layout.album_selection_preference);

        if (serviceConfiguration.getFilenameType().equals(value)) {
            if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
                preference.setIcon(R.drawable.listview_checked_dark);
            else
                preference.setIcon(R.drawable.listview_checked_light);

            preference.setSummary(String.format(getResources().getString(R.string.example_filename), PhotoSyncPrefs.getInstance().replaceFilenamePlaceholdersPreviewWithFilename(value, PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"))));
        }

        preference.setOnClickClistener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                serviceConfiguration.setFilenameType(value);
                DatabaseHelper.getInstance().getDaoSession().getServiceConfigurationDao().update(serviceConfiguration);

                for (int j = 0; j < albumsScreen.getPreferenceCount(); j++) {
                    if (albumsScreen.getPreference(j).getIcon() != null)
                        albumsScreen.getPreference(j).setIcon(R.drawable.null_icon);

                    if (!(albumsScreen.getPreference(j) instanceof ListPreference))
                        albumsScreen.getPreference(j).setSummary("");
                }

                if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
                    preference.setIcon(R.drawable.listview_checked_dark);
                else
                    preference.setIcon(R.drawable.listview_checked_light);

                preference.setSummary(String.format(getResources().getString(R.string.example_filename), PhotoSyncPrefs.getInstance().replaceFilenamePlaceholdersPreviewWithFilename(value, PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"))));
            }
        });

        albumsScreen.addPreference(preference);
    }

    /**
     * Same row setup as addPreference but without a click handler; the row is returned so the
     * caller can attach its own. Keys come from the display name, so two custom formats with the
     * same name get the same key.
     */
    private CustomPreference addCustomPreference(PreferenceScreen albumsScreen, String name, final String value) {
        final CustomPreference preference = new CustomPreference(getActivity());
        preference.setKey(customizeKey(name));
        String translatedString = PhotoSyncPrefs.getInstance().translateString(name);
        if (translatedString == null || translatedString.length() <= 0)
            translatedString = name;
        preference.setTitle(translatedString);
        preference.setLayoutResource(R.layout.album_selection_preference);

        if (serviceConfiguration.getFilenameType().equals(value)) {
            if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
                preference.setIcon(R.drawable.listview_checked_dark);
            else
                preference.setIcon(R.drawable.listview_checked_light);
            preference.setSummary(String.format(getResources().getString(R.string.example_filename), PhotoSyncPrefs.getInstance().replaceFilenamePlaceholdersPreviewWithFilename(value, PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"))));
        }

        albumsScreen.addPreference(preference);

        return preference;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        populateSettings();

        // Requires the host to be an AppCompatActivity with a support action bar, which gets this
        // screen's title and an up arrow.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar menubar = activity.getSupportActionBar();
        menubar.setTitle(R.string.file_names);
        menubar.setDisplayHomeAsUpEnabled(true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The listener is also registered in onResume and removed in onPause.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The rebuild picks up formats added, edited or deleted while the fragment was away, along
        // with the current selection.
        createPreferenceHierarchy();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is inactive while paused; PhotoSyncPrefs is saved here so an extension
        // chosen on this screen is written out.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        PhotoSyncPrefs.getInstance().save();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3180 is the request code passed in addCustomFilenameDialog; results for other codes only
        // reach the superclass.
        if (requestCode == 3180) {
            if (resultCode == Activity.RESULT_OK) {
                String formatString = data.getStringExtra("format_string");
                String formatTitle = data.getStringExtra("format_title");
                // An empty format string from the editor stores nothing, though the screen is
                // still rebuilt. An empty title falls back to the format string, e.g. title ""
                // with format "%1$s.%2$s" stores the title "%1$s.%2$s".
                if (formatString != null && formatString.length() != 0) {
                    if (formatTitle.length() == 0)
                        formatTitle = formatString;
                    if (currentCustomFilenames != null && formatString.length() > 0) {
                        // When the edited entry is the configuration's current filename type, the
                        // configuration moves to the new format first, so the check mark still
                        // lands on the edited row after the rebuild.
                        if (serviceConfiguration.getFilenameType().equals(currentCustomFilenames.getValue())) {
                            serviceConfiguration.setFilenameType(formatString);
                            DatabaseHelper.getInstance().getDaoSession().getServiceConfigurationDao().update(serviceConfiguration);
                        }
                        currentCustomFilenames.setValue(formatString);
                        currentCustomFilenames.setName(formatTitle);
                        DatabaseHelper.getInstance().getDaoSession().update(currentCustomFilenames);
                    }
                    else {
                        // No entry was being edited, so this stores a new format.
                        DatabaseHelper.getInstance().addCustomFilename(formatTitle, formatString);
                    }
                }
                createPreferenceHierarchy();
            }
            // Cleared even when the editor was cancelled, so a later add is not taken for an edit.
            currentCustomFilenames = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records which entry is being edited and opens CustomFilenameActivity with its format and
     * title, or with empty strings for a new format; the result comes back to onActivityResult
     * under request code 3180.
     */
    public void addCustomFilenameDialog(CustomFilenames existingFilenames) {

        currentCustomFilenames = existingFilenames;

        Intent intent = new Intent(getActivity(), CustomFilenameActivity.class);
        String value = "";
        if (existingFilenames != null)
            value = existingFilenames.getValue();
        intent.putExtra("format_string", value);
        String title = "";
        if (existingFilenames != null)
            title = existingFilenames.getName();
        intent.putExtra("format_title", title);
        startActivityForResult(intent, 3180);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Preference connectionPref = findPreference(key);

        try {
            if (serviceConfiguration != null) {
                // Only the extension picker's key is handled: its value is copied to the
                // configuration's "pref_key_file_extension" setting, which the previews read, and
                // the picker's summary shows the translated value.
                if (key.equals(serviceConfiguration.getId().toString() + "_" + "file_extension")) {
                    String fileExtension = PhotoSyncPrefs.getInstance().getStringPreference(key, "original");
                    PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, "pref_key_file_extension", fileExtension);
                    connectionPref.setSummary(PhotoSyncPrefs.getInstance().translateString(fileExtension));
                }

                // The configuration row is written back for any changed key while a configuration
                // is set.
                DatabaseHelper.getInstance().getDaoSession().getServiceConfigurationDao().update(serviceConfiguration);
            }
        } catch (NumberFormatException e) {
        }
    }



    /**
     * Shows a dialog titled with the translated entry name, or the raw name, offering edit and
     * remove; the callback index follows the order the items were added.
     */
    public void openContextMenu(final CustomFilenames filenames) {
        ArrayList<String> items = new ArrayList<String>();
        items.add(getResources().getString(R.string.edit_custom_filename));
        items.add(getResources().getString(R.string.remove_custom_filename));

        String titleName = PhotoSyncPrefs.getInstance().translateString(filenames.getName());
        if (titleName == null || titleName.length() <= 0)
            titleName = filenames.getName();

        final MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());

        dialog.title(null, titleName);

        DialogListExtKt.listItems(dialog, null, items, null, false, new Function3<MaterialDialog, Integer, CharSequence, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog, Integer index, CharSequence charSequence) {
                switch(index) {
                    case 0: {
                        // Edit reuses the add flow with the entry set, so onActivityResult updates
                        // it instead of inserting.
                        addCustomFilenameDialog(filenames);
                        materialDialog.dismiss();
                    }
                    break;
                    case 1: {
                        // The row is deleted and the screen rebuilt so the entry disappears at
                        // once.
                        DatabaseHelper.getInstance().getDaoSession().delete(filenames);
                        createPreferenceHierarchy();
                        materialDialog.dismiss();
                    }
                    break;
                }
                return null;
            }
        });

        dialog.show();
    }

}
