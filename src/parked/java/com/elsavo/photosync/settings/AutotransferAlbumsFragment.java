/*
 * Shows a settings screen where the user picks which albums the current auto-transfer setting
 * covers. addEntries rebuilds the whole list after each click. Two rows choose ALL or SELECTED,
 * and in SELECTED mode one row per media bucket toggles that bucket's identifier in the
 * AutotransferAlbum the fragment holds. Leaving by the back key or through the activity's close
 * callback first checks that SELECTED mode has at least one album. If it has none, an error is
 * shown and leaving is blocked; otherwise the choice is written as a string into the current
 * auto-transfer setting.
 */
package com.elsavo.photosync.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.VisualMediaStore;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.listeners.FragmentCloseListener;
import com.elsavo.photosync.media.MediaBucket;
import com.elsavo.photosync.views.CustomPreference;

import java.util.ArrayList;

public class AutotransferAlbumsFragment extends PhotoSyncPreferenceFragment implements FragmentCloseListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "AutotransferAlbumsFragment";

    private PreferenceScreen root = null;

    /**
     * Edited in place by the click handlers and written back to the auto-transfer setting only
     * when the screen closes.
     */
    private AutotransferAlbum autotransferAlbumInfo = null;

    @Override
    public void onCreate(Bundle toto) {
        super.onCreate(toto);
        setPreferenceScreen(createPreferenceHierarchy());
    }

    /**
     * Prefixes the key with the current auto-transfer setting's id, so each setting gets its own
     * key; for example, id 3 and key "abc" give "3_abc".
     */
    private String customizeKey(String key) {
        int id = PhotoSyncApp.getApp().getCurrentAutotransferSetting().getId();
        return String.format("%1$d_%2$s", id, key);
    }

    private PreferenceScreen createPreferenceHierarchy() {
        PreferenceManager prefManager = getPreferenceManager();
        root = prefManager.createPreferenceScreen(getActivity());

        root.setTitle(getResources().getString(R.string.available_albums));
        root.setKey(customizeKey("pref_key_auto_transfer_default_album"));

        root.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((SettingsActivity)getActivity()).pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.SettingsActivity$AutoTransferFragment", null, null);
                return true;
            }
        });

        ((SettingsActivity) getActivity()).setFragmentCloseListener(this);

        // Must be loaded before addEntries runs, because addEntries and every click handler read
        // it.
        autotransferAlbumInfo = PhotoSyncPrefs.getInstance().getAutotransferDefaultAlbuminfo();

        // add the initial preference entries
        addEntries();

        return root;
    }

    public void addEntries() {
        // Clears every row first, so each call rebuilds the list from the current
        // autotransferAlbumInfo alone.
        root.removeAll();

        // add the header for the selectable albums
        PreferenceCategory targetCategory = new PreferenceCategory(getActivity());
        targetCategory.setTitle(R.string.album_selection);
        root.addPreference(targetCategory);

        // add the two top-level options
        addSelectionToAlbumsScreen(root,"all", getResources().getString(R.string.all), autotransferAlbumInfo.getAutotransferAlbumType() == AutotransferAlbum.ALBUM_TYPE_ALL);
        addSelectionToAlbumsScreen(root,"selected", getResources().getString(R.string.selected_albums), autotransferAlbumInfo.getAutotransferAlbumType() == AutotransferAlbum.ALBUM_TYPE_SELECTED);

        if (autotransferAlbumInfo.getAutotransferAlbumType() == AutotransferAlbum.ALBUM_TYPE_SELECTED) {
            // list every album so it can be selected
            PreferenceCategory targetCategory2 = new PreferenceCategory(getActivity());
            targetCategory2.setTitle(R.string.selected_albums);
            root.addPreference(targetCategory2);

            // Every bucket gets a row, and its icon shows whether its identifier is in the
            // selection.
            for (MediaBucket mediaBucket : VisualMediaStore.INSTANCE.getAllMediaBuckets()) {
                addPreferenceToAlbumsScreen(root, mediaBucket, autotransferAlbumInfo.getAlbumIdentifiers());
            }
        }
    }

    private void addSelectionToAlbumsScreen(final PreferenceScreen preferenceScreen, final String identifier, String title, boolean selected) {
        final CustomPreference preference = new CustomPreference(getActivity());
        preference.setKey(identifier);
        preference.setTitle(title);
        preference.setLayoutResource(R.layout.preference_custom_with_icon);
        // Unselected rows get the empty icon; selected rows get the dark or light theme icon.
        if (!selected) {
            preference.setIcon(R.drawable.item_visible_null);
        } else if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
            preference.setIcon(R.drawable.item_visible_dark);
        } else {
            preference.setIcon(R.drawable.item_visible_light);
        }

        preference.setOnClickClistener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the type changes and the album list is kept, so switching back to SELECTED
                // restores the earlier picks.
                if(preference.getKey().equals("all")) {
                    autotransferAlbumInfo.setAutotransferAlbumType(AutotransferAlbum.ALBUM_TYPE_ALL);
                } else {
                    autotransferAlbumInfo.setAutotransferAlbumType(AutotransferAlbum.ALBUM_TYPE_SELECTED);
                }

                // The rebuild goes through runOnUIThread. Afterwards the list shows the new type
                // and, for SELECTED, the album rows.
                PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        addEntries();
                    }
                });
            }
        });

        preferenceScreen.addPreference(preference);

    }

    private void addPreferenceToAlbumsScreen(PreferenceScreen preferenceScreen, final MediaBucket mediaBucket,
                                             ArrayList<String> selectedAlbumIdentifiers) {
        final CustomPreference thisPref = new CustomPreference(getActivity());
        thisPref.setLayoutResource(R.layout.preference_custom_with_icon);
        // Keys use the "p:" path form that fromString stores, so contains and toggleIdentifier
        // compare like strings.
        String identifierForBucket = AutotransferAlbum.identifierFromMediaBucket(mediaBucket);
        thisPref.setKey(identifierForBucket);
        thisPref.setTitle(mediaBucket.getDisplayName());
        thisPref.setSummary(mediaBucket.getBucketPath());
        if (!selectedAlbumIdentifiers.contains(identifierForBucket)) {
            thisPref.setIcon(R.drawable.item_visible_null);
        } else if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
            thisPref.setIcon(R.drawable.item_visible_dark);
        } else {
            thisPref.setIcon(R.drawable.item_visible_light);
        }

        thisPref.setOnClickClistener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is the bucket's identifier, so a click adds or removes exactly this
                // bucket.
                autotransferAlbumInfo.toggleIdentifier(thisPref.getKey());

                PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        addEntries();
                    }
                });
            }
        });

        preferenceScreen.addPreference(thisPref);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        actionBar.setTitle(getResources().getString(R.string.available_albums));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Taking focus lets the view receive the key events that the back-key handler below relies
        // on.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Action value 1 is KeyEvent.ACTION_UP, so the check runs only when the key is
                // released.
                if (event.getAction() == 1) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // SELECTED with no albums is refused. The error dialog is shown and
                        // returning true consumes the back press, so the screen stays open.
                        if(autotransferAlbumInfo.getAutotransferAlbumType() == AutotransferAlbum.ALBUM_TYPE_SELECTED && autotransferAlbumInfo.getAlbumIdentifiers().size() == 0) {
                            PhotoSyncApp.getApp().alertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.error_no_album_selection), getResources().getString(R.string.cancel), 0, null, 0, 2);
                            return true;
                        } else {
                            // Otherwise the choice is stored as JSON text and the close listener
                            // is cleared; returning false lets the back press go on.
                            PhotoSyncApp.getApp().getCurrentAutotransferSetting().setDefaultAlbum(autotransferAlbumInfo.toString());
                            ((SettingsActivity)getActivity()).setFragmentCloseListener(null);
                        }
                    }
                }

                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Calls save on the shared PhotoSyncPrefs instance each time the fragment pauses.
        PhotoSyncPrefs.getInstance().save();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        findPreference(key);
    }

    @Override
    public boolean onFragmentClose() {
        if(autotransferAlbumInfo.getAutotransferAlbumType() == AutotransferAlbum.ALBUM_TYPE_SELECTED && autotransferAlbumInfo.getAlbumIdentifiers().size() == 0) {
            PhotoSyncApp.getApp().alertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.error_no_album_selection), getResources().getString(R.string.cancel), 0, null, 0, 2);
            return false;
        } else {
            PhotoSyncApp.getApp().getCurrentAutotransferSetting().setDefaultAlbum(autotransferAlbumInfo.toString());
            ((SettingsActivity) getActivity()).setFragmentCloseListener(null);
        }

        return true;
    }
}
