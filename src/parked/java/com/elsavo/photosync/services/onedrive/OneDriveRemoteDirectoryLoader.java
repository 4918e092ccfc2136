/*
 * Background task that lists one OneDrive folder for the remote file browser, filters the entries
 * by the configured file type and sorts them, and keeps the history of folders the user has
 * opened. doInBackground loads the folder named by the last history entry. On a 401 it starts
 * re-authentication through the browser fragment and holds back onPostExecute; on 1401 it reports
 * a re-authentication failure; any other error is stored as the loader exception. History entries
 * are RemoteFiles whose fullpath is the folder id; initDirHistory restores them from the stored
 * path history, and the change methods cut or extend the list.
 */
package com.elsavo.photosync.services.onedrive;

import android.content.Intent;
import android.net.Uri;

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

public class OneDriveRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {

	private static final String TAG = "OneDriveRemoteDirectoryLoader";
	private OneDriveRESTClient client;
	private ArrayList<RemoteFile> currentDirectory;
	/**
	 * Cleared only when the 401 flow takes over, so onPostExecute skips loadDirectory and the
	 * browser is updated only by the re-authentication callbacks.
	 */
	private boolean postExecute = true;

	public OneDriveRemoteDirectoryLoader(RemoteFileBrowserFragment browserFragment, ServiceConfiguration serviceConfiguration) {
		super(browserFragment, serviceConfiguration);
		this.client = OneDriveRESTClient.getInstance(serviceConfiguration);
	}

	@Override
	protected void onPostExecute(ArrayList<RemoteFile> currentDirectory) {
		if (postExecute) {
			this.browserFragment.loadDirectory(currentDirectory);
		}
	}

	@Override
	protected ArrayList<RemoteFile> doInBackground(Void... params) {
		// Reset on each run, since an earlier run may have cleared it.
		postExecute = true;
		try {
			currentDirectory = client.loadDirectory(this.getPathString());
			setLoaderException(null);
		} catch (RemoteDirectoryLoadException e) {
			if (Integer.parseInt(e.getCode()) == 401) {
				postExecute = false;
				setLoaderException(null);
				// The token request is asynchronous; once the URL arrives, the callback opens the
				// login screen through the fragment.
				client.getAuthorizationUrl(new AbstractPhotoSyncTransferClient.OAuthAuthorizationListener() {
					@Override
					public void onReceivedAuthorizationURL(String finalURL) {
						Intent intent = new Intent(PhotoSyncApp.getAppContext(), OAuthLoginActivity.class);
						intent.putExtra("authorization_url", finalURL);
						intent.putExtra("finish_url_prefix", "https://www.app-vendor.example/onedrive");
						// 876 is the request code of the OneDrive login activity
						browserFragment.handleReAuthentication(new AbstractPhotoSyncTransferClient.ReAuthenticationListener() {
							@Override
							public void onReAuthenticationSuccess(Intent data, AbstractPhotoSyncTransferClient.AsyncCallListener listener) {
								// A result without finish_url clears the error and stops here, and
								// an empty finish_url does nothing.
								String finishUrl = data.getStringExtra("finish_url");
								if (finishUrl == null) {
									setLoaderException(null);
									return;
								}
								if (finishUrl.length() > 0) {
									Uri parsedUri = Uri.parse(finishUrl);
									// The authorization code from the redirect and the cloud from
									// the login result are exchanged together for an access token.
									String code = parsedUri.getQueryParameter("code");
									String national_cloud = data.getStringExtra("national_cloud");
									client.getAccessToken(code, national_cloud, new OneDriveRESTClient.OAuthAccessTokenListener() {
										@Override
										public void onReceivedAccessToken() {
											// The listener is notified only when a token arrives.
											// Failures are reported to the browser as a load error.
											if (listener != null) {
												listener.onAsyncCallFinished();
											}
										}

										@Override
										public void onReceivedAccessTokenFailed(int errorCode, String errorMessage) {
											setLoaderException(new Exception(errorMessage));
											browserFragment.loadDirectory(null);
										}
									});
								}
							}

							@Override
							public void onReAuthenticationFailure(AbstractPhotoSyncTransferClient.AsyncCallListener listener) {
								setLoaderException(null);
							}
						}, intent, 876);
					}

					@Override
					public void onReceiveAuthrorizationURLFailed(int errorCode, String errorMessage) {
						setLoaderException(new Exception(errorMessage));
						browserFragment.loadDirectory(null);
					}
				});
				// Returns null, but onPostExecute stays silent because postExecute is false.
				return null;
			} else if (Integer.parseInt(e.getCode()) == 1401) {
				// postExecute stays true, so onPostExecute still passes the null listing to the
				// browser.
				postExecute = true;
				this.browserFragment.reauthenticationFailure();
				return null;
			} else {
				setLoaderException(e);
				return null;
			}
		}
		// The list is filtered in place; folders are always kept, and for files the filter code
		// decides, so with code 1 images stay and videos are dropped, and an unknown code drops
		// every file.
		CollectionUtils.filter(currentDirectory, new Predicate() {
			@Override
			public boolean evaluate(Object o) {
				RemoteFile file = (RemoteFile)o;
				if (file.getIsDirectory()) {
					return true;
				} else {
					// 0 = all, 1 = images, 2 = RAW, 3 = videos, 4 = JPG
					switch (serviceConfiguration.getFilter()) {
						case 0:
							return true;
						case 1:
							if (file.isImage()) {
								return true;
							}
							break;
						case 4:
							if (file.isJPG()) {
								return true;
							}
							break;
						case 2:
							if (file.isRAW()) {
								return true;
							}
							break;
						case 3:
							if (file.isVideo()) {
								return true;
							}
							break;
					}
					return false;
				}
			}
		});
		
		// Ordering comes from the base class compare.
		Collections.sort(currentDirectory, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile remoteFile1, RemoteFile remoteFile2) {
				return OneDriveRemoteDirectoryLoader.this.compare(remoteFile1, remoteFile2);
			}
		});
		return currentDirectory;
	}

	@Override
	public void initDirHistory() {
		// Each stored element must be a JSON object that RemoteFile can be built from; an empty
		// array gives the root alone, and a parse error replaces the history with the root only.
		ArrayList<RemoteFile> dirHistory = null;
		try {
			dirHistory = new ArrayList<RemoteFile>();
			JSONArray jsonDirHistory = new JSONArray(serviceConfiguration.getRemotePathHistory());
			for (int i=0; i<jsonDirHistory.length(); i++) {
				JSONObject jsonFolder = jsonDirHistory.getJSONObject(i);
				RemoteFile remoteFile = new RemoteFile(jsonFolder);
				dirHistory.add(remoteFile);
			}
			if (dirHistory.isEmpty()) {
				dirHistory.add(this.getRoot());
			}
		} catch (JSONException e) {
			dirHistory = new ArrayList<RemoteFile>();
			dirHistory.add(this.getRoot());
		}
		this.setDirHistory(dirHistory);
	}

	@Override
	public void changeToParentFolder() {
		// The root is never removed, so the history always keeps at least one entry.
		if (getDirHistory().size() > 1) {
			this.setDirHistory(new ArrayList<RemoteFile>(this.getDirHistory().subList(0, getDirHistory().size()-1)));
		}
	}

	@Override
	public void changeDirectory(String folderId, String folderName, boolean goingIn) {	
		// A null id or name is ignored and the history is left as it is.
		if (folderName == null || folderId == null) {
			return;
		}
		if (goingIn) {
			// The new entry stores the folder id as fullpath, which getPathString later passes to
			// the client.
			JSONObject jFile = new JSONObject();
			try {
				jFile.put("fullpath", folderId);
				jFile.put("filename", folderName);
			} catch(JSONException e) {
			}
			RemoteFile remoteFile = new RemoteFile(jFile);
			remoteFile.setIsDirectory(true);
			appendDirHistoryEntry(remoteFile);
		} else {
			// Going back cuts the history after the first entry whose fullpath equals folderId:
			// with [/, A, B, C] and folderId B, i is 2 and [/, A, B] remains; if no entry matches,
			// i equals the size and nothing is cut.
			int i=0;
			for (RemoteFile remoteFile : this.getDirHistory()) {
				if (remoteFile.getFullpath().equals(folderId)) {
					break;
				}
				i++;
			}
			this.setDirHistory(new ArrayList<RemoteFile>(this.getDirHistory().subList(0, Math.min(i+1, this.getDirHistory().size()))));
		}
	}

	protected String getPathString() {
		// Relies on a non-empty history, which initDirHistory and changeToParentFolder keep.
		return this.getDirHistory().get(this.getDirHistory().size() - 1).getFullpath();
	}

	protected RemoteFile getRoot() {
		RemoteFile root = new RemoteFile("/");
	    root.setIsDirectory(true);
		root.setCreationDate(new Date());
		root.setLastModificationDate(new Date());
	    return root;
	}
}
