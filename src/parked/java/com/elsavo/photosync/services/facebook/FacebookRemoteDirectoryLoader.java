/*
 * Loads one Facebook directory listing in a background task and hands it to the browser fragment.
 * The current path is the last entry of a directory history. That history is restored from the
 * configuration's JSON and changed by changeDirectory and changeToParentFolder. Each listing is
 * loaded in one request, filtered by the configured file type, and sorted only at the root.
 */
package com.elsavo.photosync.services.facebook;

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
import java.util.Iterator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {
	private static final String TAG = FacebookRemoteDirectoryLoader.class.getSimpleName();
	
	private ArrayList<RemoteFile> currentDirectory;
	private FacebookRESTClient client;
	
	public FacebookRemoteDirectoryLoader(RemoteFileBrowserFragment browser, ServiceConfiguration config) {
		super(browser, config);
		
		client = FacebookRESTClient.getInstance(config);
		
		// Starting at index 1 makes onPostExecute replace the browser's listing rather than append
		// to it.
		setStartIndex(1);
		setMaxEntriesToLoad(1000);
	}
	
	@Override
	protected ArrayList<RemoteFile> doInBackground(Void... params) {
		Log.v(TAG, "+++ doInBackground() called! +++");
		
		boolean isRoot = false;
		try {
			String path = getPathString();
			// A null, empty or "/" path counts as the root, which is the only case that gets
			// sorted.
			if (path == null || path.equals("") || path.equals("/")) {
				isRoot = true;
			}
			
			currentDirectory = client.loadDirectory(getPathString());

			// The whole directory comes back in one call, so no further pages are requested. A
			// load error records the exception and returns null.
			isMoreToCome = false;
			lastIndex = 1;
			setLoaderException(null);
		} catch (RemoteDirectoryLoadException e) {
			setLoaderException(e);
			isMoreToCome = false;
			lastIndex = 1;
			return null;
		}

		// Filter away unwanted file types
        CollectionUtils.filter(currentDirectory, new Predicate<RemoteFile>() {
			@Override
            public boolean evaluate(RemoteFile entry) {
				if (entry.getIsDirectory()) {
					return true;
				} else {
					// Directories always stay. Files are kept by the configured filter: 0 keeps
					// all, 1 images, 2 RAW, 3 video and 4 JPG, and any other value drops every
					// file.
					switch (serviceConfiguration.getFilter()) {
					case 0:
						return true;
					case 1:
						if (entry.isImage())
							return true;
						break;
					case 2:
						if (entry.isRAW())
							return true;
						break;
					case 3:
						if (entry.isVideo())
							return true;
						break;
					case 4:
						if (entry.isJPG())
							return true;
						break;
					}
					return false;
				}
			}
		});
		
		if (isRoot) {
			Collections.sort(currentDirectory, new Comparator<RemoteFile>() {
		        @Override
		        public int compare(RemoteFile object1, RemoteFile object2) {
		        	return FacebookRemoteDirectoryLoader.this.compare(object1, object2);
		        }
		    });
		}
		
		return currentDirectory;
	}
	
	@Override
	protected void onPostExecute(ArrayList<RemoteFile> result) {
		if (getStartIndex() == 1) {
			browserFragment.loadDirectory(result);
		} else {
			browserFragment.appendDirectory(result);
		}
	}
	
	@Override
	public void initDirHistory() {
		ArrayList<RemoteFile> dirHistory;
		try {
			dirHistory = new ArrayList<RemoteFile>();
			// Each stored JSON object becomes a history entry. An empty or unparsable history
			// falls back to the root alone, so getPathString always has an entry.
			JSONArray jarray = new JSONArray(serviceConfiguration.getRemotePathHistory());
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jobj = jarray.getJSONObject(i);
				RemoteFile dirHistoryEntry = new RemoteFile(jobj);
				dirHistory.add(dirHistoryEntry);
			}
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
		// The root entry is never removed, so going up from the root changes nothing.
		if (getDirHistory().size() > 1) {
			setDirHistory(new ArrayList<RemoteFile>(getDirHistory().subList(0,  getDirHistory().size() - 1)));
		}
	}

	@Override
	public void changeDirectory(String fullpath, String filename, boolean append) {
		if (filename != null && fullpath != null) {
			if (append) {
				// Appending builds a directory entry from the path and name and makes it the new
				// current folder.
				JSONObject jobj = new JSONObject();
				try {
					jobj.put("fullpath", fullpath);
					jobj.put("filename", filename);
				} catch (JSONException e) {
					
				}
				RemoteFile dirHistEntry = new RemoteFile(jobj);
				dirHistEntry.setIsDirectory(true);
				appendDirHistoryEntry(dirHistEntry);
			} else {
				// Traverse path until match found and then chop
				Iterator<RemoteFile> it = getDirHistory().iterator();
				int pos = 0;
				// Counts entries until the matching path. For history /, A, B and path A, pos ends
				// at 1, so /, A remain. With no match, pos equals the size and the history is kept
				// whole.
				while (it.hasNext() && !it.next().getFullpath().equals(fullpath)) {
					pos++;
				}
				setDirHistory(new ArrayList<RemoteFile>(getDirHistory().subList(0,  Math.min(pos + 1, getDirHistory().size()))));
			}
		}
	}

	protected String getPathString() {
		return getDirHistory().get(getDirHistory().size() - 1).getFullpath();
	}

	protected RemoteFile getRoot() {
		RemoteFile root = new RemoteFile("/");
		root.setIsDirectory(true);
		root.setCreationDate(new Date());
		root.setLastModificationDate(new Date());
		return root;
	}
}
