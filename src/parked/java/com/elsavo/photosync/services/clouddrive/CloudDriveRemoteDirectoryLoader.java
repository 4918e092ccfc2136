/*
 * Background task that loads one Cloud Drive folder for a RemoteFileBrowserFragment. The first run
 * asks the client for changes before loading; later runs only load. Entries are filtered by the
 * configured filter, sorted with the loader's compare method, and handed to the fragment in
 * onPostExecute. A 401 or 403 withholds that handoff and starts re-authentication through the
 * fragment, exchanging the returned code for a new token. The loader also keeps the directory
 * history, a list whose last entry is the folder to load, restored from the JSON path history in
 * the configuration.
 */
package com.elsavo.photosync.services.clouddrive;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.activities.OAuthLoginActivity;
import com.elsavo.photosync.dao.gen.ServiceConfiguration;
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;
import com.elsavo.photosync.services.RemoteDirectoryLoadException;
import com.elsavo.photosync.services.RemoteFileLoaderAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDriveRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {

    private static final String TAG = CloudDriveRemoteDirectoryLoader.class.getSimpleName();

    private CloudDriveRESTClient client;
    private ArrayList<RemoteFile> currentDirectory;
    /**
     * Set to false only after getChanges returns, so if it throws, the next run tries it again.
     */
    private boolean firstCall;
    private boolean postExecute = true;

    public CloudDriveRemoteDirectoryLoader(RemoteFileBrowserFragment caller, ServiceConfiguration serviceConfiguration) {
        super(caller, serviceConfiguration);

        client = CloudDriveRESTClient.getInstance(serviceConfiguration);
        firstCall = true;
    }

    @Override
    protected ArrayList<RemoteFile> doInBackground(Void... params) {
        Log.v(TAG, "+++ doInBackground() called! +++");
        // Reset on every run so that a run that hit an auth error does not stop the next run from
        // delivering its result.
        postExecute = true;

        try {
            if (firstCall) {
                client.getChanges();
                firstCall = false;
            }

            currentDirectory = client.loadDirectory(getPathString());
            // A successful load clears any error left by an earlier run.
            setLoaderException(null);
        } catch (RemoteDirectoryLoadException e) {
            // The exception carries its code as a string, so it is parsed before being checked
            // against 401 and 403.
            if(e != null && (Integer.parseInt(e.getCode()) == 401 || Integer.parseInt(e.getCode()) == 403)) {
                // The fragment must not get a null listing while the login runs; it is told
                // through the re-authentication callbacks instead.
                postExecute = false;

                final Intent authIntent = new Intent(PhotoSyncApp.getAppContext(), OAuthLoginActivity.class);
                authIntent.putExtra("authorization_url", client.getAuthorizationUrl());
                authIntent.putExtra("finish_url_prefix", "https://www.photosync-app.com/signin");

                // On a failed token exchange the original auth exception is stored and the
                // fragment gets a null listing, so the error is shown; a cancelled login clears
                // the error instead.
                browserFragment.handleReAuthentication(new AbstractPhotoSyncTransferClient.ReAuthenticationListener() {
                    @Override
                    public void onReAuthenticationSuccess(Intent intent, AbstractPhotoSyncTransferClient.AsyncCallListener listener) {
                        // Exchange the returned authorization code for a new access token
                        if (intent.getStringExtra("finish_url").length() > 0) {
                            Uri finishUrl = Uri.parse(intent.getStringExtra("finish_url"));
                            String code = finishUrl.getQueryParameter("code");
                            CloudDriveRESTClient client = CloudDriveRESTClient.getInstance(serviceConfiguration);
                            client.getAccessToken(code, new CloudDriveRESTClient.OAuthAccessTokenListener() {

                                @Override
                                public void onReceivedAccessToken() {
                                    if (listener != null)
                                        listener.onAsyncCallFinished();
                                }

                                @Override
                                public void onReceivedAccessTokenFailed(int errorCode, String errorMessage) {
                                    setLoaderException(e);
                                    browserFragment.loadDirectory(null);
                                }
                            });
                        }
                    }
                    @Override
                    public void onReAuthenticationFailure(AbstractPhotoSyncTransferClient.AsyncCallListener listener) {
                        setLoaderException(null);
                    }
                }, authIntent, 876);
                // The null result of this run is not an error, since the login is still running.
                setLoaderException(null);
                return null;
            } else {
                setLoaderException(e);
                return null;
            }
        }

        // process the downloaded remote entries:
        // - filter them according to the configured filter
        // - sort them
        CollectionUtils.filter(currentDirectory, new Predicate() {

            @Override
            public boolean evaluate(Object object) {
                RemoteFile remoteFile = (RemoteFile) object;
                // Folders stay whatever the filter is, so the user can still navigate.
                if (remoteFile.getIsDirectory()) return true;

                // Filter 0 keeps every file, 1 images, 2 RAW files, 3 videos and 4 JPEGs; any
                // other value keeps only folders.
                switch (serviceConfiguration.getFilter()) {
                    case 0:
                        return true;
                    case 1:
                        if (remoteFile.isImage()) return true;
                        break;
                    case 2:
                        if (remoteFile.isRAW()) return true;
                        break;
                    case 3:
                        if (remoteFile.isVideo()) return true;
                        break;
                    case 4:
                        if (remoteFile.isJPG()) return true;
                        break;
                }

                return false;
            }
        });

        Collections.sort(currentDirectory, new Comparator<RemoteFile>() {

            public int compare(RemoteFile object1, RemoteFile object2) {
                // Delegates to the loader's own compare so the ordering is defined in one place.
                return CloudDriveRemoteDirectoryLoader.this.compare(object1, object2);
            }
        });

        return currentDirectory;
    }

    protected void onPostExecute(ArrayList<RemoteFile> result) {
        if (postExecute)
            browserFragment.loadDirectory(result);
    }

    @Override
    public void initDirHistory() {
        ArrayList<RemoteFile> direntries;

        // De-serialize the JSONArray containing the cloud file objects
        // that represent the remote path history
        try {
            direntries = new ArrayList<RemoteFile>();
            // The history is stored as a JSON array of RemoteFile objects; an empty array falls
            // back to the root alone.
            JSONArray jsonDirEntries = new JSONArray(serviceConfiguration.getRemotePathHistory());
            RemoteFile file;

            for (int i = 0; i < jsonDirEntries.length(); i++) {
                JSONObject jsonDirEntry = jsonDirEntries.getJSONObject(i);
                file = new RemoteFile(jsonDirEntry);

                direntries.add(file);
            }
            if (direntries.isEmpty()) {
                direntries.add(getRoot());
            }
        } catch (JSONException e) {
            // There is an error in the remote path history json,
            // so as a safe fallback use the remote root as path
            direntries = new ArrayList<RemoteFile>();
            direntries.add(getRoot());
        }

        this.setDirHistory(direntries);
    }

    @Override
    public void changeToParentFolder() {

        // The root entry is never removed, so the history always keeps at least one folder.
        if (this.getDirHistory().size()>1) {
            // A new list is built so the stored history is not a view backed by the old list.
            this.setDirHistory(new ArrayList<RemoteFile>(this.getDirHistory().subList(0,this.getDirHistory().size()-1)));
        }
    }

    @Override
    public void changeDirectory(String path, String filename, boolean add) {
        if (filename != null && path != null) {

            if (add) {
                // Adding pushes a new directory entry built from the given id and name onto the
                // end of the history.
                JSONObject jsonFile = new JSONObject();
                try {
                    jsonFile.put("fullpath", path);
                    jsonFile.put("filename", filename);
                } catch (JSONException e) {

                }
                RemoteFile file = new RemoteFile(jsonFile);
                file.setIsDirectory(true);

                appendDirHistoryEntry(file);

            } else {
                // With no match, i equals the size and the whole history is kept.
                int i = 0;
                // Without adding, the history is cut after the first entry with the given path:
                // with [/, A, B, C] and the path of B, i is 2 and the history becomes [/, A, B].
                for (RemoteFile rf : this.getDirHistory()) {
                    if (rf.getFullpath().equals(path))
                        break;

                    i++;
                }
                // Make sure we return a copy, and not the membervariable itself
                this.setDirHistory(new ArrayList<RemoteFile>(this.getDirHistory().subList(0, Math.min(i+1, this.getDirHistory().size()))));
            }
        }

    }

    protected String getPathString() {
        // The history must not be empty; the last entry's full path is the id of the folder to
        // load.
        return getDirHistory().get(getDirHistory().size() -1).getFullpath();
    }

    protected RemoteFile getRoot() {
        // The root has path "/" and the current time as both dates, since there is no server node
        // to take them from.
        RemoteFile root = new RemoteFile("/");
        root.setIsDirectory(true);
        root.setCreationDate(new Date());
        root.setLastModificationDate(new Date());
        return root;
    }
}
