/*
 * Shows and edits the settings of one Facebook transfer configuration, rebuilding its preference
 * screen according to whether that configuration is connected. An unconfigured configuration gets
 * only an authorize entry, which runs the Facebook SDK login and then the FacebookRESTClient
 * login. A configured one gets a logout entry plus folder, transfer and view settings. All
 * preference keys carry the configuration id, and changes to them are copied into
 * serviceConfiguration and saved. onCreate must supply a configuration before the hierarchy is
 * built, and every login or logout outcome ends in hideProgressAndRebuild, which hides the
 * progress view and rebuilds the screen.
 */
package com.elsavo.photosync.services.facebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.prefs.MaterialListPreference;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.activities.FolderBrowserActivity;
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

import java.util.Arrays;

/**
 * Listens to shared preference changes, registering in onActivityCreated and onResume and
 * unregistering in onPause.
 */
public class FacebookSettingsFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String TAG = FacebookSettingsFragment.class.getSimpleName();
    
    public static int RESOLVE_FACEBOOK_CONNECTION_REQUEST_CODE = 567;
    
    /**
     * Null until the first login() call, and replaced on each later one; onActivityResult forwards
     * results only once it is set.
     */
    private CallbackManager callbackManager;
    
    /**
     * Created by whichever of showProgress or showLogoutProgress runs first, then installed as the
     * action bar custom view. Later calls only change its text and make it visible again, and
     * hideProgress hides it.
     */
    protected ProgressView progressView;
    /**
     * True from the moment a progress view is shown until hideProgress runs; onResume skips its
     * rebuild while it is true.
     */
    private boolean isProgressSpinnerShowing = false;

    /**
     * Base keys; each is passed through customizeKey before use, so the stored values of different
     * configurations do not collide.
     */
    private static String PREF_KEY_FACEBOOK_DESTINATION_FOLDER     = "PREF_KEY_FACEBOOK_DESTINATION_FOLDER";
    private static String PREF_KEY_FACEBOOK_WIFI_SETTINGS         = "PREF_KEY_FACEBOOK_WIFI_SETTINGS";
    private static String PREF_KEY_FACEBOOK_CELLULAR_SETTINGS     = "PREF_KEY_FACEBOOK_CELLULAR_SETTINGS";
    private static String PREF_KEY_FACEBOOK_FILE_NAMES            = "PREF_KEY_FACEBOOK_FILE_NAMES";
    private static String PREF_KEY_FACEBOOK_IDENTIFIER            = "PREF_KEY_FACEBOOK_IDENTIFIER";
    private static String PREF_KEY_FACEBOOK_SERVICE_AUTHORIZE     = "PREF_KEY_FACEBOOK_SERVICE_AUTHORIZE";
    private static String PREF_KEY_FACEBOOK_SELECT_BEFORE_TRANSFER = "PREF_KEY_FACEBOOK_SELECT_BEFORE_TRANSFER";
    private static String PREF_KEY_FACEBOOK_PRIVACY_LEVEL         = "PREF_KEY_FACEBOOK_PRIVACY_LEVEL";
    private static String PREF_KEY_FACEBOOK_SORT_FILES            = "PREF_KEY_FACEBOOK_SORT_FILES";
    
    /**
     * The configuration being edited: taken from the app in onCreate, or created by
     * createNewServiceConfiguration, which also replaces it when logout fails.
     */
    private ServiceConfiguration serviceConfiguration;
    private PhotoSyncService service;
    /**
     * Kept across rebuilds: once it exists, createPreferenceHierarchy empties and refills this
     * same screen instead of making a new one.
     */
    private PreferenceScreen root = null;
    
    /**
     * The account entry that started the current request; it is disabled while progress shows and
     * re-enabled in hideProgress.
     */
    private Preference _connectButton;
    
    /**
     * Set from the "autologin" argument in onCreate; onResume clears it and starts a login once.
     */
    protected boolean autologin = false;

    /**
     * Does nothing when the fragment is detached; otherwise, on the UI thread, it sets the
     * progress flag, disables the account entry and shows the connecting text.
     */
    protected void showProgress() {

        if (null != getActivity()) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    isProgressSpinnerShowing = true;
                    if (null != _connectButton)
                        _connectButton.setEnabled(false);

                    if (progressView == null) {
                        // Right-aligned, vertically centred, with a 20 pixel right margin, so the
                        // spinner sits at the end of the action bar.
                        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                                ActionBar.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER_VERTICAL | Gravity.RIGHT);

                        layoutParams.setMargins(0, 0, 20, 0);
                        progressView = new ProgressView(getActivity());
                        progressView.setProgressText(getResources().getString(R.string.connecting));

                        ((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(progressView, layoutParams);

                    } else {
                        // Reusing the existing view means only text and visibility change, and the
                        // action bar keeps a single custom view.
                        progressView.setProgressText(getResources().getString(R.string.connecting));
                        progressView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Undoes showProgress and showLogoutProgress: re-enables the account entry, hides the spinner
     * and clears the flag that blocks the onResume rebuild. A missing entry or view is skipped.
     */
    public void hideProgress() {
        try {
            if (null != getActivity()) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (null != _connectButton)
                            _connectButton.setEnabled(true);

                        if (progressView!=null)
                            progressView.setVisibility(View.GONE);

                        isProgressSpinnerShowing = false;
                    }
                });
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Same steps as showProgress but with the disconnecting text; the progress view is shared
     * between the two.
     */
    protected void showLogoutProgress() {

        if (null != getActivity()) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    isProgressSpinnerShowing = true;
                    if (null != _connectButton)
                        _connectButton.setEnabled(false);

                    if (progressView == null) {
                        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                                ActionBar.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER_VERTICAL | Gravity.RIGHT);

                        layoutParams.setMargins(0, 0, 20, 0);
                        progressView = new ProgressView(getActivity());
                        progressView.setProgressText(getResources().getString(R.string.disconnecting));

                        ((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(progressView, layoutParams);

                    } else {
                        progressView.setProgressText(getResources().getString(R.string.disconnecting));
                        progressView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    
    /**
     * A configuration must exist before createPreferenceHierarchy, which reads its configured flag
     * and its id for every key. When the app has none, the service's stored configurations are
     * deleted and a fresh unconfigured default is created. The autologin argument is only recorded
     * here; onResume acts on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        service = PhotoSyncApp.getApp().getSettingsService();
        serviceConfiguration = PhotoSyncApp.getApp().getSettingsServiceConfiguration();
        if (serviceConfiguration == null) {
            AppPreferences.INSTANCE.deleteConfigurationsForService(service);
            createNewServiceConfiguration();
        }
        
        // Installs root once; later rebuilds change this same screen in place.
        setPreferenceScreen(createPreferenceHierarchy());
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("autologin")) {
                autologin = bundle.getBoolean("autologin", false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Up/Home is passed to SettingsActivity.popOrClose; the cast expects the host activity to be a
     * SettingsActivity.
     */
    public boolean onOptionsItemSelected (MenuItem item) {
    
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {

            // Respond to the action bar's Up/Home button
            SettingsActivity activity = (SettingsActivity)getActivity();
            activity.popOrClose();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Customize a key to be unique and persistent for a certain service
     * 
     * @param key
     * @return unique key
     */
    private String customizeKey(String key) {
        // Prefixes the key with the configuration id, for example id 3 and
        // PREF_KEY_FACEBOOK_SORT_FILES give 3_PREF_KEY_FACEBOOK_SORT_FILES.
        return String.format("%1$d_%2$s", serviceConfiguration.getId(), key);
    }

    /**
     * Both outcomes clear the client session and rebuild the screen. On failure, the service's
     * configurations are also deleted and serviceConfiguration is replaced by a new unconfigured
     * default, so the rebuilt screen shows the authorize entry.
     */
    private void logout(){
        FacebookRESTClient.getInstance(serviceConfiguration).logout(new FacebookRESTClient.LogoutListener() {
            @Override
            public void onLogoutSuccess() {
                FacebookRESTClient.getInstance(serviceConfiguration).clearSession();
                hideProgressAndRebuild();
            }

            @Override
            public void onLogoutFailure(int logoutStatusCode, String errorMessage) {
                FacebookRESTClient.getInstance(serviceConfiguration).clearSession();
                AppPreferences.INSTANCE.deleteConfigurationsForService(service);
                createNewServiceConfiguration();
                hideProgressAndRebuild();
            }
        });
    }
    
    /**
     * Initializes the SDK, registers a fresh callback manager with LoginManager, and requests the
     * user_photos and user_videos read permissions with this fragment as caller. The SDK result
     * comes back through onActivityResult into callbackManager. Success then runs the
     * FacebookRESTClient login. Every path, whether success, failure, cancel or error, ends in
     * hideProgressAndRebuild, so the spinner never stays up.
     */
    private void login(){

        FacebookSdk.sdkInitialize(PhotoSyncApp.getAppContext());

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // SDK success alone is not enough; the client login must also succeed
                        // before a transfer can start.
                        FacebookRESTClient.getInstance(serviceConfiguration).login(new FacebookRESTClient.FacebookLoginListener() {

                            @Override
                            public void onFacebookLoginSuccess() {
                                // The rebuild is posted to the UI thread; the transfer check below
                                // uses the host activity directly.
                                hideProgressAndRebuild();
                                // If the settings activity was opened to send to or receive from a
                                // service not yet configured, this configuration becomes the
                                // active one and the transfer starts right away.
                                if (((SettingsActivity)getActivity()).sendToUnconfiguredService() || ((SettingsActivity)getActivity()).receiveFromUnconfiguredService()) {
                                    PhotoSyncApp.getApp().setActiveServiceConfiguration(serviceConfiguration);
                                    ((SettingsActivity)getActivity()).startTransfer();
                                }
                            }

                            @Override
                            public void onFacebookLoginFailure(int code, String error) {
                                hideProgressAndRebuild();
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        hideProgressAndRebuild();
                        Log.v(TAG, "onCancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        hideProgressAndRebuild();
                        Log.v(TAG, "onError");
                    }
                });

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_photos", "user_videos"));
    }
    
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Result codes 7100 and 7101 are the yes and no codes that the delete-after-transfer
        // listener passes to alertDialog, and 2943 is the request code checked for that answer.
        if (requestCode == 2943) {
            if (resultCode == 7100) {
                // Positive button pressed
                
                PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, "pref_key_delete_after_transfer", true);
                // Yes stores true for this configuration and persists it. The switch was not
                // changed by its listener, which returned false.
                serviceConfiguration.save();
            } else if (resultCode == 7101) {
                // Negative button pressed
                
                PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, "pref_key_delete_after_transfer", false);
                serviceConfiguration.save();
            }
        }
        
        // Every result, including the dialog answer, is still handed to the base class and then to
        // the login callback manager.
        super.onActivityResult(requestCode, resultCode, data);
        // only set once login() has been started
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * populate a service configuration with default settings
     */
    protected void createNewServiceConfiguration() {
        
        serviceConfiguration = new ServiceConfiguration(0L, -1, true, true, 1024, false, true, false, false, "%DP/%FP", "",
                                                            true, false, false, "%1$s.%2$s", 0, 0, "", 80, "", "", "", false, "name_asc", "", "", "", "", "",
                                                            PhotoSyncApp.getAppContext().getResources().getString(R.string.facebook), service.getConfigurationCount() + 1, "",
                                                            0, "", "", "", "", false);
        
        // Unconfigured makes createPreferenceHierarchy show only the account category and the
        // authorize entry.
        serviceConfiguration.setConfigured(false);
        serviceConfiguration.save();
        
        PhotoSyncApp.getApp().setSettingsServiceConfiguration(serviceConfiguration);
        // Added to the in-memory list before service.save, so the saved service includes the new
        // configuration.
        service.configurations.add(serviceConfiguration);
        service.save();
        // After the service is stored with the new configuration, the settings service is looked
        // up again by id so it matches the stored data.
        PhotoSyncApp.getApp().setSettingsService(AppPreferences.INSTANCE.serviceWithId(serviceConfiguration.service.getTargetId()));
    }
    
    /**
     * Unconfigured: an account category and an authorize entry that starts login. Configured: a
     * logout entry titled with the account's display name, then the options, transfer and view
     * settings. Returns root, which is the same object on every call.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        
        if (root != null) {
            // removeAll keeps the installed screen object, so setPreferenceScreen need not be
            // called again after a rebuild.
            root.removeAll();
        } else {
            root = getPreferenceManager().createPreferenceScreen(getActivity());
        }
        
        PreferenceCategory category = new PreferenceCategory(getActivity());
        category.setTitle(R.string.facebook_account);
        root.addPreference(category);

        if (serviceConfiguration.isConfigured()) {
            
            PreferenceScreen authorizeScreen = getPreferenceManager().createPreferenceScreen(getActivity());
            // Authorize and logout entries share this key, so findPreference on it returns
            // whichever one the current hierarchy holds.
            authorizeScreen.setKey(customizeKey(PREF_KEY_FACEBOOK_SERVICE_AUTHORIZE));
            // logout_user is a format string that receives the client's display name.
            authorizeScreen.setTitle(String.format(getResources().getString(R.string.logout_user), FacebookRESTClient.getInstance(serviceConfiguration).getDisplayName()));
            
            authorizeScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Remembered so the progress methods can disable and re-enable the entry that
                    // was tapped.
                    _connectButton = preference;
                    showLogoutProgress();
                    logout();
                    return true;
                }
            });
            
            // The entry's layout follows the app theme, with a dark or light variant for both the
            // delete and the add styles.
            if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
                authorizeScreen.setLayoutResource(R.layout.preference_delete_dark);
            } else {
                authorizeScreen.setLayoutResource(R.layout.preference_delete_light);
            }

            root.addPreference(authorizeScreen);
            
        } else {
            
            PreferenceScreen authorizeScreen = getPreferenceManager().createPreferenceScreen(getActivity());
            authorizeScreen.setKey(customizeKey(PREF_KEY_FACEBOOK_SERVICE_AUTHORIZE));
            authorizeScreen.setTitle(R.string.authorize);

            authorizeScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    _connectButton = preference;
                    showProgress();
                    login();
                    return true;
                }
            });

            if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
                authorizeScreen.setLayoutResource(R.layout.preference_add_dark);
            } else {
                authorizeScreen.setLayoutResource(R.layout.preference_add_light);
            }
            
            root.addPreference(authorizeScreen);
        }
        
        if (serviceConfiguration.isConfigured()) {
            
            // Each helper adds its own category to root and fills it before returning it.
            root.addPreference(targetFolderCategory(root));
            
            root.addPreference(transferSettingsCategory(root));
            
            PreferenceCategory category2 = new PreferenceCategory(getActivity());
            category2.setTitle(R.string.view_settings);
            root.addPreference(category2);
            
            // The summary shows the string resource whose name is the stored sort value; name_asc,
            // for example, resolves to the resource named name_asc.
            MaterialListPreference sortFiles = new MaterialListPreference(getActivity());
            sortFiles.setLayoutResource(R.layout.preference_custom);
            sortFiles.setKey(customizeKey(PREF_KEY_FACEBOOK_SORT_FILES));
            sortFiles.setTitle(R.string.sort_files);
            sortFiles.setEntries(R.array.sort_files_entries);
            sortFiles.setEntryValues(R.array.sort_files_values);
            sortFiles.setDialogTitle(R.string.sort_files);
            sortFiles.setValue(serviceConfiguration.getSortFiles());
            sortFiles.setSummary(getTranslationForSortFiles(serviceConfiguration.getSortFiles()));
            
            if (serviceConfiguration.isConfigured() == false) {
                sortFiles.setEnabled(false);
            }

            root.addPreference(sortFiles);
            
        }
        
        return root;
    }
    
    /**
     * Adds an options category with two entries: the destination folder, which opens
     * FolderBrowserActivity showing FacebookFolderBrowserFragment, and the select-before-transfer
     * switch, set from the configuration.
     */
    public PreferenceCategory targetFolderCategory(PreferenceScreen root) {
        PreferenceCategory category3 = new PreferenceCategory(getActivity());
        category3.setTitle(R.string.options);
        root.addPreference(category3);
        
        // The folder summary is filled in later by populateSettings from the client's
        // pref-targetfoldername value.
        CustomPreference destinationPreference = new CustomPreference(getActivity());
        destinationPreference.setKey(customizeKey(PREF_KEY_FACEBOOK_DESTINATION_FOLDER));
        destinationPreference.setTitle(R.string.destination_folder);
        destinationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                
                // Start folder browser
                Intent intent = new Intent(getActivity(), FolderBrowserActivity.class);
                intent.putExtra("fragment", "com.elsavo.photosync.services.facebook.FacebookFolderBrowserFragment");
                intent.putExtra("isStartedForResult", Boolean.valueOf(true));
                intent.putExtra("gallery", "1");
                startActivity(intent);
                
                return false;
            }
        });
        if (serviceConfiguration.isConfigured() == false) {
            destinationPreference.setEnabled(false);
        }
        category3.addPreference(destinationPreference);
        
        CustomSwitchPreference selectFolderPreference = new CustomSwitchPreference(getActivity());
        selectFolderPreference.setKey(customizeKey(PREF_KEY_FACEBOOK_SELECT_BEFORE_TRANSFER));
        selectFolderPreference.setTitle(R.string.select_before_transfer);
        // The switch starts from the configuration. Toggling it reaches onSharedPreferenceChanged,
        // which writes the value back into the configuration.
        selectFolderPreference.setChecked(serviceConfiguration.getSelectFolder());

        if (serviceConfiguration.isConfigured() == false) {
            selectFolderPreference.setEnabled(false);
        }

        category3.addPreference(selectFolderPreference);
        
        return category3;
    }

    /**
     * Adds a transfer settings category holding the file name entry. The WiFi, cellular,
     * delete-after-transfer and allow-overwrite entries are added to root itself, after that
     * category.
     */
    public PreferenceCategory transferSettingsCategory(PreferenceScreen root) {
        PreferenceCategory category2 = new PreferenceCategory(getActivity());
        category2.setTitle(R.string.transfer_settings);
        root.addPreference(category2);
        
        // file name preference
        CustomPreference filenamePreference = new CustomPreference(getActivity());
        filenamePreference.setKey(customizeKey(PREF_KEY_FACEBOOK_FILE_NAMES));
        filenamePreference.setTitle(R.string.file_names);
        filenamePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                
                SettingsActivity activity = (SettingsActivity)getActivity();
                // Each sub-screen is pushed by class name through SettingsActivity; no extras are
                // passed.
                activity.pushPreferenceFragmentWithClassname("com.elsavo.photosync.services.ServiceSettingsFilenamesFragment", null, null);

                return true;
            }
        });
        
        // Summary previews the configuration's filename pattern applied to
        // PhotoSyncPrefs.EXAMPLE_FILENAME, using the configuration's file extension setting, which
        // defaults to original.
        String sampleFilename = PhotoSyncPrefs.getInstance().replaceFilenamePlaceholdersPreviewWithFilename(serviceConfiguration.getFilenameType(), PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"));
        filenamePreference.setSummary(sampleFilename);
        if (serviceConfiguration.isConfigured() == false) {
            filenamePreference.setEnabled(false);
        }
        category2.addPreference(filenamePreference);
        
        CustomPreference wifiPreference = new CustomPreference(getActivity());
        wifiPreference.setKey(customizeKey(PREF_KEY_FACEBOOK_WIFI_SETTINGS));
        wifiPreference.setTitle(R.string.wifi);
        wifiPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {

                
                SettingsActivity activity = (SettingsActivity)getActivity();
                activity.pushPreferenceFragmentWithClassname("com.elsavo.photosync.services.ServiceSettingsWiFiFragment", null, null);

                return true;
            }
        });
        if (serviceConfiguration.isConfigured() == false) {
            wifiPreference.setEnabled(false);
        }
        root.addPreference(wifiPreference);
        
        CustomPreference cellularPreference = new CustomPreference(getActivity());
        cellularPreference.setKey(customizeKey(PREF_KEY_FACEBOOK_CELLULAR_SETTINGS));
        cellularPreference.setTitle(R.string.cellular);
        cellularPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {

                SettingsActivity activity = (SettingsActivity)getActivity();
                activity.pushPreferenceFragmentWithClassname("com.elsavo.photosync.services.ServiceSettingsCellularFragment", null, null);

                return true;
            }
        });
        if (serviceConfiguration.isConfigured() == false) {
            cellularPreference.setEnabled(false);
        }
        root.addPreference(cellularPreference);
        
        CustomSwitchPreference deleteAfterTransferPref = new CustomSwitchPreference(getActivity());
        // Turning the switch on shows a yes/no warning and returns false, so the switch stays off
        // until onActivityResult stores the answer. Turning it off is accepted at once and then
        // reaches onSharedPreferenceChanged.
        deleteAfterTransferPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean b = (boolean) newValue;
                if (b) {
                    PhotoSyncApp.getApp().alertDialog(FacebookSettingsFragment.this, PhotoSyncApp.getApp().getString(R.string.delete_after_transfer), PhotoSyncApp.getApp().getString(R.string.delete_after_transfer_warning), PhotoSyncApp.getApp().getString(R.string.yes), 7100, PhotoSyncApp.getApp().getString(R.string.no), 7101, 0);
                    return false;
                } else {
                    return true;
                }
            }
        });

        deleteAfterTransferPref.setKey(customizeKey("pref_key_delete_after_transfer"));
        deleteAfterTransferPref.setTitle(R.string.delete_after_transfer);
        deleteAfterTransferPref.setSummary(R.string.delete_after_transfer_desc);
        deleteAfterTransferPref.setChecked(PhotoSyncPrefs.getInstance().getBooleanPreference(serviceConfiguration, "pref_key_delete_after_transfer"));
        root.addPreference(deleteAfterTransferPref);

        CustomSwitchPreference allowOverwritePref = new CustomSwitchPreference(getActivity());
        allowOverwritePref.setKey(customizeKey("pref_key_allow_overwrite"));
        allowOverwritePref.setTitle(R.string.allow_overwrite);
        allowOverwritePref.setSummary(R.string.allow_overwrite_desc);
        // The per-configuration value falls back to the global pref_key_allow_overwrite, which
        // itself defaults to true.
        allowOverwritePref.setChecked(PhotoSyncPrefs.getInstance().getBooleanPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getInstance().getBoolPreference("pref_key_allow_overwrite", true)));
        root.addPreference(allowOverwritePref);

        
        return category2;
    }
    
    /**
     * Resolves a string resource whose name equals the stored value. getIdentifier returns 0 when
     * no such resource exists, and getString then throws Resources.NotFoundException.
     */
    private String getTranslationForSortFiles(String stringToTranslate) {
        String packageName = getActivity().getPackageName();
        int resId = getResources().getIdentifier(stringToTranslate, "string", packageName);
        String translatedString = getResources().getString(resId);
        
        return translatedString;
    }
    
    /**
     * Runs after onCreate has built the hierarchy, so populateSettings can find its entries.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateSettings();

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // The title is the service title in lower case, passed through
        // PhotoSyncPrefs.translateString.
        actionBar.setTitle(PhotoSyncPrefs.getInstance().translateString(service.getTitle().toLowerCase()));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The custom view flag must be set for the progress view that showProgress installs to
        // appear.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM);

        // Listens on the default shared preferences; onResume registers again on the screen's own
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // While a login or logout is in flight, the screen is not rebuilt. Rebuilding removes
        // every preference and would leave _connectButton pointing at a detached entry.
        // hideProgressAndRebuild rebuilds once the request ends.
        if ( ! isProgressSpinnerShowing) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createPreferenceHierarchy();
                        populateSettings();
                    }
                });
            }
        }

        // Registers on the screen's shared preferences; onPause removes this registration.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        if (autologin) {
            // Cleared before login, so a later resume does not log in again.
            autologin = false;
            // Finds whichever account entry the rebuilt hierarchy holds, so showProgress can
            // disable it.
            _connectButton = findPreference(customizeKey(PREF_KEY_FACEBOOK_SERVICE_AUTHORIZE));
            showProgress();
            login();
        }
    }

    // Named apart from PhotoSyncPreferenceFragment's final hideProgressAndUpdate, which does not
    // rebuild this screen's own hierarchy.
    public void hideProgressAndRebuild() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // hideProgress comes first so the progress flag is cleared. Then the hierarchy
                    // is rebuilt and refilled to match the configuration's current state.
                    hideProgress();
                    createPreferenceHierarchy();
                    populateSettings();
                }
            });
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Stops listening and persists PhotoSyncPrefs, so edits made on this screen are kept.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        
        PhotoSyncPrefs.getInstance().save();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        
        // Only keys built by customizeKey for this configuration are copied into it. Any change,
        // including one to another key, leads to serviceConfiguration.save while a configuration
        // is set. Only NumberFormatException is caught.
        try {
            // May be null for keys that are not on the screen; it is only used in the sort branch,
            // whose entry exists when the configuration is configured.
            Preference pref = findPreference(key);
            
            if (serviceConfiguration != null) {
                if (key.equals(customizeKey(PREF_KEY_FACEBOOK_SELECT_BEFORE_TRANSFER))) {
                    // "select folder before each transfer" was changed
                    serviceConfiguration.setSelectFolder(PhotoSyncPrefs.getInstance().getBoolPreference(key, false));
                    
                } else if (key.equals(customizeKey(PREF_KEY_FACEBOOK_SORT_FILES))) {
                    // Sort files changed
                    String sortFiles = PhotoSyncPrefs.getInstance().getStringPreference(key, "name_asc");
                    // The new value is stored on the configuration, and the summary is
                    // re-translated from it; name_asc is the default when nothing is stored.
                    serviceConfiguration.setSortFiles(sortFiles);
                    pref.setSummary(getTranslationForSortFiles(sortFiles));
                    
                } else if (key.equals(customizeKey("pref_key_delete_after_transfer"))) {
                    // delete after transfer
                    PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, "pref_key_delete_after_transfer", PhotoSyncPrefs.getInstance().getBoolPreference(key, false));

                } else if (key.equals(customizeKey("pref_key_allow_overwrite"))) {
                    // allow overwrite after transfer
                    PhotoSyncPrefs.getInstance().setPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getInstance().getBoolPreference(key, false));

                }
                
                // save the modifications of this serviceConfiguration
                serviceConfiguration.save();
            }
            
        } catch (NumberFormatException nfe) {
        }
        
    }
    
    /**
     * Populates the preferences with linked summary texts if they are selected
     */
    public void populateSettings() {
        
        // The entries looked up below exist only in the configured hierarchy, so without this
        // return findPreference would give null. Each entry's enabled state, value and summary are
        // refreshed from the configuration.
        if (serviceConfiguration.isConfigured() == false) {
            return;
        }
        
        Preference pref;
        
        pref = findPreference(customizeKey(PREF_KEY_FACEBOOK_DESTINATION_FOLDER));
        if (serviceConfiguration.isConfigured() == false) {
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
        }
        // Shows the folder name that the client keeps under pref-targetfoldername.
        pref.setSummary(FacebookRESTClient.getInstance(serviceConfiguration).getStringPreference("pref-targetfoldername"));

        // Keeps the stored value under the customized key equal to the configuration's, so the
        // switch and later change events agree.
        PhotoSyncPrefs.getInstance().setBoolPreference(customizeKey(PREF_KEY_FACEBOOK_SELECT_BEFORE_TRANSFER), serviceConfiguration.getSelectFolder());

        pref = findPreference(customizeKey(PREF_KEY_FACEBOOK_SELECT_BEFORE_TRANSFER));
        if (serviceConfiguration.isConfigured() == false) {
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
        }
        ((CustomSwitchPreference) pref).setChecked(serviceConfiguration.getSelectFolder());
        
        pref = findPreference(customizeKey(PREF_KEY_FACEBOOK_FILE_NAMES));
        if (serviceConfiguration.isConfigured() == false) {
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
        }

        // Same preview as the one built in transferSettingsCategory, recomputed so that changes
        // made on the file name screen show up.
        String sampleFilename = PhotoSyncPrefs.getInstance().replaceFilenamePlaceholdersPreviewWithFilename(serviceConfiguration.getFilenameType(), PhotoSyncPrefs.EXAMPLE_FILENAME, PhotoSyncPrefs.getInstance().getStringPreference(serviceConfiguration, "pref_key_file_extension", "original"));
        pref.setSummary(sampleFilename);
        
        // Stores the sort value under the customized key before the list entry is updated, so the
        // stored preference matches the configuration.
        PhotoSyncPrefs.getInstance().setStringPreference(customizeKey(PREF_KEY_FACEBOOK_SORT_FILES), serviceConfiguration.getSortFiles());
        pref = findPreference(customizeKey(PREF_KEY_FACEBOOK_SORT_FILES));
        if (serviceConfiguration.isConfigured() == false) {
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
        }
        ((MaterialListPreference) pref).setValue(serviceConfiguration.getSortFiles());
        pref.setSummary(getTranslationForSortFiles(serviceConfiguration.getSortFiles()));
        
        // Wifi settings
        pref = findPreference(customizeKey(PREF_KEY_FACEBOOK_WIFI_SETTINGS));
        if (serviceConfiguration.isConfigured() == false) {
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
        }
        // Summary describes the quality and video settings for WiFi, as computed by PhotoSyncPrefs
        // for this configuration.
        pref.setSummary(PhotoSyncPrefs.getInstance().getQualityAndVideoSummaryWifi(serviceConfiguration));
        
        // Cellular settings
        pref = findPreference(customizeKey(PREF_KEY_FACEBOOK_CELLULAR_SETTINGS));
        if (serviceConfiguration.isConfigured() == false) {
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
        }
        // Summary describes the cellular quality and video settings, computed the same way.
        pref.setSummary(PhotoSyncPrefs.getInstance().getQualityAndVideoSummaryCellular(serviceConfiguration));

        // Unlike the entries above, the two switches are checked for null before they are used.
        pref = findPreference(customizeKey("pref_key_delete_after_transfer"));
        if (pref != null) {

            if (serviceConfiguration.isConfigured() == false) {
                pref.setEnabled(false);
            } else {
                pref.setEnabled(true);
            }
            ((CustomSwitchPreference) pref).setChecked(PhotoSyncPrefs.getInstance().getBooleanPreference(serviceConfiguration, "pref_key_delete_after_transfer", false));

        }

        pref = findPreference(customizeKey("pref_key_allow_overwrite"));
        if (pref != null) {

            if (serviceConfiguration.isConfigured() == false) {
                pref.setEnabled(false);
            } else {
                pref.setEnabled(true);
            }
            ((CustomSwitchPreference) pref).setChecked(PhotoSyncPrefs.getInstance().getBooleanPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getInstance().getBoolPreference("pref_key_allow_overwrite", true)));

        }

    }
}
