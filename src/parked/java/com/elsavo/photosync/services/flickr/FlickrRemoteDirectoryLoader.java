/*
 * Loads one Flickr listing off the UI thread, filters it by the configured media type, and hands
 * it to the browser fragment. The location is the fullpath of the last entry in the directory
 * history kept by the base class, so initDirHistory must have filled that history before execute.
 * On error code 98 the task starts re-authentication through the fragment and clears postExecute,
 * so no result is delivered and the re-auth callbacks report the outcome. At the root, the
 * photostream folder is sorted first.
 */
package com.elsavo.photosync.services.flickr;

import android.content.Intent;
import android.util.Log;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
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
import java.util.Iterator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {
	
	private static final String TAG = FlickrRemoteDirectoryLoader.class.getSimpleName();	
	private ArrayList<RemoteFile> currentDirectory;	
	/**
	 * Cleared only in the re-authentication branch, to stop onPostExecute from passing the null
	 * result to the fragment.
	 */
	private boolean postExecute = true;
	
	private FlickrRESTClient client;
	
	public FlickrRemoteDirectoryLoader( RemoteFileBrowserFragment browserFragment, ServiceConfiguration serviceConfiguration ) {
		super( browserFragment, serviceConfiguration );
		this.client = FlickrRESTClient.getInstance(serviceConfiguration);
	}
	
	@Override
	protected ArrayList<RemoteFile> doInBackground( Void... params ) {
		Log.v(TAG, "+++ doInBackground() called! +++");
		
		boolean isRootDirectory = false;
		
		try {
			String path = getPathString();
			// A null, empty or "/" path all count as the root; only the root listing is sorted.
			if ((path == null) || (path.equals("")) || (path.equals("/"))) {
				isRootDirectory = true;
			}
			
			currentDirectory = this.client.loadDirectory(getPathString());
			this.lastIndex = 1;
			setLoaderException(null);
			
		} catch (RemoteDirectoryLoadException e) {
			// Check whether this is an Oauth Token invalid error
			if (Integer.parseInt(e.getCode()) == 98) {
				postExecute = false;
				Intent authIntent = new Intent(PhotoSyncApp.getAppContext(), OAuthLoginActivity.class);
				authIntent.putExtra("authorization_url", this.client.getAuthorizationUrl());
				// The listener gets the login result; success leads to an access-token exchange,
				// and any failure ends in reauthenticationFailure on the fragment.
				this.browserFragment.handleReAuthentication(new AbstractPhotoSyncTransferClient.ReAuthenticationListener() {
					
					@Override
					public void onReAuthenticationSuccess(Intent intent, final AbstractPhotoSyncTransferClient.AsyncCallListener listener) {
						String verifier = intent.getStringExtra("oauth_verifier");
						// An empty verifier is treated as a failed re-authentication.
						if (verifier.length() == 0) {
							setLoaderException(null);
							FlickrRemoteDirectoryLoader.this.browserFragment.reauthenticationFailure();
						}
						else {
							FlickrRESTClient flickrInstance = FlickrRESTClient.getInstance(serviceConfiguration);
							// Swaps the verifier for an access token; on success the caller's
							// listener, if one was given, is told the async call finished.
							flickrInstance.getAccessToken(intent.getStringExtra("oauth_verifier"), new FlickrRESTClient.OAuthAccessTokenListener() {
								
								@Override
								public void onReceivedAccessToken() {
									if (listener != null) {
										listener.onAsyncCallFinished();
									}
								}
								
								@Override
								public void onReceivedAccessTokenFailed(int code, String message) {
									setLoaderException(null);
									FlickrRemoteDirectoryLoader.this.browserFragment.reauthenticationFailure();								
								}
							});
						}						
					}
					
					@Override
					public void onReAuthenticationFailure(AbstractPhotoSyncTransferClient.AsyncCallListener listener) {
						setLoaderException(null);
						FlickrRemoteDirectoryLoader.this.browserFragment.reauthenticationFailure();
					}
				}, authIntent, 876);
				// No loader exception is left in this branch, so the re-auth case is not reported
				// as a load error.
				setLoaderException(null);
			}
			else {
				// Other failures are stored for the caller to read; both error branches return
				// null and leave currentDirectory untouched.
				setLoaderException(e);
				this.lastIndex = 1;
			}
			return null;
		}

		// Filter for media
		CollectionUtils.filter(currentDirectory,
				new Predicate() {
					// CollectionUtils.filter removes, in place, every entry for which this returns
					// false. Directories are always kept; filter 0 keeps all files, 1 images, 2
					// RAW, 3 video, 4 JPG. Any other value falls through to false and drops every
					// non-directory. Example: with filter 4, a file whose isJPG is false hits
					// break and is removed.
					public boolean evaluate(Object arg0) {
						RemoteFile file = (RemoteFile) arg0;
						if (file.getIsDirectory()) {
							return true;
						}
						switch(serviceConfiguration.getFilter()) {
						case 1:
							if (file.isImage()) {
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
						case 4:
							if (file.isJPG()) {
								return true;
							}
							break;
						case 0:
							return true;
						}
						return false;
					}
				}
		);
		
		if (isRootDirectory) {
			// The directory whose name equals the localized photostream string sorts ahead of
			// everything else; every other pair uses the base class ordering.
			Collections.sort(currentDirectory, new Comparator<RemoteFile>() {
				@Override
				public int compare(RemoteFile f1, RemoteFile f2) {
					if (f1.getIsDirectory() && f1.getFilename().equals(PhotoSyncApp.getAppContext().getResources().getString(R.string.flickr_photostream))) {
						return -1;
					}
					else if (f2.getIsDirectory() && f2.getFilename().equals(PhotoSyncApp.getAppContext().getResources().getString(R.string.flickr_photostream))) {
						return 1;
					}
					return FlickrRemoteDirectoryLoader.this.compare(f1, f2);
				}
			});
		}
		
		return currentDirectory;
	}
	
	@Override
	protected void onPostExecute( ArrayList<RemoteFile> result ) {
		if (postExecute) {
			browserFragment.loadDirectory(result);
		}
	}
	
	/**
	 * Initializes the directory history from the stored remote path history
	 */
	public void initDirHistory() {
		ArrayList<RemoteFile> history = null;
		try {
			history = new ArrayList<RemoteFile>();
			// The stored history is a JSON array of objects, and each one becomes a RemoteFile. An
			// empty array or unparsable text both leave a single root entry, so the history is
			// never empty after this.
			JSONArray jsonArray = new JSONArray(this.serviceConfiguration.getRemotePathHistory());
			for (int i=0; i<jsonArray.length(); i++) {
				JSONObject jsonFile = jsonArray.getJSONObject(i);
				RemoteFile file = new RemoteFile(jsonFile);
				history.add(file);
			}
			if (history.isEmpty()) {
				history.add(getRoot());
			}
		}
		catch(JSONException e) {
			history = new ArrayList<RemoteFile>();
			history.add(getRoot());
		}
		this.setDirHistory(history);
	}

	public void changeToParentFolder() {
		// Requiring more than one entry keeps the root in place. Example: [/, A, B] becomes [/,
		// A], and [/] stays unchanged.
		if (getDirHistory().size() > 1) {										
			this.setDirHistory(new ArrayList<RemoteFile>(this.getDirHistory().subList(0, this.getDirHistory().size() - 1)));			
		}		
	}

	/**
	 * Null arguments are ignored. A child directory is appended, built from its fullpath and
	 * filename. Otherwise the history is cut after the first entry whose fullpath matches.
	 * Example: [/, A, B] with A's fullpath gives position 1, so it becomes [/, A]; with no match,
	 * position equals the size and min keeps the whole list.
	 */
	public void changeDirectory(String fullpath, String filename, boolean childDir) {
		if ((filename == null) || (fullpath == null)) {
			return;
		}
		if (childDir) {
			JSONObject jsonFile = new JSONObject();
			try {
				jsonFile.put("fullpath", fullpath);
				jsonFile.put("filename", filename);
			}
			catch (JSONException exception) {
				// ignored, the entry is built from whatever could be stored
			}
			RemoteFile file = new RemoteFile(jsonFile);
			
			file.setIsDirectory(true);			
			this.appendDirHistoryEntry(file);			
		}
		else {
			int position = 0;
			Iterator<RemoteFile> iterator = getDirHistory().iterator();
			while (iterator.hasNext()) {
				RemoteFile currentfile = iterator.next();
				if (currentfile.getFullpath().equals(fullpath)) {
					break;
				}
				position++;
			}
			
			setDirHistory(new ArrayList<RemoteFile>(this.getDirHistory().subList(0, Math.min(position + 1, this.getDirHistory().size()))));
		}
	}
	
	protected String getPathString() {
		// Throws if the history is empty, so initDirHistory has to run first.
		RemoteFile folder = getDirHistory().get(getDirHistory().size() - 1);
		return folder.getFullpath();
	}
	
	protected RemoteFile getRoot() {
	    // A synthetic "/" directory whose creation and modification dates are set to now.
	    RemoteFile root = new RemoteFile("/");
	    root.setIsDirectory(true);
	    root.setCreationDate(new Date());
	    root.setLastModificationDate(new Date());
	    return root;
	}
	
}
