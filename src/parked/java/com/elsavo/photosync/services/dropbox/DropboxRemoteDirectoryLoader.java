/*
 * Loads a Dropbox folder listing in the background and hands it to the browser fragment. The path
 * comes from the directory history, the listing is fetched through the shared client, and then it
 * is filtered by the configured filter and sorted with the inherited comparison. A 401 response
 * starts an OAuth re-login through the fragment instead of delivering a result. The history
 * methods change what getPathString reads, so they must run before the task executes.
 */
package com.elsavo.photosync.services.dropbox;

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

public class DropboxRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {
	private static final String TAG = DropboxRemoteDirectoryLoader.class.getSimpleName();
	
	private ArrayList<RemoteFile> currentDirectory;
	private DropboxRESTClient client;
	/**
	 * Set false only when a 401 starts re-login, so onPostExecute does not push a null listing
	 * while the login is pending; reset at the start of every run.
	 */
	private boolean postExecute = true;
	private boolean reAuthenticate = false;

	public DropboxRemoteDirectoryLoader(RemoteFileBrowserFragment browser, ServiceConfiguration sc) {
		super(browser, sc);
		client = DropboxRESTClient.getInstance(sc);
	}
	
	protected String getPathString() {
		String pathString = "";
		for (RemoteFile file : getDirHistory()) {
			// Joins the filename of each history entry in order, each followed by a slash.
			pathString = pathString + file.getFilename() + "/";
		}
		// For a root named "/" followed by "Photos", the join gives "//Photos/", and this turns it
		// into "/Photos/".
		pathString = pathString.replace("//", "/");
		return pathString;
	}

	protected RemoteFile getRoot() {
		RemoteFile root = new RemoteFile("/");
		root.setIsDirectory(true);
		root.setCreationDate(new Date());
		root.setLastModificationDate(new Date());
		return root;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected ArrayList<RemoteFile> doInBackground(Void... arg0) {
		postExecute = true;
		
		Log.v(TAG,"+++ doInBackground() called! +++");
		
		try {
			// try to load the actual directory from the server
			currentDirectory = client.loadDirectory(getPathString());
			setLoaderException(null);
		} catch (final RemoteDirectoryLoadException e) {
			// Only a 401 leads to re-login; any other code is stored as the loader exception and
			// the null result reaches the fragment.
			if (Integer.parseInt(e.getCode()) == 401) {
				postExecute = false;
				Intent intent = new Intent(PhotoSyncApp.getAppContext(), OAuthLoginActivity.class);
				intent.putExtra("authorization_url", client.getAuthorizationUrl());
				intent.putExtra("finish_url_prefix", "https://www.photosync-app.com/redirect");

				browserFragment.handleReAuthentication(new AbstractPhotoSyncTransferClient.ReAuthenticationListener() {
					@Override
					public void onReAuthenticationSuccess(Intent returnIntent, final AbstractPhotoSyncTransferClient.AsyncCallListener listener) {
						// The "code" query parameter of the redirect URL is exchanged for an
						// access token, and on success the caller's listener is told the call
						// finished.
						if (returnIntent.getStringExtra("finish_url").length() > 0) {
							String finishUrl = returnIntent.getStringExtra("finish_url");
							Uri uri = Uri.parse(finishUrl);
							String code = uri.getQueryParameter("code");

							DropboxRESTClient client = DropboxRESTClient.getInstance(serviceConfiguration);
							client.getAccessToken(code, new AbstractPhotoSyncTransferClient.OAuthAccessTokenListener() {

								@Override
								public void onReceivedAccessToken() {
									if (listener != null) {
										listener.onAsyncCallFinished();
									}
								}

								@Override
								public void onReceivedAccessTokenFailed(
										int statusCode, String statusMessage) {
									// Token exchange failed, so the original 401 exception is kept
									// and the fragment is given a null listing directly, since
									// onPostExecute skipped it.
									setLoaderException(e);
									browserFragment.loadDirectory(null);
								}
								
							});
						}
					}
	
					@Override
					public void onReAuthenticationFailure(
							AbstractPhotoSyncTransferClient.AsyncCallListener listener) {
						setLoaderException(null);
					}
				}, intent, 876);
				// No exception is recorded here because the pending re-login, not onPostExecute,
				// decides what the fragment sees.
				setLoaderException(null);
				return null;
			} else {
				setLoaderException(e);
				return null;
			}
		}

		// Directories always pass. Filter values 1 to 4 keep only files of one kind, 0 keeps every
		// file, and any other value drops every file.
		CollectionUtils.filter(currentDirectory, new Predicate() {
		    public boolean evaluate(Object o) { 
		    	RemoteFile currentObject = (RemoteFile)o;
				if (currentObject.getIsDirectory()) {
					return true;
				}

				switch (serviceConfiguration.getFilter()) {
					case 1:
						// images only
						if (currentObject.isImage()) {
							return true;
						}
						break;
					case 2:
						// RAW images only
						if (currentObject.isRAW()) {
							return true;
						}
						break;
					case 3:
						// videos only
						if (currentObject.isVideo()) {
							return true;
						}
						break;
					case 4:
						// JPG images only
						if (currentObject.isJPG()) {
							return true;
						}
						break;
					case 0:
						// photos and videos
						return true;
				}

		        return false; 
		    } 
		});
		
		// Ordering is delegated to the inherited compare method.
		Collections.sort(currentDirectory, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile left, RemoteFile right) {
				return DropboxRemoteDirectoryLoader.this.compare(left, right);
			}
		});

		return currentDirectory;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(ArrayList<RemoteFile> result) {
		if (postExecute) {
			browserFragment.loadDirectory(result);
		}
	}

	/** 
	 * Initializes the remember folder structure
	 */
	public void initDirHistory() {
		ArrayList<RemoteFile> remoteFiles;
		try {
			remoteFiles = new ArrayList<RemoteFile>();
			// Each stored entry is rebuilt from its "fullpath" value alone. An empty stored array
			// leaves the history empty, while a malformed string or a missing key falls back to
			// the root alone.
			JSONArray jsonArray = new JSONArray(serviceConfiguration.getRemotePathHistory());
			for (int i=0; i<jsonArray.length(); i++) {
				JSONObject jsonobject = jsonArray.getJSONObject(i);
				RemoteFile pathObj = new RemoteFile((String) jsonobject.get("fullpath"));
				remoteFiles.add(pathObj);
			}
		} catch (JSONException e) {
			// initializing the array didn't work, so set the remotePath back to "/"
			remoteFiles = new ArrayList<RemoteFile>();
			remoteFiles.add(getRoot());
		}
		setDirHistory(remoteFiles);
	}
	
	/**
	 * Changes to a parent folder in the directory history
	 */
	@Override
	public void changeToParentFolder() {
		// The first entry is never removed, so the history keeps at least one entry.
		if (getDirHistory().size() > 1) {
			setDirHistory(new ArrayList<RemoteFile>(getDirHistory().subList(0, getDirHistory().size()-1)));
		}
	}
	
	/**
	 * Changes the current directory by adding or removing from the folder history, depending on the fullpathOfDirectory argument.<br>
	 * If the fullpathOfDirectory is found in the history, it will not be appended, but the current path will be set to it and all subsequent folders will be removed.
	 * @param fullpathOfDirectory
	 * @param filename
	 * @param append
	 */
	@Override
	public void changeDirectory(String fullpathOfDirectory, String filename, boolean append) {
		// A null name or path leaves the history unchanged.
		if (filename == null || fullpathOfDirectory == null) {
			return;
		}
		if (append) {
			RemoteFile pathObj = new RemoteFile(fullpathOfDirectory);
			pathObj.setIsDirectory(true);
			
			appendDirHistoryEntry(pathObj);
		} else {
			// Finds the position of the first entry whose full path matches.
			int index = 0;
			for (RemoteFile dirHistoryItem : getDirHistory()) {
				if (dirHistoryItem.getFullpath().equals(fullpathOfDirectory)) {
					break;
				}
				index++;
			}
			// For history [/, /A, /A/B] and target "/A", the index is 1 and the history becomes
			// [/, /A]. If nothing matches, the index equals the size and the history stays as it
			// is.
			setDirHistory(new ArrayList<RemoteFile>(getDirHistory().subList(0, Math.min(index+1, getDirHistory().size()))));
		}
	}

}
