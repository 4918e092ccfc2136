/*
 * Loads one remote directory listing in the background and manages the list of visited
 * directories, whose last entry selects what to load. doInBackground runs the REST call on a
 * separate thread and blocks on a latch until a success or failure callback fires. That callback
 * collects files and status into a shared JSON object. Paged listings carry the next page token
 * from one run to the next through the task's additional information. A failure becomes a stored
 * loader exception. A successful listing is filtered by the configured file type and handed to the
 * browser fragment in onPostExecute.
 */
package com.elsavo.photosync.services.googleplus;

import android.util.Log;

import com.elsavo.photosync.dao.gen.ServiceConfiguration;
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.services.RemoteDirectoryLoadException;
import com.elsavo.photosync.services.RemoteFileLoaderAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusRemoteDirectoryLoader extends RemoteFileLoaderAsyncTask {
	
	private static final String TAG = GooglePlusRemoteDirectoryLoader.class.getSimpleName();
	
	private GooglePlusRESTClient client;
	private ArrayList<RemoteFile> currentDirectory;
	
	public GooglePlusRemoteDirectoryLoader(RemoteFileBrowserFragment browserFragment, ServiceConfiguration serviceConfiguration) {
		super(browserFragment, serviceConfiguration);
		setShowIcon(false);
		// The client is obtained once here and reused for every load.
		this.client = GooglePlusRESTClient.getInstance(serviceConfiguration);
	}

	protected ArrayList<RemoteFile> doInBackground(Void... arg0) {
		Log.v(TAG, "+++ doInBackground() called! +++");
		final String localpath = getPathString();
		if (localpath != null) {
			if (localpath.equals("/")) {
			}
		}
		// Each listener callback counts the latch down, which releases the await below once the
		// client reports success or failure.
		final CountDownLatch countdownlatch = new CountDownLatch(1);
		// listfiles and info are written on the callback side and read after await; the latch
		// orders those reads after the writes.
		final ArrayList<RemoteFile> listfiles = new ArrayList<RemoteFile>();
		final JSONObject info = new JSONObject();
		new Thread(new Runnable() {
			public void run() {
				// A null, empty or "/" path loads the top level with the flag true; "PHOTOS" is
				// loaded page by page; every other path loads with the flag false.
				if (localpath == null || localpath.equals("") || localpath.equals("/")) {
					client.loadDirectory(localpath, true, new GooglePlusRESTClient.LoadDirectoryListener() {
						@Override
						public void onLoadDirectorySuccess(ArrayList<GooglePlusFile> files, String nextPageToken) {
							listfiles.addAll(files);
							countdownlatch.countDown();
						}
						@Override
						public void onLoadDirectoryFailure(int errorCode, String errorText) {
							// The failure is recorded in info instead of being thrown, so the
							// waiting thread can turn it into an exception.
							try {info.put("statusCode", errorCode);
								info.put("statusText", errorText);
							} catch (JSONException ex) {}
							countdownlatch.countDown();
						}
					});
				} else {
					if (localpath != null && localpath.equals("PHOTOS")) {
						// Continues from the token the previous run stored in the additional
						// information, defaulting to an empty string when none was stored.
						client.loadDirectoryPaged(localpath, getAdditionalInformation().optString("nextPageToken", ""), new GooglePlusRESTClient.LoadDirectoryListener() {
							@Override
							public void onLoadDirectorySuccess(ArrayList<GooglePlusFile> files, String nextPageToken) {
								listfiles.addAll(files);
								try {
									// The new token is saved for the next run, and moreToCome is
									// set only when the token is non-empty.
									info.put("nextPageToken", nextPageToken);
									if (nextPageToken.length() > 0)
										info.put("moreToCome", true);
								} catch (JSONException ex) {}
								countdownlatch.countDown();
							}
							@Override
							public void onLoadDirectoryFailure(int errorCode, String errorText) {
								try {info.put("statusCode", errorCode);
									info.put("statusText", errorText);
								} catch (JSONException ex) {}
								countdownlatch.countDown();
							}
						});
					} else {
						client.loadDirectory(localpath, false, new GooglePlusRESTClient.LoadDirectoryListener() {
							@Override
							public void onLoadDirectorySuccess(ArrayList<GooglePlusFile> files, String nextPageToken) {
								listfiles.addAll(files);
								countdownlatch.countDown();
							}
							@Override
							public void onLoadDirectoryFailure(int errorCode, String errorText) {
								try {info.put("statusCode", errorCode);
									info.put("statusText", errorText);
								} catch (JSONException ex) {}
								countdownlatch.countDown();
							}
						});
					}
				}
			}
		}).start();
		try {
			countdownlatch.await();
		} catch (InterruptedException e) {
		}
		currentDirectory = listfiles;
		// info is stored as the additional information on every run, failed ones included.
		setAdditionalInformation(info);
		// A non-empty statusText marks failure; statusCode defaults to 0 in the exception when
		// absent, and null is returned.
		if (info.optString("statusText", "").length() > 0) {
			setLoaderException(new RemoteDirectoryLoadException(Integer.toString(info.optInt("statusCode", 0)), info.optString("statusText", "")));
			return null;
		} else {
			setLoaderException(null);
		}
		
		// Directories are always kept; files are kept for filter 0 (all), 1 images, 2 RAW, 3
		// video, 4 JPG, and dropped for any other value.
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
		
		return currentDirectory;
	}
	
	@Override
	protected void onPostExecute(ArrayList<RemoteFile> result) {
		// Delivered on every run, so a failed load passes null to the fragment.
		browserFragment.loadDirectory(result);
	}
	
	@Override
	public void initDirHistory() {
		ArrayList<RemoteFile> dirHistory;
		try {
			dirHistory = new ArrayList<RemoteFile>();
			JSONArray dirHistoryArray = new JSONArray(serviceConfiguration.getRemotePathHistory());
			for (int i = 0; i < dirHistoryArray.length(); i++) {
				JSONObject newObject = dirHistoryArray.getJSONObject(i);
				RemoteFile newFile = new RemoteFile(newObject);
				dirHistory.add(newFile);
			}
			// An empty stored history gets the root entry, so getPathString always has a last
			// entry.
			if (dirHistory.isEmpty()) {
				dirHistory.add((RemoteFile) getRoot());
			}
		} catch (JSONException e) {
			// Unparseable history falls back to the root entry as well.
			dirHistory = new ArrayList<RemoteFile>();
			dirHistory.add((RemoteFile) getRoot());
		}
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
				try {newDirObject.put("fullpath", fullPath);
				newDirObject.put("filename", title);
				} catch (JSONException e) {}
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
				// Keeps entries up to the first whose fullpath matches: for [root, A, B] and A's
				// path the result is [root, A]. With no match, index equals the size and nothing
				// is removed.
				setDirHistory(new ArrayList<RemoteFile>(getDirHistory().subList(0, Math.min(index + 1, getDirHistory().size()))));
			}
		}
	}

	protected String getPathString() {
		// This fullpath is the string doInBackground compares against "/", "" and "PHOTOS".
		return getDirHistory().get(getDirHistory().size() - 1).getFullpath();
	}
	
	protected RemoteFile getRoot() {
		// The root's path is "/", which doInBackground loads as the top level.
		RemoteFile root = (RemoteFile) new RemoteFile("/");
		root.setIsDirectory(true);
		root.setCreationDate(new Date());
		root.setLastModificationDate(new Date());
		return root;
	}
	
}
