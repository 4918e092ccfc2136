/*
 * Loads one remote Drive directory in the background and keeps the breadcrumb list of visited
 * directories, whose last entry decides which directory is loaded. initDirHistory rebuilds that
 * list from the configuration's stored JSON history. changeDirectory and changeToParentFolder trim
 * or extend the list. doInBackground then fetches the listing for the last entry through a lazily
 * created REST client. The files are filtered by the configured file type and sorted before
 * onPostExecute hands them to the browser fragment. A recoverable auth failure is passed to the
 * fragment for re-authentication, and the result is then not delivered.
 */
package com.elsavo.photosync.services.googledrive;

import android.util.Log;

import com.elsavo.photosync.dao.gen.ServiceConfiguration;
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.services.RecoverableAuthException;
import com.elsavo.photosync.services.RemoteDirectoryLoadException;
import com.elsavo.photosync.services.RemoteFileLoaderAsyncTask;
import com.elsavo.util.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {
	
	private ArrayList<RemoteFile> currentDirectory;
	private static final String TAG = GoogleDriveRemoteDirectoryLoader.class.getSimpleName();
	/**
	 * Cleared when doInBackground hands off to re-authentication, so onPostExecute skips the
	 * fragment; reset to true at the start of each run.
	 */
	private boolean postExecute = true;

	private GoogleDriveRESTClient client = null;
	
	public GoogleDriveRemoteDirectoryLoader(RemoteFileBrowserFragment browserFragment, ServiceConfiguration serviceConfiguration) {
		super(browserFragment, serviceConfiguration);
	}
	
	/**
	 * Creates the client from the service configuration on first use and reuses it on later calls.
	 */
	protected GoogleDriveRESTClient getClient() {
		if (this.client == null)
			this.client = GoogleDriveRESTClient.getInstance(serviceConfiguration);
		return this.client;
	}
	
	protected RemoteFile getRoot() {
		// The root uses the fixed id root_root and a display name built from the stored username
		// preference; both of its dates are set to the current time.
		RemoteFile root = (RemoteFile) new GoogleDriveFile("root_root", "Drive." + getClient().getStringPreference("pref-username"));
		root.setIsDirectory(true);
		root.setCreationDate(new Date());
		root.setLastModificationDate(new Date());
		return root;
	}
	
	protected String getPathString() {
		// The last history entry is the current directory; initDirHistory leaves at least one
		// entry, and the navigation methods never remove the first one.
		return getDirHistory().get(getDirHistory().size() - 1).getFullpath();
	}

	protected ArrayList<RemoteFile> doInBackground(Void... arg0) {
		Log.v(TAG, "+++ doInBackground() called! +++");
		postExecute = true;
		
		try {
			currentDirectory = getClient().loadDirectory(getPathString());
			setLoaderException(null);
		} catch (RemoteDirectoryLoadException e) {
			// The error is stored for the caller and null is returned; onPostExecute still passes
			// that null to the fragment.
			setLoaderException(e);
			return null;
		} catch (RecoverableAuthException e) {
			// The fragment starts re-authentication with the exception's intent and request code
			// 981; clearing postExecute keeps the null result from being delivered.
			browserFragment.handleReAuthentication(null, e.getIntent(), 981);
			postExecute = false;
			return null;
		}
		
		// Directories always pass so they stay navigable; files pass by the configured filter: 0
		// keeps all, 1 images, 2 RAW, 3 video, 4 JPG, and any other value drops every file.
		CollectionUtils.filter(currentDirectory, new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				RemoteFile currentFile = (RemoteFile) object;
				if (currentFile.getIsDirectory()) 
					return true;
				switch (serviceConfiguration.getFilter()) {
				case 0:
					return true;
				case 1:
					if (currentFile.isImage())
						return true;
					else
						return false;
				case 2:
					if (currentFile.isRAW())
						return true;
					else
						return false;
				case 3:
					if (currentFile.isVideo())
						return true;
					else
						return false;
				case 4:
					if (currentFile.isJPG())
						return true;
					else
						return false;
				}
				return false;
			}
		});
		
		// Ordering comes from the compare method this loader inherits.
		Collections.sort(currentDirectory, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile lhs, RemoteFile rhs) {
				return GoogleDriveRemoteDirectoryLoader.this.compare(lhs, rhs);
			}
		});
		
		return currentDirectory;
	}

	@Override
	protected void onPostExecute(ArrayList<RemoteFile> result) {
		if (postExecute)
			browserFragment.loadDirectory(result);
	}

	@Override
	public void initDirHistory() {
		ArrayList<RemoteFile> dirHistory;
		try {
			dirHistory = new ArrayList<RemoteFile>();
			// Any parse error discards the partly built list and starts from an empty history.
			JSONArray dirHistoryArray = new JSONArray(serviceConfiguration.getRemotePathHistory());
			for (int i = 0; i < dirHistoryArray.length(); i++) {
				JSONObject newObject = dirHistoryArray.getJSONObject(i);
				RemoteFile newFile = new RemoteFile(newObject);
				dirHistory.add(newFile);
			}
		} catch (JSONException e) {
			dirHistory = new ArrayList<RemoteFile>();
		}

		boolean isFileId;
		if (dirHistory.size() > 0) {
			// Only the first entry is checked: if its deserialized fullpath lacks a fileId key,
			// the whole history is treated as the old format.
			JSONObject derivedObject = JSONUtil.deserializeObject(dirHistory.get(0).getFullpath());
			if (!derivedObject.has("fileId")) {
				// History still uses the old format without fileId -> migrate over to the new format
				isFileId = false;
			} else {
				isFileId = true;
			}
		} else {
			isFileId = true;
		}
		if (!isFileId) {
			for (RemoteFile file : dirHistory) {
				// Each old fullpath becomes the fileId of a new JSON object, driveId is added with
				// null, and the serialized object replaces the fullpath.
				JSONObject idObject = JSONUtil.addObjectForKey("fileId", file.getFullpath(), new JSONObject());
				idObject = JSONUtil.addObjectForKey("driveId", null, idObject);
				String fullPath = JSONUtil.serializeObject(idObject);
				file.setFullpath(fullPath);
			}
			// The old first entry is replaced by two front entries, so a history [old0, A] becomes
			// [root, root_my, A].
			dirHistory.remove(0);
			dirHistory.add(0, new GoogleDriveFile("root_my", "Drive." + getClient().getStringPreference("pref-username")));
			dirHistory.add(0, (RemoteFile) getRoot());
		}
		if (dirHistory.size() == 0)
			dirHistory.add((RemoteFile) getRoot());
		
		setDirHistory(dirHistory);
	}

	@Override
	public void changeToParentFolder() {
		if (getDirHistory().size() > 1) {
			// Drops the last entry; with only one entry left, nothing changes.
			setDirHistory(new ArrayList<RemoteFile>(getDirHistory().subList(0, getDirHistory().size() - 1)));
		}
	}

	@Override
	public void changeDirectory(String fullPath, String title, boolean append) {
		// A null title or path leaves the history unchanged.
		if (title != null && fullPath != null) {
			if (append) {
				JSONObject newDirObject = new JSONObject();
				try {
					newDirObject.put("fullpath", fullPath);
					newDirObject.put("filename", title);
				} catch (JSONException e) {
				}
				RemoteFile newDirectory = new RemoteFile(newDirObject);
				newDirectory.setIsDirectory(true);
				appendDirHistoryEntry(newDirectory);
			} else {
				int index = 0;
				for (RemoteFile file : getDirHistory()) {
					if (file.getFullpath().equals(fullPath))
						break;
					index++;
				}
				// Keeps entries up to the first one whose fullpath matches: for [root, A, B] and
				// A's path the result is [root, A]. With no match, index equals the size and the
				// history is kept whole.
				setDirHistory(new ArrayList<RemoteFile>(getDirHistory().subList(0, Math.min(index + 1, getDirHistory().size()))));
			}
		}
	}

}
