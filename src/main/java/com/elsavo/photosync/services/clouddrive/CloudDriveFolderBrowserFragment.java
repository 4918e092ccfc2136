/*
 * Lets the user browse Cloud Drive folders and pick one as the sync target. Listings and folder
 * creation go through CloudDriveRESTClient, whose listener callbacks may arrive off the UI thread,
 * so results are sorted and then handed to the adapter with runOnUiThread. A 401 or 403 starts an
 * OAuth login: the client supplies an authorization URL, OAuthLoginActivity runs under request
 * code 876, and the returned code is exchanged for a token before the listing is retried. The
 * isLoginRunning flag is shared by these steps and keeps a second login screen from opening. The
 * last entry of the history list is the folder on show.
 */
package com.elsavo.photosync.services.clouddrive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.activities.OAuthLoginActivity;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.settings.fragments.RemoteFolderListFragment;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CloudDriveFolderBrowserFragment extends RemoteFolderListFragment implements CloudDriveRESTClient.LoadDirectoryListener, CloudDriveRESTClient.CreateFolderListener {

    public static final String TAG = "CloudDriveFolderBrowserFragment";

    private CloudDriveRESTClient client;
    private boolean isLoginRunning = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void loadDirectory(boolean forceRefresh) {
        // The waiting state is shown before the request; the answer comes back through
        // onLoadDirectorySuccess or onLoadDirectoryFailure.
        startWaiting();

        if (client != null) {
            client.getDirectoryListing(getCurrentDirectory(), forceRefresh, this);
        }
    }

    @Override
    protected String getCurrentDirectory() {
        // The history must hold at least one entry; its last entry is the folder shown, and its
        // full path is the Cloud Drive node id.
        return getHistory().get(getHistory().size() - 1).getFullpath();
    }

    @Override
    public void initClientConnection() {
        if (getConfig() != null) {
            // The client field stays null without a configuration, and loadDirectory then sends no
            // request.
            client = CloudDriveRESTClient.getInstance(getConfig());
        }
    }

    @Override
    public void onCancelButtonClick(View v) {
        finishActivity(false);
    }

    @Override
    public void onOKButtonClick(View v) {
        // The chosen folder id and its display name are stored first, then history and
        // configuration are saved, and only then is the activity finished with success.
        getConfig().setTargetFolder(getCurrentDirectory());
        CloudDriveRESTClient client = CloudDriveRESTClient.getInstance(getConfig());
        client.setPreference("targetFolderName", getHistory().get(getHistory().size() - 1).getFilename());

        saveDirHistory();
        getConfig().save();

        finishActivity(true);
    }

    @Override
    public void onLoadDirectorySuccess(ArrayList<CloudDriveFile> dircontents) {

        // The listing is copied into a RemoteFile list because that is the type the adapter takes.
        final ArrayList<RemoteFile> direntries = new ArrayList<RemoteFile>(dircontents);

        Collections.sort(direntries, new Comparator<RemoteFile>() {

            @Override
            public int compare(RemoteFile object1,
                               RemoteFile object2) {

                // Names are ordered ignoring case, so "apple" sorts before "Banana".
                return object1.getFilename().compareToIgnoreCase(object2.getFilename());

            }
        });

        // The callback can come after the fragment is detached; the listing is then dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updatePathInfo();

                    getAdapter().setEntries(direntries);
                    getAdapter().notifyDataSetChanged();

                    hideRefreshStatus();
                }
            });
        }
    }

    /**
     * Request code 876 matches the one used in openLoginActivity. Each failure path clears
     * isLoginRunning so that a later 401 or 403 can open the login screen again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check which request we're responding to
        if (requestCode == 876) {
            // make sure the request was successful
            if (resultCode != Activity.RESULT_OK) {
                isLoginRunning = false;
                loadDirectoryFailure(401, String.format(getResources().getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName())); // TODO: improve error message
            } else {
                // The login activity returns the redirect URL it stopped at; its "code" query
                // parameter is the authorization code exchanged for a token.
                String finishUrlExtra = data != null ? data.getStringExtra("finish_url") : null;
                if (finishUrlExtra != null && finishUrlExtra.length() > 0) {
                    Uri finishUrl = Uri.parse(data.getStringExtra("finish_url"));
                    String code = finishUrl.getQueryParameter("code");
                    CloudDriveRESTClient client = CloudDriveRESTClient.getInstance(getConfig());
                    client.getAccessToken(code, new CloudDriveRESTClient.OAuthAccessTokenListener() {

                        @Override
                        public void onReceivedAccessToken() {
                            // The flag is cleared before the retry so that another auth failure on
                            // that listing can start a new login.
                            isLoginRunning = false;
                            // The retry forces a refresh so that no listing cached from before the
                            // login is shown.
                            CloudDriveFolderBrowserFragment.this.client.getDirectoryListing(getCurrentDirectory(), true, CloudDriveFolderBrowserFragment.this);
                        }

                        @Override
                        public void onReceivedAccessTokenFailed(int errorCode, String errorMessage) {
                            isLoginRunning = false;
                            loadDirectoryFailure(401, String.format(getResources().getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName())); // TODO: improve error message
                        }
                    });
                } else {
                    isLoginRunning = false;
                    loadDirectoryFailure(401, String.format(getResources().getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName())); // TODO: improve error message
                }
            }
        }
    }

    @Override
    public void onLoadDirectoryFailure(int code, String message) {
        // Auth errors start a login instead of showing an error; every other code is reported to
        // the user.
        if (code == 401 || code == 403) {
            login();
        } else {
            loadDirectoryFailure(code, message);
        }
    }

    protected void openLoginActivity(String authorizationUrl) {
        // Checking and setting the flag under the fragment's lock lets only the first of two
        // concurrent auth failures open the login screen.
        synchronized (this) {
            if (isLoginRunning == true) {
                return;
            } else {
                isLoginRunning = true;
            }

            Intent startWebAuth = new Intent(PhotoSyncApp.getAppContext(), OAuthLoginActivity.class);
            startWebAuth.putExtra("authorization_url", client.getAuthorizationUrl());
            startWebAuth.putExtra("finish_url_prefix", "https://www.photosync-app.com/signin");
            startActivityForResult(startWebAuth, 876);
        }
    }

    private void login() {
        CloudDriveRESTClient client = CloudDriveRESTClient.getInstance(getConfig());
        // Fetching the URL is asynchronous; a failure is shown as a listing error with the
        // client's code and message.
        client.getAuthorizationUrl(new CloudDriveRESTClient.OAuthAuthorizationListener() {

            @Override
            public void onReceivedAuthorizationURL(final String authorizationUrl) {
                openLoginActivity(authorizationUrl);
            }

            @Override
            public void onReceiveAuthrorizationURLFailed(int errorCode, String errorMessage) {
                loadDirectoryFailure(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void addNewFolderDialog() {

        final EditText input = new EditText(getActivity());
        input.setHint(R.string.enter_folder_name);

        MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.add_new_folder, null);
        DialogCustomViewExtKt.customView(dialog, null, input, true, false, true, true);
        dialog.negativeButton(R.string.cancel, null, null);
        dialog.positiveButton(R.string.ok, null, new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog dialog) {
                        Editable name = input.getText();

                        // An empty or missing name creates nothing, and the dialog just closes.
                        if (name != null && name.toString().length() > 0) {
                            createFolder(name.toString());
                        }
                        return null;
                    }
                });
        dialog.show();
    }

    public void createFolder(String name) {

        // The folder is created inside the folder on show; on success the listing is reloaded with
        // a forced refresh so the new folder appears.
        client.createFolder(getCurrentDirectory(), name, this);
    }

    @Override
    public void onCreateFolderSuccess(String entityId) {
        loadDirectory(true);
    }

    @Override
    public void onCreateFolderFailure(int errorCode, String exceptionMessage) {

        // The client reports on its own thread, which may come after the fragment is detached; the
        // error is then dropped, as a listing is.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A missing message is replaced by the generic error string.
        final String errorMsg = exceptionMessage == null ? activity.getString(R.string.error) : exceptionMessage;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PhotoSyncApp.getApp().alertDialog(activity,
                        errorMsg,
                        activity.getString(R.string.error_creating_folder),
                        activity.getString(R.string.ok), 0, null, 0, 2);
            }
        });

    }
}
