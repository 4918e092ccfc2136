/*
 * Loads one FTP directory listing off the UI thread, keeps only directories and files that match
 * the configured media filter, sorts them, and passes them to the browser fragment. The remote
 * path is built by joining the filenames of the entries in the base-class directory history, so
 * that history has to be set before execute. Load errors are stored through setLoaderException and
 * produce a null result, which onPostExecute still forwards.
 */
package com.elsavo.photosync.services.ftp;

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

public class FTPRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {
	
	private static final String TAG = FTPRemoteDirectoryLoader.class.getSimpleName();	
	private ArrayList<RemoteFile> currentDirectory;
	
	private AbstractFTPRESTClient client;
	
	public FTPRemoteDirectoryLoader( RemoteFileBrowserFragment browserFragment, ServiceConfiguration serviceConfiguration ) {
		super( browserFragment, serviceConfiguration );
		this.client = FTPRESTClient.getInstance(serviceConfiguration);
		((FTPRESTClient) this.client).setUseCache(false);
	}
	
	@Override
	protected ArrayList<RemoteFile> doInBackground( Void... params ) {
		Log.v(TAG, "+++ doInBackground() called! +++");
		try {
			currentDirectory = this.client.loadDirectory(getPathString());
			setLoaderException(null);
		} catch (RemoteDirectoryLoadException e) {
			// The failure is kept for the caller, and null is returned and still forwarded in
			// onPostExecute.
			setLoaderException(e);
			return null;
		}

		// Filter for media
		CollectionUtils.filter(currentDirectory,
				new Predicate() {
					// Same rules as the other media filters: directories always pass; filter 0
					// keeps all files, 1 to 4 keep images, RAW, video or JPG; any other value
					// drops every file.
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
				
		// Unlike the root-only sorting elsewhere, every listing here is sorted with the base class
		// ordering.
		Collections.sort(currentDirectory, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile f1, RemoteFile f2) {
				return FTPRemoteDirectoryLoader.this.compare(f1, f2);
			}
		});
		
		return currentDirectory;
	}
	
	@Override
	protected void onPostExecute( ArrayList<RemoteFile> result ) {
		browserFragment.loadDirectory(result, getAppendData());
	}
	
	/**
	 * Initializes the directory history from the stored remote path history
	 */
	public void initDirHistory() {
		ArrayList<RemoteFile> history = null;
		try {
			history = new ArrayList<RemoteFile>();
			// Each stored entry is rebuilt from its "fullpath" string alone. A missing key or bad
			// JSON throws JSONException and falls back to a root-only history, but an empty array
			// leaves the history empty, and getPathString then returns "".
			JSONArray jsonArray = new JSONArray(this.serviceConfiguration.getRemotePathHistory());
			for (int i=0; i<jsonArray.length(); i++) {
				JSONObject jsonFile = jsonArray.getJSONObject(i);
				RemoteFile file = new RemoteFile((String)jsonFile.get("fullpath"));
				history.add(file);
			}
		}
		catch(JSONException e) {
			history = new ArrayList<RemoteFile>();
			history.add(getRoot());
		}
		this.setDirHistory(history);
	}

	public void changeToParentFolder() {
		if (getDirHistory().size() > 1) {										
			this.setDirHistory(new ArrayList<RemoteFile>(this.getDirHistory().subList(0, this.getDirHistory().size() - 1)));			
		}		
	}

	public void changeDirectory(String fullpath, String filename, boolean childDir) {
		if ((filename == null) || (fullpath == null)) {
			return;
		}
		// filename is used only in the null check; the new entry is built from fullpath alone.
		if (childDir) {
			RemoteFile file = new RemoteFile(fullpath);
			file.setIsDirectory(true);			
			this.appendDirHistoryEntry(file);			
		}
		else {
			// Finds the first entry with the same fullpath and drops everything after it; with no
			// match, min(size + 1, size) keeps the list as it is.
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
		String result = "";
		Iterator<RemoteFile> iterator = getDirHistory().iterator();
		while (iterator.hasNext()) {
			RemoteFile file = (RemoteFile) iterator.next();
			String filename = file.getFilename();
			// Each filename gets a trailing slash. Example: filenames "/", "photos" give
			// "//photos/", and the replace below turns that into "/photos/".
			result += filename + "/";
			
		}
		result = result.replace("//", "/");
		return result;
	}
	
	protected RemoteFile getRoot() {
	    RemoteFile root = new RemoteFile("/");
	    root.setIsDirectory(true);
	    root.setCreationDate(new Date());
	    root.setLastModificationDate(new Date());
	    return root;
	}
	
}
