package com.elsavo.photosync.services.canvio;

import android.util.Log;

import com.elsavo.photosync.PhotoSyncApp;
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

/**
 * Loads, filters and sorts like the other directory loaders, but the folder path is joined from
 * every history entry's name, and all errors go to the browser.
 */
public class CanvioRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {
	private static final String TAG = CanvioRemoteDirectoryLoader.class.getSimpleName();

	private ArrayList<RemoteFile> currentDirectory;
	private CanvioRESTClient client;

	public CanvioRemoteDirectoryLoader(RemoteFileBrowserFragment browser, ServiceConfiguration sc) {
		super(browser, sc);
		String password = "";
		try {
			password = PhotoSyncApp.getApp().decrypt(sc.getPassword());
		} catch (Exception e) {
			// password could not be decrypted, leave it empty
		}
		// The client is built once per loader from the configuration values read here.
		client = new CanvioRESTClient(sc.getServer(), sc.getPort(), sc.getUsername(), password, sc.getUsessl(), sc.getDirectory());
	}
	
	protected String getPathString() {
		String pathString = "";
		// Appends each entry's name plus "/". Entries "/", "a", "b" give "//a/b/", which the
		// replace turns into "/a/b/".
		for (RemoteFile file : getDirHistory()) {
			pathString = pathString + file.getFilename() + "/";
		}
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
		Log.v(TAG,"+++ doInBackground() called! +++");
		
		try {
			// try to load the actual directory from the server
			currentDirectory = client.loadDirectory(getPathString());
			setLoaderException(null);
		} catch (RemoteDirectoryLoadException e) {
			// Every load error, including an authorization failure, is reported through the loader
			// exception.
			setLoaderException(e);
			return null;
		}

		// Removes in place every entry the predicate rejects. Directories are always kept, and a
		// filter value outside 0 to 4 drops every file.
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
		
		Collections.sort(currentDirectory, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile left, RemoteFile right) {
				return CanvioRemoteDirectoryLoader.this.compare(left, right);
			}
		});
		
		return currentDirectory;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(ArrayList<RemoteFile> result) {
		// Called even after an error, in which case result is null.
		browserFragment.loadDirectory(result, getAppendData());
	}

	/** 
	 * Initializes the remember folder structure
	 */
	public void initDirHistory() {
		ArrayList<RemoteFile> remoteFiles;
		try {
			remoteFiles = new ArrayList<RemoteFile>();
			JSONArray jsonArray = new JSONArray(serviceConfiguration.getRemotePathHistory());
			for (int i=0; i<jsonArray.length(); i++) {
				JSONObject jsonobject = jsonArray.getJSONObject(i);
				// Only "fullpath" is restored from each stored object. An empty stored array gives
				// an empty history; a parse failure or a missing key falls back to the root alone.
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
		// The first entry is never removed. A copy is stored because subList is only a view.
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
		if (filename == null || fullpathOfDirectory == null) {
			return;
		}
		if (append) {
			// Built from the full path only; filename is checked for null but not stored.
			RemoteFile pathObj = new RemoteFile(fullpathOfDirectory);
			pathObj.setIsDirectory(true);
			
			appendDirHistoryEntry(pathObj);
		} else {
			// Keeps history up to and including the first entry with a matching full path. For [/,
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
