package com.elsavo.photosync.services;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.dao.db.DatabaseHelper;
import com.elsavo.photosync.dao.gen.ServiceConfiguration;
import com.elsavo.photosync.media.RemoteFile;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RemoteDirectoryLoader extends AsyncTaskLoader<List<RemoteFile>> {

	public static final String ARGS_DIRECTORY_NAME = "directory_name";
	public static final String ARGS_DIRECTORY_PATH = "directory_path";
	public static final String ARGS_LEAVE_SELECTIONS = "leave_selections";
	public static final String ARGS_NEW_DIRECTORY = "new_directory";
	public static final String ARGS_ROOT_FOLDER = "root_folder";
	public static final String ARGS_PARENT_FOLDER = "parent_folder";


	private Exception loaderException;

	private static final String TAG = "RemoteDirectoryLoader";
	protected List<RemoteFile> remoteFiles;
	/**
	 * Set while further pages remain, which makes deliverResult start another load.
	 */
	protected boolean isMoreToCome = false;
	/**
	 * Values 0 and 1 both mean the first page.
	 */
	protected int startIndex = 0;
	protected String nextPageToken = "";
	protected int maxEntriesToLoad = 1000;
	protected ServiceConfiguration serviceConfiguration;

	private ArrayList<RemoteFile> history;
	private ArrayList<RemoteFile> historyBackup;


	/**
	 * True until setLoaderException is called with null.
	 */
	public boolean hasError() {
		return loaderException != null;
	}
	public void setLoaderException(Exception e) {
		loaderException = e;
	}

	public Exception getLoaderException() {
		return loaderException;
	}

	public RemoteDirectoryLoader(Context context, ServiceConfiguration config) {
		super(context);
		serviceConfiguration = config;
		initDirHistory();
	}

	/**
	 * The first history entry is taken as the root; with one or no entries nothing changes.
	 */
	public void changeToRootFolder() {
		if (this.getDirHistory().size() > 1) {
			ArrayList<RemoteFile> subList = new ArrayList<RemoteFile>(
					this.getDirHistory().subList(0, 1));
			// Goes through setDirHistory so the previous path can still be restored.
			this.setDirHistory(subList);
		}
	}

	public abstract void changeDirectory(String directoryName, String directoryPath,
									 boolean leaveSelections);

	public abstract void changeToParentFolder();

	public abstract void initDirHistory();

	public int getObjectCount() {
		if (remoteFiles == null)
			return 0;

		// Counts files only; folders are left out.
		int objectCount = 0;
		for (RemoteFile rf : remoteFiles) {
			// Don't count directories
			if (!rf.getIsDirectory())
				objectCount++;
		}

		return objectCount;
	}

	/**
	 * Returns null below API 17 or when reflection fails; failures are logged only if they carry a
	 * message.
	 */
	public Exception getOperationCanceledException(String message) {
		Exception operationWasCanceled = null;

		try {
			if (Build.VERSION.SDK_INT >= 17) {

				Class[] parameterTypes = new Class[1];
				parameterTypes[0] = String.class;

				// Loaded by name so the class is only touched on API levels that have it.
				Class threadClazz = Class.forName("android.os.OperationCanceledException");
				Constructor threadCons = threadClazz.getConstructor(parameterTypes);

				Object argList[] = new Object[1];
				argList[0] = message;
				operationWasCanceled = (Exception) threadCons.newInstance(argList);
			}
		} catch (ClassNotFoundException e) {
			if(e.getMessage()!=null) {Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + e.getMessage());}
		} catch (NoSuchMethodException e) {
			if(e.getMessage()!=null) {Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + e.getMessage());}
		} catch (IllegalAccessException e) {
			if(e.getMessage()!=null) {Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + e.getMessage());}
		} catch (IllegalArgumentException e) {
			if(e.getMessage()!=null) {Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + e.getMessage());}
		} catch (InvocationTargetException e) {
			if(e.getMessage()!=null) {Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + e.getMessage());}
		} catch (InstantiationException e) {
			if(e.getMessage()!=null) {Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + e.getMessage());}
		}

		return operationWasCanceled;
	}

	/**
	 * Collator uses the default locale current when the class is loaded.
	 */
	private static final Comparator<RemoteFile> ALPHA_COMPARATOR = new Comparator<RemoteFile>() {
		Collator sCollator = Collator.getInstance();

		@Override
		public int compare(RemoteFile object_a, RemoteFile object_b) {
			return sCollator.compare(object_a.getFilename(), object_b.getFilename());
		}
	};

	/**
	 * Folders always sort before files; within each group the order follows the sort setting, with
	 * case-insensitive filename as tie-breaker. Any other setting value returns 0.
	 */
	public int compare(RemoteFile rf1, RemoteFile rf2) {
		// Extensions are empty when a name has none, so such names group together.
		String fnExt1 = FilenameUtils.getExtension(rf1.getFilename());
		String fnExt2 = FilenameUtils.getExtension(rf2.getFilename());
		if (rf1.getIsDirectory() && rf2.getIsDirectory()) {
			if (serviceConfiguration.getSortFiles().equals("date_asc")) {
				int compareValue = rf1.getCreationDate().compareTo(rf2.getCreationDate());
				if (compareValue == 0) {
					return rf1.getFilename().compareToIgnoreCase(rf2.getFilename());
				} else {
					return compareValue;
				}
			} else if (serviceConfiguration.getSortFiles().equals("date_desc")) {
				int compareValue = rf2.getCreationDate().compareTo(rf1.getCreationDate());
				if (compareValue == 0) {
					return rf1.getFilename().compareToIgnoreCase(rf2.getFilename());
				} else {
					return compareValue;
				}
			} else if (serviceConfiguration.getSortFiles().equals("name_asc")) {
				return rf1.getFilename().compareToIgnoreCase(rf2.getFilename());
			} else if (serviceConfiguration.getSortFiles().equals("name_desc")) {
				return rf2.getFilename().compareToIgnoreCase(rf1.getFilename());
			} else if (serviceConfiguration.getSortFiles().equals("extension_asc")) {
				if (fnExt1.equalsIgnoreCase(fnExt2)) {
					return rf1.getFilename().compareToIgnoreCase(rf2.getFilename());
				} else {
					return fnExt1.compareToIgnoreCase(fnExt2);
				}
			} else if (serviceConfiguration.getSortFiles().equals("extension_desc")) {
				if (fnExt1.equalsIgnoreCase(fnExt2)) {
					return rf1.getFilename().compareToIgnoreCase(rf2.getFilename());
				} else {
					return fnExt2.compareToIgnoreCase(fnExt1);
				}
			}
		} else if (rf1.getIsDirectory() && !rf2.getIsDirectory()) {
			return -1;
		} else if (!rf1.getIsDirectory() && rf2.getIsDirectory()) {
			return 1;
		} else if (!rf1.getIsDirectory() && !rf2.getIsDirectory()) {
			if (serviceConfiguration.getSortFiles().equals("date_asc")) {
				int compareValue = rf1.getCreationDate().compareTo(rf2.getCreationDate());
				if (compareValue == 0) {
					return rf1.getFilename().compareToIgnoreCase(rf2.getFilename());
				} else {
					return compareValue;
				}
			} else if (serviceConfiguration.getSortFiles().equals("date_desc")) {
				int compareValue = rf2.getCreationDate().compareTo(rf1.getCreationDate());
				if (compareValue == 0) {
					return rf1.getFilename().compareToIgnoreCase(rf2.getFilename());
				} else {
					return compareValue;
				}
			} else if (serviceConfiguration.getSortFiles().equals("name_asc")) {
				return rf1.getFilename().compareToIgnoreCase(rf2.getFilename());
			} else if (serviceConfiguration.getSortFiles().equals("name_desc")) {
				return rf2.getFilename().compareToIgnoreCase(rf1.getFilename());
			} else if (serviceConfiguration.getSortFiles().equals("extension_asc")) {
				if (fnExt1.equalsIgnoreCase(fnExt2)) {
					return rf1.getFilename().compareToIgnoreCase(rf2.getFilename());
				} else {
					return fnExt1.compareToIgnoreCase(fnExt2);
				}
			} else if (serviceConfiguration.getSortFiles().equals("extension_desc")) {
				if (fnExt1.equalsIgnoreCase(fnExt2)) {
					return rf1.getFilename().compareToIgnoreCase(rf2.getFilename());
				} else {
					return fnExt2.compareToIgnoreCase(fnExt1);
				}
			}
		}
		return 0;
	}

	public int getFolderCount() {
		return remoteFiles.size() - getObjectCount();
	}

	public RemoteFile getObjectAt(int index) {
		if (remoteFiles == null)
			return null;

		// Files are indexed after all folders, which relies on folders sorting first as in
		// compare. Example: 3 folders and 5 files, index 0 reads position 3.
		int objectStart = remoteFiles.size() - getObjectCount();
		return remoteFiles.get(objectStart + index);
	}

	public int getNewCount() {
		if (remoteFiles == null)
			return 0;

		int newCount = 0;
		for (RemoteFile rf : remoteFiles) {
			if (rf.isNew())
				newCount++;
		}

		return newCount;
	}

	public void saveDirHistory() {
		// Saving makes the current history final, so nothing is left to restore.
		historyBackup = null;

		Iterator<RemoteFile> iter = history.iterator();
		JSONArray jsonFiles = new JSONArray();

		while (iter.hasNext()) {
			RemoteFile f = iter.next();
			JSONObject dict = f.JSONRepresentation();
			jsonFiles.put(dict);
		}

		// History is stored as a JSON array of each entry's JSON representation and written to the
		// database with the configuration.
		serviceConfiguration.setRemotePathHistory(jsonFiles.toString());

		DatabaseHelper.getInstance().getDaoSession().getServiceConfigurationDao()
				.update(serviceConfiguration);
	}

	public ArrayList<RemoteFile> getDirHistory() {
		return history;
	}

	public void restoreDirHistory() {
		if (historyBackup != null)
			history = historyBackup;

		historyBackup = null;
	}

	public void setDirHistory(ArrayList<RemoteFile> value) {
		// Only the history before the first change is kept as backup, so restoreDirHistory reverts
		// all changes since the last save or restore.
		if (historyBackup == null)
			historyBackup = history;

		history = value;
	}

	public void appendDirHistoryEntry(RemoteFile value) {
		if (historyBackup == null)
			historyBackup = new ArrayList<RemoteFile>(history);

		history.add(value);
	}

	@Override
	public List<RemoteFile> loadInBackground() {
		// Base loader yields an empty list.
		Log.d(TAG, "+++ loadInBackground() called! +++");
		return new ArrayList<>();
	}

	@Override
	public void deliverResult(List<RemoteFile> data) {
		// A reset loader drops the result and keeps no reference to it.
		if (isReset()) {
			Log.d(TAG, "+++ Warning! An async query came in while the Loader was reset! +++");
			// The Loader has been reset; ignore the result.
			return;
		}

		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		List<RemoteFile> oldFiles = remoteFiles;
		// A missing follow-up page leaves the current data untouched
		if (startIndex <= 1 || data != null) {
			// First page (startIndex 0 or 1), or nothing cached yet, replaces the list; later
			// pages are appended to the cached list in place.
			if (startIndex <= 1 || oldFiles == null) {
				remoteFiles = data;
			} else if (data != oldFiles) {
				oldFiles.addAll(data);
			}
		}

		if (isStarted()) {
			Log.d(TAG, "+++ Delivering results to the LoaderManager for the ListFragment to display! +++");
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.
			if (hasError()) {
				// On error the client gets no data
				super.deliverResult(null);
			} else {
				// On an appended page the client receives only that page, while remoteFiles holds
				// every page loaded so far.
				super.deliverResult(data);
			}
		}

		// Invalidate the old data as we don't need it any more.
		if (oldFiles != null && oldFiles != data) {
			Log.d(TAG, "+++ Releasing any old data associated with this Loader. +++");
			releaseResources(oldFiles);
		}

		// Requests another load for the next page; if the loader is stopped, this only marks the
		// content changed so the load runs on the next start.
		if (isMoreToCome) {
			onContentChanged();
		}
	}

	@Override
	protected void onStartLoading() {
		Log.d(TAG, "+++ onStartLoading() called! +++");
		// Cached data is shown first, then a reload runs if content changed or nothing is cached.
		if (remoteFiles != null) {
			// Deliver any previously loaded data immediately.
			Log.d(TAG, "+++ Delivering previously loaded data to the client...");
			deliverResult(remoteFiles);
		}

		if (takeContentChanged()) {
			// When the observer detects a change, it should call
			// onContentChanged()
			// on the Loader, which will cause the next call to takeContentChanged()
			// to return true. If this is ever the case (or if the current data is
			// null), we force a new load.
			Log.d(TAG, "+++ A content change has been detected... so force load! +++");
			forceLoad();
		} else if (remoteFiles == null) {
			// If the current data is null... then we should make it non-null!
			// :)
			Log.d(TAG, "+++ The current data is data is null... so force load! +++");
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		Log.d(TAG, "+++ onStopLoading() called! +++");
		// The Loader is in a stopped state, so we should attempt to cancel the
		// current load (if there is one).
		cancelLoad();

		// Note that we leave the observer as is. Loaders in a stopped state
		// should still monitor the data source for changes so that the Loader
		// will know to force a new load if it is ever started again.
	}

	@Override
	protected void onReset() {
		Log.d(TAG, "+++ onReset() called! +++");
		// Ensure the loader has been stopped.
		onStopLoading();

		// At this point we can release the resources associated with 'remoteFiles'
		// if needed.
		if (remoteFiles != null) {
			releaseResources(remoteFiles);
			remoteFiles = null;
		}
	}

	@Override
	public void onCanceled(List<RemoteFile> rfs) {
		Log.d(TAG, "+++ onCanceled() called! +++");
		super.onCanceled(rfs);

		// At this point we can release the resources associated with the
		// canceled list if needed.
		releaseResources(rfs);
	}

	@Override
	public void forceLoad() {
		Log.d(TAG, "+++ forceLoad() called! +++");
		super.forceLoad();
	}

	/**
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	private void releaseResources(List<RemoteFile> rfs) {
		// For a simple List<> there is nothing to do. For something
		// like a Cursor, we would close it here.
	}

}
