/*
 * Builds and maintains the settings screen for one cloud drive service configuration, covering the
 * account entry, target folder, transfer rules, file sorting and storage quota. onCreate loads or
 * creates the configuration and builds the preference tree, and onResume, hideProgressAndRebuild
 * and preference changes rebuild it through addEntries followed by populateSettings. Authorizing
 * runs as a chain: an authorization URL is fetched, a login activity is opened, and the returned
 * code is exchanged for an access token. Each preference key is prefixed with the configuration
 * id, and edits flow from those keys back into the ServiceConfiguration, which is saved after each
 * change.
 */
package com.elsavo.photosync.services.clouddrive;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.prefs.MaterialListPreference;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.activities.FolderBrowserActivity;
import com.elsavo.photosync.activities.OAuthLoginActivity;
import com.elsavo.photosync.data.PhotoSyncService;
import com.elsavo.photosync.data.ServiceConfiguration;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.settings.AppPreferences;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.settings.PreferenceCategory;
import com.elsavo.photosync.settings.SettingsActivity;
import com.elsavo.photosync.views.CustomPreference;
import com.elsavo.photosync.settings.views.CustomSwitchPreference;
import com.elsavo.photosync.views.ProgressView;

import org.json.JSONObject;

public class CloudDriveSettingsFragment extends PhotoSyncPreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Base keys, not final keys: customizeKey prefixes each one with the configuration id, so
     * several configurations of this service never share a preference slot.
     */
    private static String PREF_KEY_CLOUDDRIVE_SERVICE_AUTHORIZE = "PREF_KEY_CLOUDDRIVE_SERVICE_AUTHORIZE";
    private static String PREF_KEY_CLOUDDRIVE_DESTINATION_FOLDER = "PREF_KEY_CLOUDDRIVE_DESTINATION_FOLDER";
    private static String PREF_KEY_CLOUDDRIVE_SUBFOLDERS = "PREF_KEY_CLOUDDRIVE_SUBFOLDERS";
    private static String PREF_KEY_CLOUDDRIVE_FILE_NAMES = "PREF_KEY_CLOUDDRIVE_FILE_NAMES";
    private static String PREF_KEY_CLOUDDRIVE_SELECT_BEFORE_TRANSFER = "PREF_KEY_CLOUDDRIVE_SELECT_BEFORE_TRANSFER";
    private static String PREF_KEY_CLOUDDRIVE_MEMORIZE_RECENT_FOLDER = "PREF_KEY_CLOUDDRIVE_MEMORIZE_RECENT_FOLDER";
    private static String PREF_KEY_CLOUDDRIVE_WIFI_SETTINGS = "PREF_KEY_CLOUDDRIVE_WIFI_SETTINGS";
    private static String PREF_KEY_CLOUDDRIVE_CELLULAR_SETTINGS = "PREF_KEY_CLOUDDRIVE_CELLULAR_SETTINGS";
    private static String PREF_KEY_CLOUDDRIVE_SORT_FILES = "PREF_KEY_CLOUDDRIVE_SORT_FILES";
    private static String PREF_KEY_CLOUDDRIVE_QUOTA = "PREF_KEY_CLOUDDRIVE_QUOTA";
    private static String PREF_KEY_CLOUDDRIVE_AVAILABLE = "PREF_KEY_CLOUDDRIVE_AVAILABLE";

    private static final String TAG = "CloudDriveSettingsFragment";

    /**
     * Both are loaded in onCreate; logout and createNewServiceConfiguration replace
     * serviceConfiguration with a fresh unconfigured instance.
     */
    private PhotoSyncService service;
    private ServiceConfiguration serviceConfiguration;
    /**
     * Created lazily by the first showProgress and set as the action bar's custom view; later
     * calls only toggle its visibility.
     */
    private ProgressView progressView;
    private PreferenceScreen root = null;
    /**
     * The authorize entry that was clicked, kept so it can be disabled while the spinner shows and
     * enabled again afterwards.
     */
    private Preference _connectButton;
    /**
     * Set and cleared inside posted UI runnables; onResume reads it so a rebuild does not run
     * while a login is still in progress.
     */
    private boolean isProgressSpinnerShowing = false;
    /**
     * Read from the "autologin" fragment argument in onCreate and consumed once in onResume.
     */
    protected boolean autologin = false;

    /**
     * Guards openLoginActivity so only one login activity is started; each outcome of request 876
     * in onActivityResult clears it again.
     */
    private boolean isLoginRunning = false;

    /**
     * Posts to the UI thread because login callbacks may call it from elsewhere; does nothing once
     * the fragment is detached from its activity.
     */
    protected void showProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isProgressSpinnerShowing = true;
                    if (_connectButton != null) _connectButton.setEnabled(false);

                    if (progressView != null) {
                        progressView.setVisibility(View.VISIBLE);
                    } else {
                        // Prepare custom styling
                        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.WRAP_CONTENT,
                                ActionBar.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        // The right margin of 20 keeps the spinner away from the right edge of the
                        // action bar.
                        lp.setMargins(0, 0, 20, 0);
                        progressView = new ProgressView(getActivity());
                        progressView.setProgressText(getResources().getString(R.string.connecting));
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(progressView, lp);
                    }
                }
            });
        }
    }

    /**
     * Mirror of showProgress: enables the connect button again and hides the spinner view, but
     * keeps it for reuse.
     */
    public void hideProgress() {
        if (getActivity() != null) {
            // Posted to the UI thread because REST callbacks reach this through
            // hideProgressAndRebuild.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_connectButton != null) _connectButton.setEnabled(true);
                    if (progressView != null) progressView.setVisibility(View.GONE);
                    isProgressSpinnerShowing = false;
                }
            });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app object holds which service and configuration the settings UI is editing; the
        // fragment only reads them here.
        service = PhotoSyncApp.getApp().getSettingsService();
        serviceConfiguration = PhotoSyncApp.getApp().getSettingsServiceConfiguration();

        // With no configuration selected, leftover configurations of this service are deleted and
        // a new unconfigured one is made, because addEntries below dereferences
        // serviceConfiguration.
        if (serviceConfiguration == null) {
            AppPreferences.INSTANCE.deleteConfigurationsForService(service);
            createNewServiceConfiguration();
        }

        // The hierarchy must be built after serviceConfiguration is set, since each key and each
        // enabled state depends on it.
        setPreferenceScreen(createPreferenceHierarchy());

        // autologin is only stored here; the login itself waits until onResume, when the screen
        // and its preferences exist.
        Bundle args = getArguments();
        if (args != null) {
            autologin = args.getBoolean("autologin", false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The up arrow closes the whole settings activity rather than popping a fragment.
        if (id == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Example: configuration id 7 and input "PREF_KEY_CLOUDDRIVE_QUOTA" give
     * "7_PREF_KEY_CLOUDDRIVE_QUOTA"; %1$d requires getId to return an integral value.
     */
    private String customizeKey(String input) {
        return String.format("%1$d_%2$s", serviceConfiguration.getId(), input);
    }

    /**
     * Logging out disconnects the REST client, removes every configuration of this service and
     * starts over with a fresh unconfigured one, then rebuilds the screen so only the authorize
     * entry remains.
     */
    private void logout() {
        CloudDriveRESTClient.getInstance(serviceConfiguration).disconnect();
        AppPreferences.INSTANCE.deleteConfigurationsForService(service);
        createNewServiceConfiguration();
        addEntries();
        populateSettings();
    }


    protected void openLoginActivity(String url) {
        // Synchronized together with the flag check so two quick clicks or an autologin racing a
        // click cannot open two login activities.
        synchronized (this) {
            if (!isLoginRunning) {
                isLoginRunning = true;
                // The finish URL prefix tells the login activity which redirect ends the flow; the
                // full redirect URL comes back as the "finish_url" extra.
                Intent intent = new Intent(PhotoSyncApp.getAppContext(), OAuthLoginActivity.class);
                intent.putExtra("authorization_url", url);
                intent.putExtra("finish_url_prefix", "https://www.appvendor.example/signin");
                startActivityForResult(intent, 876);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 876 matches the request code used in openLoginActivity.
        if (requestCode == 876) {
            if (resultCode == Activity.RESULT_OK) {
                // An empty finish URL, like a cancelled result, ends the login without a token
                // request.
                String finishURL = data.getStringExtra("finish_url");
                if (finishURL.length() > 0) {
                    Uri uri = Uri.parse(data.getStringExtra("finish_url"));
                    // The OAuth authorization code is taken from the "code" query parameter of the
                    // redirect URL and exchanged for an access token.
                    String code = uri.getQueryParameter("code");
                    CloudDriveRESTClient.getInstance(serviceConfiguration).getAccessToken(code, new CloudDriveRESTClient.OAuthAccessTokenListener() {
                        @Override
                        public void onReceivedAccessToken() {
                            isLoginRunning = false;
                            hideProgressAndRebuild();
                            // After a successful login, if the settings activity was opened to
                            // send to or receive from a service that had no configuration yet,
                            // this configuration becomes the active one and the transfer starts
                            // immediately.
                            SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                            if (settingsActivity != null && (settingsActivity.sendToUnconfiguredService() ||
                                    settingsActivity.receiveFromUnconfiguredService())) {
                                PhotoSyncApp.getApp().setActiveServiceConfiguration(serviceConfiguration);
                                settingsActivity.startTransfer();
                            }
                        }

                        @Override
                        public void onReceivedAccessTokenFailed(int statusCode, String responseString) {
                            // A failed token exchange only resets the state; the rebuilt screen
                            // still shows the authorize entry, so the user can retry.
                            isLoginRunning = false;
                            hideProgressAndRebuild();
                        }
                    });
                } else {
                    isLoginRunning = false;
                    hideProgressAndRebuild();
                }
            } else {
                isLoginRunning = false;
                hideProgressAndRebuild();
            }
        } else if (requestCode == 2943) {
            // 7100 and 7101 are the codes given to the yes and no buttons of the
            // delete-after-transfer dialog in transferSettingsCategory; only these two codes
            // change the stored flag.
            if (resultCode == 7100) {
                PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, "pref_key_delete_after_transfer", true);
                serviceConfiguration.save();
            } else if (resultCode == 7101) {
                PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, "pref_key_delete_after_transfer", false);
                serviceConfiguration.save();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the login chain: the REST client supplies the authorization URL
     * asynchronously, and openLoginActivity continues from there.
     */
    private void login() {
        CloudDriveRESTClient.getInstance(serviceConfiguration).getAuthorizationUrl(new CloudDriveRESTClient.OAuthAuthorizationListener() {
            @Override
            public void onReceivedAuthorizationURL(String url) {
                openLoginActivity(url);
            }

            @Override
            public void onReceiveAuthrorizationURLFailed(int statusCode, String responseString) {
                // When no URL can be obtained, no login activity is opened and isLoginRunning was
                // never set, so only the spinner needs clearing.
                hideProgressAndRebuild();
            }
        });
    }


    protected void createNewServiceConfiguration() {
        // Without a service there is nothing to attach a configuration to, so serviceConfiguration
        // keeps its old value.
        if (service == null) return;


        // The constructor takes its arguments by position, so their order must match its parameter
        // list; the sort default "name_asc" matches the fallback in onSharedPreferenceChanged, and
        // the display name is the localized service name plus a running number one past the
        // current count.
        serviceConfiguration = new ServiceConfiguration(0L,
                -1,
                true,
                true,
                2048,
                false,
                true,
                false,
                true,
                "%DP/%FP",
                "",
                false,
                false,
                false,
                "%1$s.%2$s",
                0,
                0,
                "",
                80,
                "",
                "",
                "",
                false,
                "name_asc",
                "",
                "",
                "",
                "",
                "",
                PhotoSyncApp.getAppContext().getResources().getString(R.string.clouddrive),
                service.getConfigurationCount() + 1,
                "",
                0,
                "",
                "",
                "",
                "",
                false
        );

        // A new configuration starts unconfigured, so addEntries shows only the authorize entry
        // until a token has been obtained.
        serviceConfiguration.setConfigured(false);

        // Stored before it is added to the service and the service is stored. The settings
        // service is then replaced by its stored instance with the same id.
        serviceConfiguration.save();

        PhotoSyncApp.getApp().setSettingsServiceConfiguration(serviceConfiguration);
        service.configurations.add(serviceConfiguration);
        service.save();

        // The lookup is by the target id of the configuration's service, so the settings service
        // becomes the stored instance that now holds this configuration.
        PhotoSyncApp.getApp().setSettingsService(AppPreferences.INSTANCE.serviceWithId(serviceConfiguration.service.getTargetId()));

    }

    /**
     * Keeps the screen in root because addEntries clears and refills that same screen on every
     * rebuild.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        root = getPreferenceManager().createPreferenceScreen(getActivity());

        addEntries();

        return root;
    }

    private void addEntries() {
        // Each rebuild starts from an empty screen, so addEntries can run any number of times
        // without duplicating entries.
        root.removeAll();

        // Account
        PreferenceCategory category = new PreferenceCategory(getActivity());
        category.setTitle(R.string.clouddrive_account);
        root.addPreference(category);

        // The logout and authorize entries share one key, so autologin in onResume finds whichever
        // is shown; the logout title includes the account's display name from the REST client.
        if (serviceConfiguration.isConfigured() == true) {
            // Logout
            PreferenceScreen logout = getPreferenceManager().createPreferenceScreen(getActivity());
            logout.setKey(customizeKey(PREF_KEY_CLOUDDRIVE_SERVICE_AUTHORIZE));
            logout.setTitle(String.format(getResources().getString(R.string.logout_user), CloudDriveRESTClient.getInstance(serviceConfiguration).getDisplayName()));
            logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    logout();
                    return true;
                }
            });

            if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
                logout.setLayoutResource(R.layout.preference_delete_dark);
            } else {
                logout.setLayoutResource(R.layout.preference_delete_light);
            }
            root.addPreference(logout);
        } else {
            // Authorize
            PreferenceScreen authorize = getPreferenceManager().createPreferenceScreen(getActivity());
            authorize.setKey(customizeKey(PREF_KEY_CLOUDDRIVE_SERVICE_AUTHORIZE));
            authorize.setTitle(R.string.authorize);
            authorize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    _connectButton = preference;
                    showProgress();
                    login();
                    return true;
                }
            });

            if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
                authorize.setLayoutResource(R.layout.preference_add_dark);
            } else {
                authorize.setLayoutResource(R.layout.preference_add_light);
            }
            root.addPreference(authorize);
        }

        if (serviceConfiguration.isConfigured() == false) {
            // Account ends here if the user is not authorized yet
            return;
        }

        // Target folder
        root.addPreference(targetFolderCategory(root));

        // Transfer settings
        root.addPreference(transferSettingsCategory(root));

        // View
        category = new PreferenceCategory(getActivity());
        category.setTitle(R.string.view_settings);
        root.addPreference(category);

        // Sort files
        MaterialListPreference lPreference = new MaterialListPreference(getActivity());
        lPreference.setLayoutResource(R.layout.preference_custom);
        lPreference.setKey(customizeKey(PREF_KEY_CLOUDDRIVE_SORT_FILES));
        lPreference.setTitle(R.string.sort_files);
        lPreference.setEntries(R.array.sort_files_entries);
        lPreference.setEntryValues(R.array.sort_files_values);
        lPreference.setDialogTitle(R.string.sort_files);
        // Value and summary come from the configuration rather than the stored preference, so the
        // list shows the configuration's sort order even before populateSettings runs.
        lPreference.setValue(serviceConfiguration.getSortFiles());
        lPreference.setSummary(getTranslationForSortFiles(serviceConfiguration.getSortFiles()));
        if (serviceConfiguration.isConfigured() == false) lPreference.setEnabled(false);
        root.addPreference(lPreference);

        // CloudDrive settings
        root.addPreference(cloudDriveSettingsCategory(root));
    }

    /**
     * Adds its category to root itself and also returns it; it fills the destination folder,
     * subfolder, select-before-transfer and, only when select folder is on, memorize-recent-folder
     * entries.
     */
    public PreferenceCategory targetFolderCategory(PreferenceScreen root) {
        // Transfer folder
        PreferenceCategory category = new PreferenceCategory(getActivity());
        category.setTitle(R.string.folder_settings);
        root.addPreference(category);

        // Transfer folder
        CustomPreference dest = new CustomPreference(getActivity());
        dest.setKey(customizeKey(PREF_KEY_CLOUDDRIVE_DESTINATION_FOLDER));
        dest.setTitle(R.string.destination_folder);
        dest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // The folder browser is started with startActivity, not for a result; the chosen
                // folder is read back in populateSettings from the REST client's
                // "targetFolderName" preference when the screen resumes.
                Intent intent = new Intent(getActivity(), FolderBrowserActivity.class);
                intent.putExtra("fragment", "com.elsavo.photosync.services.clouddrive.CloudDriveFolderBrowserFragment");
                intent.putExtra("isStartedForResult", Boolean.valueOf(true));
                startActivity(intent);
                return false;
            }
        });
        if (serviceConfiguration.isConfigured() == false) dest.setEnabled(false);
        category.addPreference(dest);

        // Subfolders
        CustomPreference subfolders = new CustomPreference(getActivity());
        subfolders.setKey(customizeKey(PREF_KEY_CLOUDDRIVE_SUBFOLDERS));
        subfolders.setTitle(R.string.create_subdirectories);
        subfolders.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                ((SettingsActivity) getActivity()).pushPreferenceFragmentWithClassname("com.elsavo.photosync.services.ServiceSettingsSubfolderFragment", null, null);
                return true;
            }
        });
        category.addPreference(subfolders);

        // Select before upload
        CustomSwitchPreference selectbeforeupload = new CustomSwitchPreference(getActivity());
        selectbeforeupload.setKey(customizeKey(PREF_KEY_CLOUDDRIVE_SELECT_BEFORE_TRANSFER));
        selectbeforeupload.setTitle(R.string.select_before_transfer);
        selectbeforeupload.setChecked(serviceConfiguration.getSelectFolder());
        if (serviceConfiguration.isConfigured() == false) selectbeforeupload.setEnabled(false);
        category.addPreference(selectbeforeupload);

        // The memorize entry exists only while select-before-transfer is on, which is why
        // onSharedPreferenceChanged rebuilds the screen when that switch changes.
        if (serviceConfiguration.getSelectFolder()) {
            CustomSwitchPreference memorizerecentfolder = new CustomSwitchPreference(getActivity());
            memorizerecentfolder.setKey(customizeKey(PREF_KEY_CLOUDDRIVE_MEMORIZE_RECENT_FOLDER));
            memorizerecentfolder.setTitle(R.string.memorize_recent_folder);
            // Memorizing defaults to true when the configuration has no stored value.
            memorizerecentfolder.setChecked(PhotoSyncPrefs.getInstance().getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true));
            if (serviceConfiguration.isConfigured() == false) memorizerecentfolder.setEnabled(false);
            category.addPreference(memorizerecentfolder);
        }

        return category;
    }

    /**
     * Adds the transfer category and the file name entry to it, while the WiFi, cellular,
     * delete-after-transfer and overwrite entries are added straight to root.
     */
    public PreferenceCategory transferSettingsCategory(PreferenceScreen root) {

        // Transfer
        PreferenceCategory category = new PreferenceCategory(getActivity());
        category.setTitle(R.string.transfer_settings);
        root.addPreference(category);

        // File names
        CustomPreference filenames = new CustomPreference(getActivity());
        filenames.setKey(customizeKey(PREF_KEY_CLOUDDRIVE_FILE_NAMES));
        filenames.setTitle(R.string.file_names);
        filenames.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((SettingsActivity) getActivity()).pushPreferenceFragmentWithClassname("com.elsavo.photosync.services.ServiceSettingsFilenamesFragment", null, null);
                return true;
            }
        });

        // The summary previews the naming pattern applied to a sample file name, using the
        // configured file extension setting, which defaults to "original".
        String previewFilename = PhotoSyncPrefs.getInstance().replaceFilenamePlaceholdersPreviewWithFilename(serviceConfiguration.getFilenameType(), PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"));
        filenames.setSummary(previewFilename);
        if (serviceConfiguration.isConfigured() == false) filenames.setEnabled(false);
        category.addPreference(filenames);

        // WiFi
        CustomPreference wificell = new CustomPreference(getActivity());
        wificell.setKey(customizeKey(PREF_KEY_CLOUDDRIVE_WIFI_SETTINGS));
        wificell.setTitle(R.string.wifi);
        wificell.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                ((SettingsActivity) getActivity()).pushPreferenceFragmentWithClassname("com.elsavo.photosync.services.ServiceSettingsWiFiFragment", null, null);
                return true;
            }
        });
        if (serviceConfiguration.isConfigured() == false) wificell.setEnabled(false);
        root.addPreference(wificell);

        // Cellular
        wificell = new CustomPreference(getActivity());
        wificell.setKey(customizeKey(PREF_KEY_CLOUDDRIVE_CELLULAR_SETTINGS));
        wificell.setTitle(R.string.cellular);
        wificell.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                ((SettingsActivity) getActivity()).pushPreferenceFragmentWithClassname("com.elsavo.photosync.services.ServiceSettingsCellularFragment", null, null);
                return true;
            }
        });
        if (serviceConfiguration.isConfigured() == false) wificell.setEnabled(false);
        root.addPreference(wificell);

        // Delete after upload
        CustomSwitchPreference copyfiles = new CustomSwitchPreference(getActivity());
        // Turning the switch on returns false, so it stays off and a confirmation dialog opens
        // instead; the flag is written only when onActivityResult receives the yes code 7100.
        // Turning it off returns true and is stored through onSharedPreferenceChanged.
        copyfiles.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                boolean newValue = (Boolean) arg1;
                if (newValue == true) {
                    PhotoSyncApp.getApp().alertDialog(CloudDriveSettingsFragment.this,
                            PhotoSyncApp.getApp().getString(R.string.delete_after_transfer),
                            PhotoSyncApp.getApp().getString(R.string.delete_after_transfer_warning),
                            PhotoSyncApp.getApp().getString(R.string.yes),
                            7100,
                            PhotoSyncApp.getApp().getString(R.string.no),
                            7101,
                            0);
                    return false;
                }
                return true;
            }
        });
        copyfiles.setKey(customizeKey("pref_key_delete_after_transfer"));
        copyfiles.setTitle(R.string.delete_after_transfer);
        copyfiles.setSummary(R.string.delete_after_transfer_desc);
        copyfiles.setChecked(PhotoSyncPrefs.getInstance().getBooleanPreference(serviceConfiguration, "pref_key_delete_after_transfer"));
        root.addPreference(copyfiles);

        // Allow overwrite
        CustomSwitchPreference allowoverwrite = new CustomSwitchPreference(getActivity());
        allowoverwrite.setKey(customizeKey("pref_key_allow_overwrite"));
        allowoverwrite.setTitle(R.string.allow_overwrite);
        allowoverwrite.setSummary(R.string.allow_overwrite_desc);
        // The configuration's own value wins; without one, the app-wide "pref_key_allow_overwrite"
        // setting is used, and true applies if that is unset too.
        allowoverwrite.setChecked(PhotoSyncPrefs.getInstance().getBooleanPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getInstance().getBoolPreference("pref_key_allow_overwrite", true)));
        root.addPreference(allowoverwrite);

        return category;
    }

    /**
     * The quota and available entries start with no summary; they are filled asynchronously once
     * the REST client answers.
     */
    public PreferenceCategory cloudDriveSettingsCategory(PreferenceScreen root) {

        // Amazon Cloud Drive settings
        PreferenceCategory category = new PreferenceCategory(getActivity());
        category.setTitle(R.string.amazon_cloud_drive_settings);
        root.addPreference(category);

        // Quota
        CustomPreference quota = new CustomPreference(getActivity());
        quota.setKey(customizeKey(PREF_KEY_CLOUDDRIVE_QUOTA));
        quota.setTitle(R.string.quota);
        category.addPreference(quota);

        // Available
        CustomPreference available = new CustomPreference(getActivity());
        available.setKey(customizeKey(PREF_KEY_CLOUDDRIVE_AVAILABLE));
        available.setTitle(R.string.available);
        category.addPreference(available);

        // Quota is only requested with a configured account, since the request needs an access
        // token.
        if (serviceConfiguration.isConfigured()) {
            CloudDriveRESTClient.getInstance(serviceConfiguration).getQuota(new CloudDriveRESTClient.CloudDriveRequestListener() {
                @Override
                public void onCloudDriveRequestSuccess(final JSONObject jsonObject) {
                    // Looks the preferences up by key again instead of capturing them, because a
                    // rebuild may have replaced them before the response arrives; a null result is
                    // skipped.
                    PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            Preference quotaPref = findPreference(customizeKey(PREF_KEY_CLOUDDRIVE_QUOTA));
                            Preference availablePref = findPreference(customizeKey(PREF_KEY_CLOUDDRIVE_AVAILABLE));
                            if (quotaPref != null) quotaPref.setSummary(stringFromFileSize(jsonObject.optLong("quota")));
                            if (availablePref != null) availablePref.setSummary(stringFromFileSize(jsonObject.optLong("available")));
                        }
                    });
                }

                @Override
                public void onCloudDriveRequestFailure(int statusCode, String responseString) {
                    // Access refused (401 or 403), trigger a login
                    if (statusCode == 401 || statusCode == 403) {
                        // A refused request starts the login chain again without showing the
                        // spinner.
                        login();
                    }
                }
            });
        }

        return category;
    }

    /**
     * Divides by powers of 1024 and prints one decimal in the default locale. Examples: 500 gives
     * "500 bytes", 1500 gives 1500/1024 = 1.46, "1.5 KB", and 5,000,000 gives 5000000/1048576 =
     * 4.77, "4.8 MB". Anything of 1023 GB or more still reads in GB.
     */
    private String stringFromFileSize(long fileSize) {
        double size = fileSize;

        if (size < 1023) return String.format("%d bytes", Float.valueOf(fileSize).intValue());
        double kb = 1024.0;
        if ((size/kb) < 1023) return String.format("%1.1f KB", (size/kb));
        double mb = kb * 1024.0;
        if ((size/mb) < 1023) return String.format("%1.1f MB", (size/mb));
        double gb = mb * 1024.0;
        return String.format("%1.1f GB", (size/gb));
    }

    /**
     * The sort value doubles as a string resource name: "name_asc" is looked up as
     * R.string.name_asc. Each value in sort_files_values therefore needs a string resource of the
     * same name, or getIdentifier returns 0 and getString throws.
     */
    private String getTranslationForSortFiles(String key) {
        String packageName = getActivity().getPackageName();
        int resId = getResources().getIdentifier(key, "string", packageName);
        return getResources().getString(resId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the preference tree exists; it does nothing until the account is configured.
        populateSettings();

        ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        // The title is the service title lowercased and passed through the app's own translation
        // lookup.
        String title = PhotoSyncPrefs.getInstance().translateString(service.getTitle().toLowerCase());
        bar.setTitle(title);
        bar.setDisplayHomeAsUpEnabled(true);
        // Custom display must be enabled for the spinner set by showProgress to appear in the
        // action bar.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A shown spinner means a login is in progress; its callback rebuilds through
        // hideProgressAndRebuild, so the rebuild here is skipped.
        if (isProgressSpinnerShowing == false) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addEntries();
                        populateSettings();
                    }
                });
            }
        }

        // Registered on every resume and unregistered in onPause, so preference edits are only
        // handled while the screen is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The flag is cleared before login starts, so later resumes do not trigger another login.
        if (autologin) {
            autologin = false;
            _connectButton = findPreference(customizeKey(PREF_KEY_CLOUDDRIVE_SERVICE_AUTHORIZE));
            showProgress();
            login();
        }
    }

    /**
     * Rebuilds after hiding the spinner because the account state may have changed between
     * authorized and unauthorized. Named apart from PhotoSyncPreferenceFragment's final
     * hideProgressAndUpdate, which does not rebuild this screen's own entries.
     */
    public void hideProgressAndRebuild() {
        // Both steps post to the UI thread in this order, so the spinner is hidden before the
        // entries are rebuilt.
        hideProgress();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addEntries();
                    populateSettings();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Stores pending preference changes when the screen leaves the foreground.
        PhotoSyncPrefs.getInstance().save();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        try {
            boolean needsRefresh = false;

            Preference pref = findPreference(key);
            if (serviceConfiguration != null) {
                // Each configuration key writes its value into the matching ServiceConfiguration
                // field or per-configuration preference; keys of other configurations match
                // nothing here, yet the configuration is still saved.
                if (key.equals(customizeKey(PREF_KEY_CLOUDDRIVE_SELECT_BEFORE_TRANSFER))) {
                    serviceConfiguration.setSelectFolder(PhotoSyncPrefs.getInstance().getBoolPreference(key, false));
                    // A rebuild is needed because the memorize-recent-folder entry is added or
                    // removed with this switch.
                    needsRefresh = true;
                } else if (key.equals(customizeKey(PREF_KEY_CLOUDDRIVE_MEMORIZE_RECENT_FOLDER))) {
                    PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, "pref_key_memorize_folder", PhotoSyncPrefs.getInstance().getBoolPreference(key, true));
                } else if (key.equals(customizeKey(PREF_KEY_CLOUDDRIVE_SORT_FILES))) {
                    String sortFiles = PhotoSyncPrefs.getInstance().getStringPreference(key, "name_asc");
                    serviceConfiguration.setSortFiles(sortFiles);
                    // Only the sort entry updates its summary right away; the others are refreshed
                    // by populateSettings on the next rebuild.
                    pref.setSummary(getTranslationForSortFiles(sortFiles));
                } else if (key.equals(customizeKey("pref_key_delete_after_transfer"))) {
                    PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, "pref_key_delete_after_transfer", PhotoSyncPrefs.getInstance().getBoolPreference(key, false));
                } else if (key.equals(customizeKey("pref_key_allow_overwrite"))) {
                    PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getInstance().getBoolPreference(key, false));
                }

                // Saves after any key change, even one that matched no branch, as long as a
                // configuration is loaded.
                serviceConfiguration.save();
                if (needsRefresh) {
                    addEntries();
                    populateSettings();
                }
            }
        } catch (NumberFormatException e) {
        }
    }

    public void populateSettings() {
        // An unconfigured account has only the account entry on screen, so every lookup below
        // would return null; the early return prevents that.
        if (serviceConfiguration.isConfigured() == false) return;

        // Destination folder
        Preference dest = findPreference(customizeKey(PREF_KEY_CLOUDDRIVE_DESTINATION_FOLDER));
        if (serviceConfiguration.isConfigured() == false) dest.setEnabled(false);
        else dest.setEnabled(true);
        String destinationPath = CloudDriveRESTClient.getInstance(serviceConfiguration).getStringPreference("targetFolderName");
        // An empty folder name means the drive's root and is shown as "/".
        if (destinationPath.isEmpty()) destinationPath = "/";
        dest.setSummary(destinationPath);

        // Subfolders
        Preference subfolders = findPreference(customizeKey(PREF_KEY_CLOUDDRIVE_SUBFOLDERS));
        if (serviceConfiguration.isConfigured() == false) subfolders.setEnabled(false);
        else subfolders.setEnabled(true);
        subfolders.setSummary(PhotoSyncPrefs.getInstance().replaceSubfolderPlaceholdersPreview(serviceConfiguration.getSubdirectories()));

        // Select before transfer
        PhotoSyncPrefs.getInstance().setBoolPreference(customizeKey(PREF_KEY_CLOUDDRIVE_SELECT_BEFORE_TRANSFER), serviceConfiguration.getSelectFolder());
        // The configuration's values are written into the per-configuration preference keys before
        // the widgets are set, so the keys and the widgets agree with the saved configuration.
        Preference selectbefore = findPreference(customizeKey(PREF_KEY_CLOUDDRIVE_SELECT_BEFORE_TRANSFER));
        if (serviceConfiguration.isConfigured() == false) selectbefore.setEnabled(false);
        else selectbefore.setEnabled(true);
        ((CustomSwitchPreference)selectbefore).setChecked(serviceConfiguration.getSelectFolder());

        PhotoSyncPrefs.getInstance().setBoolPreference(customizeKey(PREF_KEY_CLOUDDRIVE_MEMORIZE_RECENT_FOLDER), PhotoSyncPrefs.getInstance().getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true));
        // The memorize entry is absent while select folder is off, hence the null check.
        Preference memorizerecentfolder = findPreference(customizeKey(PREF_KEY_CLOUDDRIVE_MEMORIZE_RECENT_FOLDER));
        if (memorizerecentfolder != null) {
            if (serviceConfiguration.isConfigured() == false) memorizerecentfolder.setEnabled(false);
            else memorizerecentfolder.setEnabled(true);
            ((CustomSwitchPreference)memorizerecentfolder).setChecked(PhotoSyncPrefs.getInstance().getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true));
        }

        // File names
        Preference filenames = findPreference(customizeKey(PREF_KEY_CLOUDDRIVE_FILE_NAMES));
        if (serviceConfiguration.isConfigured() == false) filenames.setEnabled(false);
        else filenames.setEnabled(true);
        String previewFilename = PhotoSyncPrefs.getInstance().replaceFilenamePlaceholdersPreviewWithFilename(serviceConfiguration.getFilenameType(), PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"));
        filenames.setSummary(previewFilename);

        // Sort files
        PhotoSyncPrefs.getInstance().setStringPreference(customizeKey(PREF_KEY_CLOUDDRIVE_SORT_FILES), serviceConfiguration.getSortFiles());
        // The summary again needs a string resource named after the sort value, as in
        // getTranslationForSortFiles.
        Preference sortfiles = findPreference(customizeKey(PREF_KEY_CLOUDDRIVE_SORT_FILES));
        if (serviceConfiguration.isConfigured() == false) sortfiles.setEnabled(false);
        else sortfiles.setEnabled(true);
        ((MaterialListPreference)sortfiles).setValue(serviceConfiguration.getSortFiles());
        sortfiles.setSummary(getTranslationForSortFiles(serviceConfiguration.getSortFiles()));

        // WiFi settings
        Preference wificell = findPreference(customizeKey(PREF_KEY_CLOUDDRIVE_WIFI_SETTINGS));
        if (serviceConfiguration.isConfigured() == false) wificell.setEnabled(false);
        else wificell.setEnabled(true);
        wificell.setSummary(PhotoSyncPrefs.getInstance().getQualityAndVideoSummaryWifi(serviceConfiguration));

        // Cellular settings
        wificell = findPreference(customizeKey(PREF_KEY_CLOUDDRIVE_CELLULAR_SETTINGS));
        if (serviceConfiguration.isConfigured() == false) wificell.setEnabled(false);
        else wificell.setEnabled(true);
        wificell.setSummary(PhotoSyncPrefs.getInstance().getQualityAndVideoSummaryCellular(serviceConfiguration));

        // Delete after transfer
        Preference deletetransferred = findPreference(customizeKey("pref_key_delete_after_transfer"));
        // Defaults to false when the configuration has no stored value.
        if (deletetransferred != null) {
            if (serviceConfiguration.isConfigured() == false) deletetransferred.setEnabled(false);
            else deletetransferred.setEnabled(true);
            ((CustomSwitchPreference)deletetransferred).setChecked(PhotoSyncPrefs.getInstance().getBooleanPreference(serviceConfiguration, "pref_key_delete_after_transfer", false));
        }

        // Allow overwrite
        Preference allowoverwrite = findPreference(customizeKey("pref_key_allow_overwrite"));
        // Uses the same fallback chain as in transferSettingsCategory: the configuration's value,
        // then the app-wide setting, then true.
        if (allowoverwrite != null) {
            if (serviceConfiguration.isConfigured() == false) allowoverwrite.setEnabled(false);
            else allowoverwrite.setEnabled(true);
            ((CustomSwitchPreference)allowoverwrite).setChecked(PhotoSyncPrefs.getInstance().getBooleanPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getInstance().getBoolPreference("pref_key_allow_overwrite", true)));
        }

    }
}
