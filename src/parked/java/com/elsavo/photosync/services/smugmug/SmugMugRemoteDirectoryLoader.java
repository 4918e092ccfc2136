/*
 * Loads one SmugMug directory listing on a background thread and hands it to the file browser
 * fragment. The path loaded is the last entry of a directory history; initDirHistory fills that
 * history from the JSON saved in the service configuration, changeDirectory pushes or trims it and
 * changeToParentFolder pops it. The loaded entries are filtered by the configured media filter and
 * sorted with the inherited compare. When the load fails because access was revoked, the task
 * starts an OAuth login through the fragment and skips delivering its result.
 */
package com.elsavo.photosync.services.smugmug;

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

public class SmugMugRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {

	private static final String TAG = SmugMugRemoteDirectoryLoader.class.getSimpleName();
	
	private SmugMugRESTClient client;
	private ArrayList<RemoteFile> currentDirectory;
	/**
	 * Set to false once re-authentication has been started, so onPostExecute does not pass the
	 * null result to the fragment.
	 */
	private boolean postExecute = true;
	
	public SmugMugRemoteDirectoryLoader(RemoteFileBrowserFragment browserFragment, ServiceConfiguration serviceConfiguration) {
		super(browserFragment, serviceConfiguration);
		
		// The REST client is obtained per service configuration through getInstance.
		client = SmugMugRESTClient.getInstance(serviceConfiguration);
	}

	@Override
	protected ArrayList<RemoteFile> doInBackground(Void... nothing) {
		Log.v(TAG, "+++ doInBackground() called! +++");

		try {
			// Loads the path of the last history entry, so the history must hold at least one
			// entry; initDirHistory always leaves one.
			currentDirectory = client.loadDirectory(getPathString());
			setLoaderException(null);
		} catch (RemoteDirectoryLoadException rdlex) {
			// The exception's code string is parsed as an integer to test whether access was
			// revoked; other codes fall through to setLoaderException.
			if (SmugMugRESTClient.isAccessRevoked(Integer.parseInt(rdlex.getCode()))) {
				postExecute = false;
				
				// The login activity gets the client's authorization URL and the URL prefix that
				// marks a finished sign-in.
				Intent intent = new Intent(PhotoSyncApp.getAppContext(), OAuthLoginActivity.class);
				intent.putExtra("authorization_url", client.getAuthorizationUrl());
				intent.putExtra("finish_url_prefix", "https://www.app.example/signin");
				browserFragment.handleReAuthentication(new AbstractPhotoSyncTransferClient.ReAuthenticationListener() {
					
					@Override
					public void onReAuthenticationSuccess(Intent data, final AbstractPhotoSyncTransferClient.AsyncCallListener listener) {
						// The "code" query parameter of the returned finish URL is exchanged for
						// an access token; an empty finish URL does nothing.
						if (data.getStringExtra("finish_url").length() > 0) {
							Uri uri = Uri.parse(data.getStringExtra("finish_url"));
							String code = uri.getQueryParameter("code");
							SmugMugRESTClient client = SmugMugRESTClient.getInstance(serviceConfiguration);
							client.getAccessToken(code, new SmugMugRESTClient.OAuthAccessTokenListener() {
								
								@Override
								public void onReceivedAccessToken() {
									if (listener != null) {
										// On success only the fragment-supplied listener, if any,
										// is told.
										listener.onAsyncCallFinished();
									}
								}

								@Override
								public void onReceivedAccessTokenFailed(int errorCode, String message) {
									setLoaderException(null);
									browserFragment.reauthenticationFailure();									
                                }
							});
						}
					}
					
					@Override
					public void onReAuthenticationFailure(AbstractPhotoSyncTransferClient.AsyncCallListener listener) {
						setLoaderException(null);
						browserFragment.reauthenticationFailure();
					}
				}, intent, 876);
				// The error is not kept as a loader exception because the re-authentication flow
				// handles it.
				setLoaderException(null);
				return null;
			}
			
			// Any other load error is stored for the base task and null is returned; postExecute
			// stays true, so loadDirectory receives null.
			setLoaderException(rdlex);
			return null;
		}
		
		// Directories always pass; files pass only when they match filter 1 to 4, every file
		// passes for 0, and any other value drops every file. With filter 3 a folder and a video
		// remain while a JPG is removed.
		CollectionUtils.filter(currentDirectory, new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				RemoteFile remoteFile = (RemoteFile) object;
				if (remoteFile.getIsDirectory()) {
					return true;
				}
				// filter: 0 = all, 1 = images, 2 = RAW, 3 = videos, 4 = JPG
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
				default:
					break;
				}
				return false;
			}
        });
		
		// Sorting uses the compare inherited from RemoteFileLoaderAsyncTask.
		Collections.sort(currentDirectory, new Comparator<RemoteFile>() {
			@Override
			 public int compare(RemoteFile remoteFile1, RemoteFile remoteFile2) {
				return SmugMugRemoteDirectoryLoader.this.compare(remoteFile1, remoteFile2);
	        }
		});
		
		return currentDirectory;
	}
	
	@Override
	protected void onPostExecute(ArrayList<RemoteFile> result) {
		if (postExecute) {
			browserFragment.loadDirectory(result);
		}
	}
	
	@Override
	public void initDirHistory() {
		ArrayList<RemoteFile> tmp;
		try {
			tmp = new ArrayList<RemoteFile>();
			
			// The saved history is a JSON array of RemoteFile objects; an empty array or
			// unparsable text gives a history holding only the root.
			JSONArray array = new JSONArray(serviceConfiguration.getRemotePathHistory());
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				
				RemoteFile entry = new RemoteFile(object);
				tmp.add(entry);
			}
			if (tmp.isEmpty()) {
				tmp.add(getRoot());
			}
		} catch (JSONException ignored) {
			tmp = new ArrayList<RemoteFile>();
			
			tmp.add(getRoot());
		}
		
		setDirHistory(tmp);
	}
	
	@Override
	public void changeToParentFolder() {
		// The root entry is never popped: a history of one entry is left unchanged.
		if (getDirHistory().size() > 1) {
			// subList is copied into a new list so the history does not stay a view of the
			// previous list.
			setDirHistory(new ArrayList<RemoteFile>(getDirHistory().subList(0, getDirHistory().size() - 1)));
		}
	}
	
	@Override
	public void changeDirectory(String fullpath, String filename, boolean isDown) {
		// Null path or name leaves the history unchanged.
		if (filename == null || fullpath == null) return;
		
		if (isDown) {
			// The new entry is built from a JSON object holding only fullpath and filename, then
			// marked as a directory.
			JSONObject object = new JSONObject();
			try {
				object.put("fullpath", fullpath);
				object.put("filename", filename);
			} catch (JSONException ignored) {}
			
			RemoteFile item = new RemoteFile(object);
			item.setIsDirectory(true);
			appendDirHistoryEntry(item);
		}
		else {
			// For example, [/, /a, /a/b] with fullpath "/a" gives i = 1 and leaves [/, /a]. A
			// fullpath not in the history keeps it whole.
			int i = 0;
			for (RemoteFile entry : getDirHistory()) {
				if (entry.getFullpath().equals(fullpath)) {
					break;
				}
				
				i++;
			}
			
			// When fullpath is not found, i equals the history size, and Math.min keeps the end
			// index within range.
			setDirHistory(new ArrayList<RemoteFile>(getDirHistory().subList(0, Math.min(i + 1, getDirHistory().size()))));
		}
	}
	
	// MARK: - Private Methods
	
	protected String getPathString() {
		// The current directory is the last history entry.
		return getDirHistory().get(getDirHistory().size() - 1).getFullpath();
	}
	
	protected RemoteFile getRoot() {
		// The root has path "/" and is marked as a directory, with both dates set to the current
		// time.
		RemoteFile result = new RemoteFile("/");
		result.setIsDirectory(true);
		result.setCreationDate(new Date());
		result.setLastModificationDate(new Date());
		
		return result;
	}
	
}
