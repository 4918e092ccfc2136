package com.elsavo.photosync.services.box;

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

/**
 * Loads one remote folder listing in the background, filters it by the configured media type and
 * sorts it for the browser. The folder loaded is the last entry of the directory history.
 */
public class BoxRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {
	private static final String TAG = BoxRemoteDirectoryLoader.class.getSimpleName();
	
	private ArrayList<RemoteFile> currentDirectory;
	private BoxRESTClient client;
	/**
	 * Cleared when the server rejects the token, so onPostExecute does not hand a null listing to
	 * the browser while login is under way.
	 */
	private boolean postExecute = true;

	public BoxRemoteDirectoryLoader(RemoteFileBrowserFragment browser, ServiceConfiguration sc) {
		super(browser, sc);
		client = BoxRESTClient.getInstance(sc);
	}
	
	protected String getPathString() {
		// Expects at least one history entry. The path sent to the client is the full path of the
		// last entry only, not a join of the whole history.
		RemoteFile remoteFileObject = getDirHistory().get(getDirHistory().size()-1);
		return remoteFileObject.getFullpath();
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
		Log.v(TAG,"+++ doInBackground() called! +++");
		
		// Reset on each run, because an earlier 401 leaves it false.
		postExecute = true;
		
		try {
			// try to load the actual directory from the server
			currentDirectory = client.loadDirectory(getPathString());
			setLoaderException(null);
		} catch (final RemoteDirectoryLoadException e) {
			// The error code is parsed as a number. 401 means the stored token is no longer
			// accepted, so login is started instead of reporting an error.
			if (Integer.parseInt(e.getCode()) == 401) {
				postExecute = false;
				Intent intent = new Intent(PhotoSyncApp.getAppContext(), OAuthLoginActivity.class);
				intent.putExtra("authorization_url", client.getAuthorizationUrl());
				intent.putExtra("finish_url_prefix", "https://www.photosync-app.com/redirect");

				browserFragment.handleReAuthentication(new AbstractPhotoSyncTransferClient.ReAuthenticationListener() {
					@Override
					public void onReAuthenticationSuccess(Intent returnIntent,
							final AbstractPhotoSyncTransferClient.AsyncCallListener listener) {
						// The login result carries the redirect URL, and its "code" query
						// parameter is exchanged for a new access token.
						if (returnIntent.getStringExtra("finish_url").length() > 0) {
							String finishUrl = returnIntent.getStringExtra("finish_url");
							Uri uri = Uri.parse(finishUrl);
							String code = uri.getQueryParameter("code");
	
							BoxRESTClient client = BoxRESTClient.getInstance(serviceConfiguration);
							client.getAccessToken(code, new AbstractPhotoSyncTransferClient.OAuthAccessTokenListener() {

								@Override
								public void onReceivedAccessToken() {
									// The listener may be null. It is only told about a received
									// token, never about a failure.
									if (listener != null) {
										listener.onAsyncCallFinished();
									}
								}

								@Override
								public void onReceivedAccessTokenFailed(
										int statusCode, String statusMessage) {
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
				// No loader exception is set, so the browser shows no error while the login screen
				// is open.
				setLoaderException(null);
				return null;
			} else {
				setLoaderException(e);
				return null;
			}
		}

		// Removes in place every entry the predicate rejects. Directories are always kept so
		// navigation still works, and a filter value outside 0 to 4 drops every file.
		CollectionUtils.filter(currentDirectory, new Predicate() {
		    public boolean evaluate(Object o) { 
		    	RemoteFile currentObject = (RemoteFile)o;
				if (currentObject.getIsDirectory()) {
					return true;
				}
				
				int filter = serviceConfiguration.getFilter();
				switch (filter) {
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
		
		// Ordering comes from the inherited compare.
		Collections.sort(currentDirectory, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile left, RemoteFile right) {
				return BoxRemoteDirectoryLoader.this.compare(left, right);
			}
		});
		
		return currentDirectory;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(ArrayList<RemoteFile> result) {
		
		// The result is null after any load error.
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
			// Each stored object is rebuilt into a full entry. An empty stored array or a parse
			// failure falls back to the root alone.
			JSONArray jsonArray = new JSONArray(serviceConfiguration.getRemotePathHistory());
			for (int i=0; i<jsonArray.length(); i++) {
				JSONObject jsonobject = jsonArray.getJSONObject(i);
				RemoteFile dirHistObj = new RemoteFile(jsonobject);
				remoteFiles.add(dirHistObj);
			}
			if (remoteFiles.isEmpty()) {
				remoteFiles.add(getRoot());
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
		// The first entry is never removed. A copy is stored because subList is only a view of the
		// old list.
		if (getDirHistory().size() > 1) {
			setDirHistory(new ArrayList<RemoteFile>(getDirHistory().subList(0, getDirHistory().size()-1)));
		}
	}
	
	/**
	 * Changes the current directory by adding or removing from the folder history, depending on the fullpathOfDirectory argument.<br>
	 * If the fullpathOfDirectory is found in the history, it will not be appended, but the current path will be set to it and all subsequent folders will be removed.
	 * @param fullpathOfDirectory The full path name of the directory you want to switch to
	 * @param filename
	 * @param append
	 */
	@Override
	public void changeDirectory(String fullpathOfDirectory, String filename, boolean append) {
		if (filename == null || fullpathOfDirectory == null) {
			return;
		}
		if (append) {
			// The entry is built from JSON with "fullpath" and "filename", through the same
			// constructor initDirHistory uses.
			JSONObject jsonobject = new JSONObject();
			try {
				jsonobject.put("fullpath", fullpathOfDirectory);
				jsonobject.put("filename", filename);
			} catch (JSONException e) {
			}
			RemoteFile pathObj = new RemoteFile(jsonobject);
			pathObj.setIsDirectory(true);
			
			appendDirHistoryEntry(pathObj);
		} else {
			// Keeps history up to and including the first entry whose full path matches. For [/,
			// /a, /a/b] and "/a", index is 1 and [/, /a] remains.
			int index = 0;
			for (RemoteFile dirHistoryItem : getDirHistory()) {
				if (dirHistoryItem.getFullpath().equals(fullpathOfDirectory)) {
					break;
				}
				index++;
			}
			setDirHistory(new ArrayList<RemoteFile>(getDirHistory().subList(0, Math.min(index+1, getDirHistory().size()))));
		}
	}

}
