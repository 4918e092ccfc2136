/*
 * Background task that lists one SMB folder for the remote file browser, filters the entries by
 * the configured file type, sorts them, and keeps the history of folders the user has opened.
 * History entries are built from a path alone, and the folder path is rebuilt by joining the
 * filenames of every entry. Any load error is stored as the loader exception, and onPostExecute
 * always hands the result, null on error, to the browser together with getAppendData.
 */
package com.elsavo.photosync.services.smb;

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

public class SMBRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {

	private static final String TAG = "SMBRemoteDirectoryLoader";
	private SMBRESTClient client;
	private ArrayList<RemoteFile> currentDirectory;

	public SMBRemoteDirectoryLoader(RemoteFileBrowserFragment browserFragment, ServiceConfiguration serviceConfiguration) {
		super(browserFragment, serviceConfiguration);
		this.client = new SMBRESTClient(serviceConfiguration);
	}

	@Override
	protected void onPostExecute(ArrayList<RemoteFile> currentDirectory) {
		browserFragment.loadDirectory(currentDirectory, getAppendData());
	}

	@Override
	protected ArrayList<RemoteFile> doInBackground(Void... params) {
		try {
			currentDirectory = client.loadDirectory(this.getPathString());
			setLoaderException(null);
		} catch (RemoteDirectoryLoadException e) {
			// The null return reaches onPostExecute, which still calls the browser.
			setLoaderException(e);
			return null;
		}
		
		// Folders are always kept; for files the configured filter code decides, and an unknown
		// code drops every file.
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
		
		Collections.sort(currentDirectory, new Comparator<RemoteFile>() {
			@Override
			public int compare(RemoteFile remoteFile1, RemoteFile remoteFile2) {
				return SMBRemoteDirectoryLoader.this.compare(remoteFile1, remoteFile2);
			}
		});
		return currentDirectory;
	}

	@Override
	public void initDirHistory() {
		// Entries use only each element's fullpath field; an empty stored array leaves an empty
		// history, and only a parse error falls back to the root.
		ArrayList<RemoteFile> dirHistory = null;
		try {
			dirHistory = new ArrayList<RemoteFile>();
			JSONArray jsonDirHistory = new JSONArray(serviceConfiguration.getRemotePathHistory());
			for (int i=0; i<jsonDirHistory.length(); i++) {
				JSONObject jsonFolder = jsonDirHistory.getJSONObject(i);
				RemoteFile remoteFile = new RemoteFile((String)jsonFolder.get("fullpath"));
				dirHistory.add(remoteFile);
			}
		} catch (JSONException e) {
			dirHistory = new ArrayList<RemoteFile>();
			dirHistory.add(this.getRoot());
		}
		this.setDirHistory(dirHistory);
	}

	@Override
	public void changeToParentFolder() {
		if (getDirHistory().size() > 1) {
			// Copying the sublist keeps the new history independent of the old list's view.
			this.setDirHistory(new ArrayList<RemoteFile>(this.getDirHistory().subList(0, getDirHistory().size()-1)));
		}
	}

	@Override
	public void changeDirectory(String folderId, String folderName, boolean goingIn) {	
		if (folderName == null || folderId == null) {
			return;
		}
		if (goingIn) {
			// The entry is built from folderId alone, and getPathString reads its filename.
			RemoteFile remoteFile = new RemoteFile(folderId);
			remoteFile.setIsDirectory(true);
			appendDirHistoryEntry(remoteFile);
		} else {
			// Cuts the history after the first entry whose fullpath equals folderId, for example
			// [/, A, B] with folderId A leaves [/, A]; with no match the whole list is kept.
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
		// Each entry's filename is followed by "/", and doubled slashes are then collapsed, so if
		// the root's filename is "/", the root plus "Photos" gives "//Photos/", which becomes
		// "/Photos/"; an empty history gives "".
		String path = "";
		for (RemoteFile folder : getDirHistory()) {
			path += folder.getFilename() + "/";
		}
		path = path.replace("//", "/");
		return path;
	}

	protected RemoteFile getRoot() {
		RemoteFile root = new RemoteFile("/");
	    root.setIsDirectory(true);
		root.setCreationDate(new Date());
		root.setLastModificationDate(new Date());
	    return root;
	}
}
