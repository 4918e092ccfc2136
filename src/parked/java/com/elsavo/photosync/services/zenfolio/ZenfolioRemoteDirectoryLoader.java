/*
 * Loads a Zenfolio folder listing on a background thread for the last entry in the base class's
 * directory history, then filters it by the configured media filter and sorts it with the
 * inherited compare method before giving it to the browser fragment. History entries are built
 * from whole JSON objects, both when restored from the configuration and when navigating forward.
 * initDirHistory always leaves at least one entry, and the later trims keep at least one, because
 * the path lookup reads the last element.
 */
package com.elsavo.photosync.services.zenfolio;

import android.util.Log;

import com.elsavo.photosync.dao.gen.ServiceConfiguration;
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment;
import com.elsavo.photosync.media.RemoteFile;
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

public class ZenfolioRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {

	private static final String TAG = "ZenfolioRemoteDirectoryLoader";
	
	/**
	 * Obtained from the client's getInstance factory for this configuration.
	 */
	private ZenfolioRESTClient client;
	/**
	 * Holds the last listing; it is filtered and sorted in place, then returned.
	 */
	private ArrayList<RemoteFile> currentDirectory;
	
	public ZenfolioRemoteDirectoryLoader(RemoteFileBrowserFragment browserFragment, ServiceConfiguration config) {
		super(browserFragment, config);
		client = ZenfolioRESTClient.getInstance(config);
	}

	@Override
	protected ArrayList<RemoteFile> doInBackground(Void... params) {
		Log.v(TAG, "+++ doInBackground() called! +++");

		try {
			// Success clears any loader exception left over from a previous run.
			currentDirectory = client.loadDirectory(getPathString());
			setLoaderException(null);
		} catch (RemoteDirectoryLoadException e) {
			// The failure is kept for the base class, and the null result reaches onPostExecute.
			setLoaderException(e);
			return null;
		}
		
		// Directories always stay. Code 0 keeps all files, codes 1–4 keep only files whose
		// matching check is true, and any other code removes every file.
		CollectionUtils.filter(currentDirectory, new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				RemoteFile remoteFile = (RemoteFile)object;
				
				if (remoteFile.getIsDirectory()) return true;
				
				// 0: all, 1: images, 2: RAW, 3: videos, 4: JPG
				switch (serviceConfiguration.getFilter()) {
					case 3:
						if (remoteFile.isVideo()) return true;
						break;
						
					case 1:
						if (remoteFile.isImage()) return true;
						break;
						
					case 2:
						if (remoteFile.isRAW()) return true;
						break;
						
					case 4:
						if (remoteFile.isJPG()) return true;
						break;
						
					case 0:
						return true;
				}
				
				return false;
			}
		});
		
		Collections.sort(currentDirectory, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile lfs, RemoteFile rhs) {
				return ZenfolioRemoteDirectoryLoader.this.compare(lfs, rhs);
			}
		});

		return currentDirectory;
	}

	@Override
	protected void onPostExecute(ArrayList<RemoteFile> result) {
		// Receives the sorted list on the UI thread, or null after a failed load.
		browserFragment.loadDirectory(result);
	}
	
	@Override
	public void initDirHistory() {
		ArrayList<RemoteFile> dirHistory;
		
		try {
			dirHistory = new ArrayList<RemoteFile>();
			JSONArray dirHistoryJson = new JSONArray(serviceConfiguration.getRemotePathHistory());
			for (int i=0;i<dirHistoryJson.length();i++) {
				JSONObject jsonObj = dirHistoryJson.getJSONObject(i);
				
				// Each stored JSON object is passed whole to RemoteFile, rather than only its
				// fullpath string.
				dirHistory.add(new RemoteFile(jsonObj));
			}
			// An empty stored array also gets the root, so getPathString always finds a last
			// entry.
			if (dirHistory.isEmpty()) {
				dirHistory.add(getRoot());
			}
		} catch (JSONException e) {
			dirHistory = new ArrayList<RemoteFile>();
			dirHistory.add(getRoot());
		}
		
		setDirHistory(dirHistory);
	}
	
	@Override
	public void changeToParentFolder() {
		// Trims only while more than one entry remains, which keeps the history non-empty.
		if (getDirHistory().size()>1) {
			ArrayList<RemoteFile> dirHistory = new ArrayList<RemoteFile>(getDirHistory().subList(0, getDirHistory().size()-1));
			setDirHistory(dirHistory);
		}
	}
	
	@Override
	public void changeDirectory(String currentDir, String folderName, boolean isForward) {
		// Returns without change if either argument is null.
		if (folderName == null || currentDir == null) return;
		
		if (isForward) {
			// Forward entries carry both the full path and the folder name in the same JSON form
			// as the stored history. Putting string values under fixed keys does not throw here;
			// the catch only satisfies the checked exception.
			JSONObject json = new JSONObject();
			
			try {
				json.put("fullpath", currentDir);
				json.put("filename", folderName);
			} catch (JSONException e) {
			}
			
			RemoteFile remoteFile = new RemoteFile(json);
			remoteFile.setIsDirectory(true);
			appendDirHistoryEntry(remoteFile);
		} else {
			// Keeps entries up to and including the first one whose full path matches currentDir,
			// so [/, p, q] going back to p gives [/, p]. With no match, the history stays whole.
			int index = 0;
			for (RemoteFile remoteFile : getDirHistory()) {
				if (remoteFile.getFullpath().equals(currentDir)) break;
				index++;
			}
			ArrayList<RemoteFile> dirHistory = new ArrayList<RemoteFile>(getDirHistory().subList(0, Math.min(index+1, getDirHistory().size())));
			setDirHistory(dirHistory);
		}
	}

	/**
	 * Uses the full path of the last history entry as stored; it throws IndexOutOfBoundsException
	 * if the history is empty.
	 */
	protected String getPathString() {
		return getDirHistory().get((getDirHistory().size()-1)).getFullpath();
	}

	/**
	 * Supplies the single entry used when stored history is empty or can't be parsed, with both
	 * dates set to now.
	 */
	protected RemoteFile getRoot() {
		RemoteFile remoteRoot = new RemoteFile("/");
		remoteRoot.setIsDirectory(true);
		remoteRoot.setCreationDate(new Date());
		remoteRoot.setLastModificationDate(new Date());
		
		return remoteRoot;
	}
	
	
}
