/*
 * Keeps the app's single greenDAO session over the SQLite file "photosync-db" and wraps reads and
 * writes of its tables: sync services and their configurations, sent, received, error and transfer
 * records, the auto transfer with its locations and queue, and custom filenames and subfolders.
 * getInstance builds the object once, and its constructor opens the file, seeds or migrates the
 * service rows in updateServices, and caches the enabled services through refreshServices. Most
 * public methods share one pattern: success sets maxErrorCount to 0, while an exception is logged,
 * counted, and followed by closing and reopening the database through deinitDatabase and
 * initDatabase, so a third failure in a row asks the app to restart. The cached services list is
 * shared by all callers and is replaced only by initDatabase and refreshServices.
 */
package com.elsavo.photosync.dao.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.VisualMediaStore;
import com.elsavo.photosync.dao.gen.AutoTransfer;
import com.elsavo.photosync.dao.gen.AutoTransferDao;
import com.elsavo.photosync.dao.gen.AutoTransferQueue;
import com.elsavo.photosync.dao.gen.AutoTransferQueueDao;
import com.elsavo.photosync.dao.gen.CustomFilenames;
import com.elsavo.photosync.dao.gen.CustomFilenamesDao;
import com.elsavo.photosync.dao.gen.CustomSubfolder;
import com.elsavo.photosync.dao.gen.CustomSubfolderDao;
import com.elsavo.photosync.dao.gen.DaoMaster;
import com.elsavo.photosync.dao.gen.DaoSession;
import com.elsavo.photosync.dao.gen.Error;
import com.elsavo.photosync.dao.gen.ErrorDao;
import com.elsavo.photosync.dao.gen.Location;
import com.elsavo.photosync.dao.gen.LocationDao;
import com.elsavo.photosync.dao.gen.ManualDevice;
import com.elsavo.photosync.dao.gen.ManualDeviceDao;
import com.elsavo.photosync.dao.gen.PhotoSyncService;
import com.elsavo.photosync.dao.gen.PhotoSyncServiceDao;
import com.elsavo.photosync.dao.gen.Received;
import com.elsavo.photosync.dao.gen.ReceivedDao;
import com.elsavo.photosync.dao.gen.Sent;
import com.elsavo.photosync.dao.gen.SentDao;
import com.elsavo.photosync.dao.gen.ServiceConfiguration;
import com.elsavo.photosync.dao.gen.ServiceConfigurationDao;
import com.elsavo.photosync.dao.gen.Transfer;
import com.elsavo.photosync.dao.gen.TransferDao;
import com.elsavo.photosync.media.MediaBucket;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.log4j.Logger;

/**
 * Callers reach the one instance through getInstance; the session, database handle and services
 * cache are shared by every caller and are swapped out whenever a failed operation reopens the
 * database.
 */
public class DatabaseHelper {

	/**
	 * Tag for the platform Log calls and the name of the log4j logger that every catch block
	 * fetches.
	 */
	public static final String TAG = DatabaseHelper.class.getSimpleName();
	
	/**
	 * Monitor held while getInstance checks for and creates the instance; being public, other code
	 * can synchronize on the same object.
	 */
	public static final Object databaseLock = new Object();
	/**
	 * Created on the first getInstance call and kept for the life of the process; restoreDatabase
	 * and resetToDefaults reopen the database inside this same object rather than replacing it.
	 */
	private static DatabaseHelper instance;

	/**
	 * Built on the open database handle in initDatabase; refreshServices uses it to start each new
	 * session.
	 */
	private DaoMaster daoMaster;
	/**
	 * Current session, replaced by initDatabase and by every refreshServices call and set to null
	 * by deinitDatabase, so callers should fetch it through getDaoSession each time instead of
	 * keeping a reference.
	 */
	private DaoSession daoSession;

	/**
	 * Cache of enabled services in ascending Sequence order, minus the one title that
	 * refreshServices strips out; getServices hands out this same list object.
	 */
	private List<PhotoSyncService> services;
	
	/**
	 * Writable handle from the open helper; rawQuery queries it directly, and deinitDatabase
	 * closes it before a reopen or a file delete.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Counts failures in a row: successful operations set it back to 0 and failed ones raise it
	 * through increaseMaxErrorCount. The delete-all methods neither raise nor reset it.
	 */
	private int maxErrorCount = 0;
	
	private ArrayList<String> sentIds = new ArrayList<String>();
	/**
	 * Paths that setNew has marked as sent during this process, added once per inserted Sent row
	 * and removed once per deleted row; it is never loaded from the table, so it starts empty on
	 * each launch.
	 */
	private ArrayList<String> sentPaths = new ArrayList<String>();
	
	private boolean doneWithUpdateStep21 = false;
	
	/**
	 * Private so that getInstance is the only way to get an instance; the database is opened,
	 * seeded and migrated here, so the first getInstance call does disk work.
	 */
	private DatabaseHelper() {
		initDatabase();
	}

	/**
	 * Closes the current handle and session and opens them again on the same file, which also
	 * reruns the service seeding and migration in updateServices and rebuilds the services cache.
	 */
	public void restoreDatabase() {
		deinitDatabase();
		initDatabase();
	}
	
	/**
	 * Clears the session's entity cache before dropping it, then closes the handle. When both
	 * fields are already null this does nothing, so it can run twice in a row.
	 */
	private void deinitDatabase() {
		
		if (daoSession!=null) {
			daoSession.clear();
			daoSession = null;
		}
		
		if (db != null) {
			db.close();
			db = null;
		}

	}
	
	/**
	 * Called from the catch blocks. With the counter at 2, one more failure makes it 3 and
	 * PhotoSyncApp.restart is invoked; the counter is not reset here, so each further failure
	 * before a success also reaches the restart call.
	 */
	private void increaseMaxErrorCount() {
		maxErrorCount++;
		
		if (maxErrorCount>=3) {
			PhotoSyncApp.getApp().restart();
		}
	}

	/**
	 * Opens or creates the file, starts a session and fills the services cache. The full,
	 * unfiltered service list is loaded before updateServices because that method reads it to
	 * decide which rows to drop or seed; refreshServices then replaces it with the enabled set. If
	 * any step inside the try fails, the cache falls back to an empty list without logging or
	 * counting the error.
	 */
	private void initDatabase() {
		Log.v(TAG, "init database");

		// The database name must match the one resetToDefaults deletes, or a reset would leave the
		// old file in place.
		UpgradeHelper helper = new UpgradeHelper(PhotoSyncApp.getAppContext(), "photosync-db", null);
		db = helper.getWritableDatabase();
		  
		daoMaster = new DaoMaster(db);
		// The true argument makes greenDAO create tables with IF NOT EXISTS, so running this on
		// every open keeps existing tables and rows and only adds tables that are missing.
		DaoMaster.createAllTables(db, true);
		
		daoSession = daoMaster.newSession();
		
		PhotoSyncServiceDao servicesDao = daoSession.getPhotoSyncServiceDao();
		
		try {
			// This query has no IsEnabled filter, so updateServices sees every stored service row,
			// disabled ones included.
			services = servicesDao.queryBuilder().orderAsc(PhotoSyncServiceDao.Properties.Sequence).list();
			updateServices();
			refreshServices();
		} catch(Exception e) {
			// Leaves callers with an empty, non-null list, so getServices and the filters built on
			// it still work after a failed open.
			services = new ArrayList<PhotoSyncService>();
		}
	}

	/**
	 * Creation happens under databaseLock so two threads cannot both build an instance; the field
	 * is then returned outside the lock.
	 */
	public static DatabaseHelper getInstance() {
		synchronized (databaseLock) {
			if (instance == null) {
				instance = new DatabaseHelper();
			}
		}
		return instance;
	}

	/**
	 * May return a different session object after any failed call or refreshServices; it is null
	 * between a deinitDatabase and the completion of the following initDatabase.
	 */
	public DaoSession getDaoSession() {
		return daoSession;
	}
	
	public void resetToDefaults() {
		// The open database is closed with deinitDatabase before the file is deleted. initDatabase
		// then opens and seeds a new file.
		deinitDatabase();
		PhotoSyncApp.getAppContext().deleteDatabase("photosync-db");
		initDatabase();
	}
	
	/**
	 * Removes every auto transfer row and every location row in two statements; a failure reopens
	 * the database without touching the failure counter.
	 */
	public void deleteAllAutotransfers() {
		try {
			getDaoSession().getAutoTransferDao().deleteAll();
			getDaoSession().getLocationDao().deleteAll();
		} catch (Exception e) {
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling deleteAllSentEntries" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}

	}

	/**
	 * Deletes one row by its key; getAutoTransfers relies on this to trim extra auto transfer
	 * rows.
	 */
	public void deleteAutotransfer(AutoTransfer autoTransfer) {
		try {
			getDaoSession().getAutoTransferDao().delete(autoTransfer);
			maxErrorCount = 0;
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling deleteAutotransfer" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
	}
	
	/**
	 * Removes every custom filename row; on failure the database is reopened but the failure
	 * counter is left unchanged.
	 */
	public void deleteAllCustomFilenames() {
		try {
			getDaoSession().getCustomFilenamesDao().deleteAll();
		} catch (Exception e) {
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling deleteAllCustomFilenames" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}

	}

	
	/**
	 * Removes every custom subfolder row, with the same uncounted reopen on failure as the other
	 * delete-all methods.
	 */
	public void deleteAllCustomSubfolders() {
		try {
			getDaoSession().getCustomSubfolderDao().deleteAll();
		} catch (Exception e) {
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling deleteAllCustomSubfolders" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}

	}

	/**
	 * Removes every manually added device; getManualDevices returns an empty list afterwards.
	 */
	public void deleteAllManualDevices() {
		try {
			getDaoSession().getManualDeviceDao().deleteAll();
		} catch (Exception e) {
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling deleteAllManualDevices" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}

	}

	/**
	 * Clears both the sent and the received history, so isNew returns true for every file until
	 * setNew records it again.
	 */
	public void deleteAllSentEntries() {
		try {
			getDaoSession().getSentDao().deleteAll();
			getDaoSession().getReceivedDao().deleteAll();
		} catch (Exception e) {
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling deleteAllSentEntries" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
	}


	/**
	 * Returns a new list of cached services whose canSend flag is set, leaving out the one
	 * excluded title. On an exception the database is reopened and the method calls itself again;
	 * each failed attempt feeds the restart counter in increaseMaxErrorCount.
	 */
	public List<PhotoSyncService> getSendServices() {
		try {
			// The copy matters because CollectionUtils.filter removes non-matching elements in
			// place, and filtering the cache directly would shrink it for every caller.
			ArrayList<PhotoSyncService> filteredServices = new ArrayList<PhotoSyncService>(DatabaseHelper.getInstance().getServices());
		  
			Predicate filter = new Predicate() {
				public boolean evaluate(Object object) {
					PhotoSyncService service = (PhotoSyncService) object;
					return (service.getCanSend() && !service.getTitle().equals("CloudDrive"));
				}
			};
		  
			CollectionUtils.filter(filteredServices, filter);
			// A second plain list is built so the caller gets a List typed copy independent of the
			// filtered working list.
			List<PhotoSyncService> result = new ArrayList<>();
			result.addAll(filteredServices);
			maxErrorCount = 0;
			return result;
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling getSendServices" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
			return getSendServices();
		}
	}

	/**
	 * Same shape as getSendServices but keyed on the canReceive flag; it also retries itself after
	 * reopening the database on failure.
	 */
	public List<PhotoSyncService> getReceiveServices() {
		try {
			// Copied for the same reason as in getSendServices, so the in-place filter leaves the
			// cache whole.
			ArrayList<PhotoSyncService> filteredServices = new ArrayList<PhotoSyncService>(DatabaseHelper.getInstance().getServices());
		  
			Predicate filter = new Predicate() {
				public boolean evaluate(Object object) {
					PhotoSyncService service = (PhotoSyncService) object;
					return (service.getCanReceive() && !service.getTitle().equals("CloudDrive"));
				}
			};
		  
			CollectionUtils.filter(filteredServices, filter);
			List<PhotoSyncService> result = new ArrayList<>();
			result.addAll(filteredServices);
			maxErrorCount = 0;
			return result;
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling getReceiveServices" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
			return getReceiveServices();
		}
	}

	/**
	 * A file counts as new when no Sent row holds its exact full path; media id and size are not
	 * compared. If the query fails, the database is reopened and the file is reported as new.
	 */
	public boolean isNew(MediaFile mediaFile) {
		try {
			SentDao sentDao = getDaoSession().getSentDao();
			List<Sent> urls = sentDao.queryBuilder().where(SentDao.Properties.Fullpath.eq(mediaFile.getFilePath())).list();
			maxErrorCount = 0;
			if (urls!=null && urls.size() > 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling isNew" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
			return true;
		}
	}
	
	public void deleteEmptySentEntries() {

		try {
			SentDao sentDao = getDaoSession().getSentDao();
			// Deletes in a single SQL statement every Sent row whose path is the empty string;
			// entities of those rows already held by the session stay attached to it.
			sentDao.queryBuilder().where(SentDao.Properties.Fullpath.eq("")).buildDelete().executeDeleteWithoutDetachingEntities();
			maxErrorCount = 0;
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling deleteEmptySentEntries" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
	}

	/**
	 * With remove true, every Sent row for the file's path is deleted; with remove false, a new
	 * Sent row is inserted whether or not one exists. Example: a path with one row and remove
	 * false ends with two rows; isNew still returns false for it, and a later call with remove
	 * true deletes both.
	 */
	public void setNew(MediaFile mediaFile, boolean remove, boolean fromSettings) {
		try {
			SentDao sentDao = getDaoSession().getSentDao();
			List<Sent> sent = sentDao.queryBuilder().where(SentDao.Properties.Fullpath.eq(mediaFile.getFilePath())).list();
			if (sent!=null && sent.size()>0) {
				
				if (remove) {
					for (Sent sentFile : sent) {
						// Removes one occurrence of the path for each row deleted, matching the
						// one add made per insert.
						sentPaths.remove(mediaFile.getFilePath());
						sentDao.delete(sentFile);
					}
				} else {
					// A null id lets greenDAO assign the row key on insert; the third value is
					// written as 0 and the date records the moment of marking.
					Sent sentFile = new Sent(null, mediaFile.getId(), 0l, mediaFile.getFilePath(), mediaFile.getSize(), new Date());
					sentPaths.add(mediaFile.getFilePath());
					sentDao.insert(sentFile);
				}
			} else {
				if (!remove) {
					Sent sentFile = new Sent(null, mediaFile.getId(), 0l, mediaFile.getFilePath(), mediaFile.getSize(), new Date());
					sentPaths.add(mediaFile.getFilePath());
					sentDao.insert(sentFile);
				}
			}
			
			// Only a mark made from settings clears the file's pending auto transfer queue rows,
			// looked up by media store id.
			if (fromSettings==true && remove==false) {
				deleteQueuedAutotransferEntry(mediaFile.getId());
			}
			maxErrorCount = 0;
		} catch (Exception e) {
			increaseMaxErrorCount();
			// Unlike most methods, this failure path logs nothing; it only counts the failure and
			// reopens.
			deinitDatabase();
			initDatabase();
		}
	}

	/**
	 * Appends one Transfer history row stamped with the current time. result marks success, and e,
	 * when given, supplies the stored message; when e is null an empty string is stored. The catch
	 * names its exception e2 because e already names the parameter.
	 */
	public void addTransfer(int sourceId, String mediaStoreType, int transferType, String filname, long size, boolean result, Exception e) {
		
		

		try {
			TransferDao transferDao = getDaoSession().getTransferDao();
			Transfer transfer = null;
			// getMessage can itself return null, in which case null is passed on as the stored
			// message.
			transfer = new Transfer(null, mediaStoreType, sourceId, filname, transferType, new Date(), size, result, (e==null ? "" : e.getMessage()));
			
			transferDao.insert(transfer);
			
			maxErrorCount = 0;
		} catch (Exception e2) {
			
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling setNew" + (e2.getMessage() != null ? ": " + e2.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
	}
	
	/**
	 * Inserts an Error row for the file's path only when none exists yet, so repeated failures of
	 * the same file keep a single row carrying the date of the first one.
	 */
	public void setError(MediaFile mediaFile) {
		try {
			ErrorDao errorDao = getDaoSession().getErrorDao();
			List<Error> urls = errorDao.queryBuilder().where(SentDao.Properties.Fullpath.eq(mediaFile.getFilePath())).list();
			if (urls==null || urls.size() <= 0) {
				Error errorEntry = new Error(null, mediaFile.getId(), 0l, mediaFile.getFilePath(), mediaFile.getSize(), new Date());
				errorDao.insert(errorEntry);
			}
			maxErrorCount = 0;
		} catch (Exception e) {
			
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling setNew" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
	}

	/**
	 * Reports whether an Error row exists for the file's path. A failing query returns true after
	 * the reopen, the opposite default from isNew.
	 */
	public boolean isError(MediaFile mediaFile) {
		try {
			ErrorDao errorDao = getDaoSession().getErrorDao();
			List<Error> urls = errorDao.queryBuilder().where(SentDao.Properties.Fullpath.eq(mediaFile.getFilePath())).list();
			maxErrorCount = 0;
			if (urls!=null && urls.size() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling isNew" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
			
			return true;
		}
	}

	
	/**
	 * Returns a new list of every Transfer row that callers may change freely; unlike most methods
	 * here, query failures propagate to the caller.
	 */
	public ArrayList<Transfer>  getAllTransfers() {
		TransferDao transferDao = getDaoSession().getTransferDao();
		return new ArrayList<Transfer>(transferDao.queryBuilder().list());
	}
	
	/**
	 * Returns every Error row in a new list; query failures propagate to the caller.
	 */
	public ArrayList<Error> getAllError() {
		ErrorDao errorDao = getDaoSession().getErrorDao();
		return new ArrayList<Error>(errorDao.queryBuilder().list());
	}

	/**
	 * Returns every Received row in a new list; query failures propagate to the caller.
	 */
	public ArrayList<Received> getAllReceived() {
		ReceivedDao receivedDao = getDaoSession().getReceivedDao();
		return new ArrayList<Received>(receivedDao.queryBuilder().list());
	}

	
	/**
	 * Clears the error history, so isError returns false for every file afterwards.
	 */
	public void deleteAllErrorEntries() {
		try {
			ErrorDao errorDao = getDaoSession().getErrorDao();
			errorDao.deleteAll();
		} catch (Exception e) {
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling deleteAllErrorEntries" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
	}
	
	/**
	 * Runs a plain SQLiteDatabase.query on the shared handle, bypassing the DAOs. The caller owns
	 * the returned cursor and must close it; when the query fails, the database is reopened and
	 * null is returned.
	 */
	public Cursor rawQuery(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		Cursor cursor = null;
		try {
			cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			maxErrorCount = 0;
		} catch (Exception e) {
			closeQuietly(cursor);
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling rawQuery" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
			cursor = null;
		}
		return cursor;		
	}
	
	/**
	 * Brings the stored service rows to the expected set each time the database opens. In order it
	 * drops the row titled Android with its configurations, seeds two local services when the
	 * cache is empty, inserts each missing remote service by title, patches older rows in place,
	 * deletes one retired title, and runs a configuration rewrite when update step 18 is listed.
	 * It uses daoSession directly, so it must run after initDatabase has created the session;
	 * exceptions propagate to initDatabase.
	 */
	private void updateServices() {
		Log.v(TAG, "updateServices");
		
		// Saved so the step-18 branch can put the counter back to its value at entry.
		int mCount = maxErrorCount;
		
		// Fix for android
		if (services.size()>0) {
			// Both titles are found in one pass; if a title appears more than once, the last match
			// wins.
			PhotoSyncService androidService = null;
			PhotoSyncService cloudDriveService = null;
			for (PhotoSyncService service : services) {
				if (service.getTitle().equals("Android")) {
					androidService = service;
				}
				
				if (service.getTitle().equals("CloudDrive")) {
					cloudDriveService = service;
				}
			}
			if (androidService!=null) {
				// Configurations go first so none is left pointing at the deleted service id; that
				// call also starts a new session, reloads the services cache, and clears auto and
				// quick transfer targets that no longer resolve.
				deleteConfigurationsForService(androidService);
				services.remove(androidService);
				daoSession.delete(androidService);
			}
			
			if (cloudDriveService != null) {
				// Removed from the in-memory list only; its database row is left in place.
				services.remove(cloudDriveService);
			}
		}
		
		// An empty list here means no usable rows were loaded, as on a new database; the two local
		// services are then inserted with sequences 1 and 2, each with one default configuration.
		if (services.size()==0) {
			PhotoSyncService computerService = new PhotoSyncService(null, false, true, true, true, true, true, "Computer", "actionbutton_computer",
			"com.elsavo.photosync.services.computer.ComputerSettingsFragment", "com.elsavo.photosync.services.computer.DeviceScannerFragment",
			"com.elsavo.photosync.services.computer.ComputerSendProvider",
			"", "", "", 4096, 2048, 1024, 4096, 2048, 1024, false, 1, true, "", "");
			// Inserting first fills in the generated row id, which the configuration built next
			// needs as its service id.
			daoSession.insert(computerService);
			
			// Default configuration for the local computer service, named from a string resource
			// and tied to computerService.getId(); it stores %DP/%FP as its subfolder pattern and
			// %1$s.%2$s as its filename format.
			ServiceConfiguration defaultComputerServiceConfiguration = new ServiceConfiguration(null, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, true, false,
					"%1$s.%2$s", 0, 0, "", 0, "", "", "", false, "name_asc", "", "", "", "", "", PhotoSyncApp.getAppContext().getResources().getString(R.string.computer), computerService.getId(), 1, "", 0, "", "", "", "");
			daoSession.insert(defaultComputerServiceConfiguration);
			
			PhotoSyncService iosService = new PhotoSyncService(null, false, true, true, true, true, true, "iOS", "actionbutton_mobile",
					"com.elsavo.photosync.services.ios.IOSSettingsFragment", "com.elsavo.photosync.services.ios.DeviceScannerFragment",
					"com.elsavo.photosync.services.ios.IOSSendProvider",
					"", "", "", 4096, 2048, 1024, 4096, 2048, 1024, false, 2, false, "", "");
					daoSession.insert(iosService);
			
			// Same shape as the computer default but with an empty subfolder pattern and two flags
			// reversed; it is linked to the row just inserted above.
			ServiceConfiguration iosServiceConfiguration = new ServiceConfiguration(null, -1, true, true, -1, true, true, true, false, "", "", false, true, false,
					"%1$s.%2$s", 0, 0, "", 0, "", "", "", false, "name_asc", "", "", "", "", "", PhotoSyncApp.getAppContext().getResources().getString(R.string.ios), iosService.getId(), 1, "", 0, "", "", "", "");
					daoSession.insert(iosServiceConfiguration);
			
		}
		
		// Each remote service is looked up by exact title and inserted only when no row has it, so
		// reruns add nothing; the small integer that follows the six size values sets the default
		// display order, here 3.
		QueryBuilder<PhotoSyncService> queryBuilderWebDAV = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderWebDAV.where(PhotoSyncServiceDao.Properties.Title.eq("WebDAV"));
		List<PhotoSyncService> webDAVServices = queryBuilderWebDAV.list();
		
		if (webDAVServices == null || webDAVServices.size() == 0) {
			PhotoSyncService webDAVService = new PhotoSyncService(null, true, true, true, true, true, true, "WebDAV", "actionbutton_webdav",
			"com.elsavo.photosync.services.webdav.WebDAVSettingsFragment", "",
			"com.elsavo.photosync.services.webdav.WebDAVSendProvider",
					"com.elsavo.photosync.services.webdav.WebDAVConnectionFragment",
					"com.elsavo.photosync.services.webdav.WebDAVFolderBrowserFragment", "",
					4096, 2048, 1024, 4096, 2048, 1024, true, 3, true, "com.elsavo.photosync.services.webdav.WebDAVRemoteDirectoryLoader",
					"com.elsavo.photosync.services.webdav.WebDAVRESTClient");
					daoSession.insert(webDAVService);
		} else if (webDAVServices != null && webDAVServices.size() == 1) {
			PhotoSyncService webDAVService = webDAVServices.get(0);
			if (webDAVService.getRemotePathLoader().length()==0) {
				webDAVService.setRemotePathLoader("com.elsavo.photosync.services.webdav.WebDAVRemoteDirectoryLoader");
			}

			if (!webDAVService.getIsFolderBased()) {
				webDAVService.setIsFolderBased(true);
			}
			daoSession.getPhotoSyncServiceDao().update(webDAVService);
		}

		QueryBuilder<PhotoSyncService> queryBuilderFTP = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderFTP.where(PhotoSyncServiceDao.Properties.Title.eq("FTP"));
		List<PhotoSyncService> ftpServices = queryBuilderFTP.list();
		
		// Seeded only when no FTP row exists, with display order 4 and the same 4096, 2048 and
		// 1024 size defaults as the other remote services.
		if (ftpServices == null || ftpServices.size() == 0) {
			PhotoSyncService ftpService = new PhotoSyncService(null, true, true, true, true, true, true, "FTP", "actionbutton_ftp",
			"com.elsavo.photosync.services.ftp.FTPSettingsFragment", "",
			"com.elsavo.photosync.services.ftp.FTPSendProvider",
					"com.elsavo.photosync.services.ftp.FTPConnectionFragment",
					"com.elsavo.photosync.services.ftp.FTPFolderBrowserFragment", "",
					4096, 2048, 1024, 4096, 2048, 1024, true, 4, true, "com.elsavo.photosync.services.ftp.FTPRemoteDirectoryLoader",
					"com.elsavo.photosync.services.ftp.FTPRESTClient");
					daoSession.insert(ftpService);
		}

		QueryBuilder<PhotoSyncService> queryBuilderSMB = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderSMB.where(PhotoSyncServiceDao.Properties.Title.eq("SMB"));
		List<PhotoSyncService> smbServices = queryBuilderSMB.list();
		
		// Seeded only when no SMB row exists, with display order 5.
		if (smbServices == null || smbServices.size() == 0) {
			PhotoSyncService smbService = new PhotoSyncService(null, true, true, true, true, true, true, "SMB", "actionbutton_smb",
					"com.elsavo.photosync.services.smb.SMBSettingsFragment", "",
					"com.elsavo.photosync.services.smb.SMBSendProvider",
					"com.elsavo.photosync.services.smb.SMBConnectionFragment",
					"com.elsavo.photosync.services.smb.SMBFolderBrowserFragment", "",
					4096, 2048, 1024, 4096, 2048, 1024, true, 5, true, "com.elsavo.photosync.services.smb.SMBRemoteDirectoryLoader",
					"com.elsavo.photosync.services.smb.SMBRESTClient");
					daoSession.insert(smbService);
					
		}

		QueryBuilder<PhotoSyncService> queryBuilderDropbox = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderDropbox.where(PhotoSyncServiceDao.Properties.Title.eq("Dropbox"));
		List<PhotoSyncService> dropboxServices = queryBuilderDropbox.list();
		
		// Seeded only when missing, with display order 6; this and the following cloud services
		// have no connection fragment.
		if (dropboxServices == null || dropboxServices.size() == 0) {
			PhotoSyncService dropboxService = new PhotoSyncService(null, true, true, true, true, true, true, "Dropbox", "actionbutton_dropbox",
			"com.elsavo.photosync.services.dropbox.DropboxSettingsFragment", "",
			"com.elsavo.photosync.services.dropbox.DropboxSendProvider",
					"",
					"com.elsavo.photosync.services.dropbox.DropboxFolderBrowserFragment", "",
					4096, 2048, 1024, 4096, 2048, 1024, false, 6, true, "com.elsavo.photosync.services.dropbox.DropboxRemoteDirectoryLoader",
					"com.elsavo.photosync.services.dropbox.DropboxRESTClient");
					daoSession.insert(dropboxService);
					
		}
		
		QueryBuilder<PhotoSyncService> queryBuilderGoogleDrive = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderGoogleDrive.where(PhotoSyncServiceDao.Properties.Title.eq("GoogleDrive"));
		List<PhotoSyncService> googleDriveServices = queryBuilderGoogleDrive.list();
		
		// Seeded only when missing, with display order 7.
		if (googleDriveServices == null || googleDriveServices.size() == 0) {
			PhotoSyncService googleDriveService = new PhotoSyncService(null, true, true, true, true, true, true, "GoogleDrive", "actionbutton_googledrive",
			"com.elsavo.photosync.services.googledrive.GoogleDriveSettingsFragment", "",
			"com.elsavo.photosync.services.googledrive.GoogleDriveSendProvider",
					"",
					"com.elsavo.photosync.services.googledrive.GoogleDriveFolderBrowserFragment", "",
					4096, 2048, 1024, 4096, 2048, 1024, false, 7, true, "com.elsavo.photosync.services.googledrive.GoogleDriveRemoteDirectoryLoader",
					"com.elsavo.photosync.services.googledrive.GoogleDriveRESTClient");
					daoSession.insert(googleDriveService);
		}
		
		QueryBuilder<PhotoSyncService> queryBuilderOneDrive = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderOneDrive.where(PhotoSyncServiceDao.Properties.Title.eq("OneDrive"));
		List<PhotoSyncService> oneDriveServices = queryBuilderOneDrive.list();
		
		// Seeded only when missing, with display order 8.
		if (oneDriveServices == null || oneDriveServices.size() == 0) {
			PhotoSyncService oneDriveService = new PhotoSyncService(null, true, true, true, true, true, true, "OneDrive", "actionbutton_onedrive",
			"com.elsavo.photosync.services.onedrive.OneDriveSettingsFragment", "",
			"com.elsavo.photosync.services.onedrive.OneDriveSendProvider",
					"",
					"com.elsavo.photosync.services.onedrive.OneDriveFolderBrowserFragment", "",
					4096, 2048, 1024, 4096, 2048, 1024, false, 8, true, "com.elsavo.photosync.services.onedrive.OneDriveRemoteDirectoryLoader",
					"com.elsavo.photosync.services.onedrive.OneDriveRESTClient");
					daoSession.insert(oneDriveService);
		}
		
		QueryBuilder<PhotoSyncService> queryBuilderFlickr = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderFlickr.where(PhotoSyncServiceDao.Properties.Title.eq("Flickr"));
		List<PhotoSyncService> flickrServices = queryBuilderFlickr.list();
		
		// Seeded only when missing, with display order 10; unlike most entries it sets the fifth
		// flag to false and carries a caption change fragment.
		if (flickrServices == null || flickrServices.size() == 0) {
			PhotoSyncService flickrService = new PhotoSyncService(null, true, true, true, true, false, true, "Flickr", "actionbutton_flickr",
			"com.elsavo.photosync.services.flickr.FlickrSettingsFragment", "",
			"com.elsavo.photosync.services.flickr.FlickrSendProvider",
					"",
					"com.elsavo.photosync.services.flickr.FlickrFolderBrowserFragment", "com.elsavo.photosync.services.flickr.FlickrCaptionChangeFragment",
					4096, 2048, 1024, 4096, 2048, 1024, false, 10, false, "com.elsavo.photosync.services.flickr.FlickrRemoteDirectoryLoader",
					"com.elsavo.photosync.services.flickr.FlickrRESTClient");
					daoSession.insert(flickrService);
		}

		QueryBuilder<PhotoSyncService> queryBuilderGooglePlus = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderGooglePlus.where(PhotoSyncServiceDao.Properties.Title.eq("GooglePlus"));
		List<PhotoSyncService> googlePlusServices = queryBuilderGooglePlus.list();
		
		// Seeded only when missing, with display order 11 and a caption change fragment.
		if (googlePlusServices == null || googlePlusServices.size() == 0) {
			PhotoSyncService googlePlusService = new PhotoSyncService(null, true, true, true, true, true, true, "GooglePlus", "actionbutton_googleplus",
			"com.elsavo.photosync.services.googleplus.GooglePlusSettingsFragment", "",
			"com.elsavo.photosync.services.googleplus.GooglePlusSendProvider",
					"",
					"com.elsavo.photosync.services.googleplus.GooglePlusFolderBrowserFragment", "com.elsavo.photosync.services.googleplus.GooglePlusCaptionChangeFragment",
					4096, 2048, 1024, 4096, 2048, 1024, false, 11, false, "com.elsavo.photosync.services.googleplus.GooglePlusRemoteDirectoryLoader",
					"com.elsavo.photosync.services.googleplus.GooglePlusRESTClient");
					daoSession.insert(googlePlusService);
		}

		QueryBuilder<PhotoSyncService> queryBuilderSmugMug = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderSmugMug.where(PhotoSyncServiceDao.Properties.Title.eq("SmugMug"));
		List<PhotoSyncService> smugMugServices = queryBuilderSmugMug.list();
		
		// Seeded only when missing, with display order 12 and a caption change fragment.
		if (smugMugServices == null || smugMugServices.size() == 0) {
			PhotoSyncService smugMugService = new PhotoSyncService(null, true, true, true, true, true, true, "SmugMug", "actionbutton_smugmug",
			"com.elsavo.photosync.services.smugmug.SmugMugSettingsFragment", "",
			"com.elsavo.photosync.services.smugmug.SmugMugSendProvider",
					"",
					"com.elsavo.photosync.services.smugmug.SmugMugFolderBrowserFragment", "com.elsavo.photosync.services.smugmug.SmugMugCaptionChangeFragment",
					4096, 2048, 1024, 4096, 2048, 1024, false, 12, true, "com.elsavo.photosync.services.smugmug.SmugMugRemoteDirectoryLoader",
					"com.elsavo.photosync.services.smugmug.SmugMugRESTClient");
					daoSession.insert(smugMugService);
		}
		
		
		
		QueryBuilder<PhotoSyncService> queryBuilderBox = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderBox.where(PhotoSyncServiceDao.Properties.Title.eq("Box"));
		List<PhotoSyncService> boxServices = queryBuilderBox.list();
		
		// Seeded only when missing, with display order 14.
		if (boxServices == null || boxServices.size() == 0) {
			PhotoSyncService boxService = new PhotoSyncService(null, true, true, true, true, true, true, "Box", "actionbutton_box",
			"com.elsavo.photosync.services.box.BoxSettingsFragment", "",
			"com.elsavo.photosync.services.box.BoxSendProvider",
					"",
					"com.elsavo.photosync.services.box.BoxFolderBrowserFragment", "",
					4096, 2048, 1024, 4096, 2048, 1024, false, 14, true, "com.elsavo.photosync.services.box.BoxRemoteDirectoryLoader",
					"com.elsavo.photosync.services.box.BoxRESTClient");
					daoSession.insert(boxService);
		}
		
		QueryBuilder<PhotoSyncService> queryBuilderZenfolio = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderZenfolio.where(PhotoSyncServiceDao.Properties.Title.eq("Zenfolio"));
		List<PhotoSyncService> zenfolioServices = queryBuilderZenfolio.list();
		
		// Seeded only when missing, with display order 15 and a caption change fragment.
		if (zenfolioServices == null || zenfolioServices.size() == 0) {
			PhotoSyncService zenfolioService = new PhotoSyncService(null, true, true, true, true, true, true, "Zenfolio", "actionbutton_zenfolio",
					"com.elsavo.photosync.services.zenfolio.ZenfolioSettingsFragment", "",
					"com.elsavo.photosync.services.zenfolio.ZenfolioSendProvider",
					"",
					"com.elsavo.photosync.services.zenfolio.ZenfolioFolderBrowserFragment", "com.elsavo.photosync.services.zenfolio.ZenfolioCaptionChangeFragment",
					4096, 2048, 1024, 4096, 2048, 1024, false, 15, true, "com.elsavo.photosync.services.zenfolio.ZenfolioRemoteDirectoryLoader",
					"com.elsavo.photosync.services.zenfolio.ZenfolioRESTClient");
					daoSession.insert(zenfolioService);
		}

		
		QueryBuilder<PhotoSyncService> queryBuilderCanvio = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderCanvio.where(PhotoSyncServiceDao.Properties.Title.eq("Canvio"));
		List<PhotoSyncService> canvioServices = queryBuilderCanvio.list();
		
		// Seeded only when missing, with display order 16; the loop below also corrects the icon
		// of older rows with this title.
		if (canvioServices == null || canvioServices.size()==0) {
			PhotoSyncService canvioService = new PhotoSyncService(null, true, true, true, true, true, true, "Canvio", "actionbutton_canvio",
					"com.elsavo.photosync.services.canvio.CanvioSettingsFragment", "",
					"com.elsavo.photosync.services.canvio.CanvioSendProvider",
					"",
					"com.elsavo.photosync.services.canvio.CanvioFolderBrowserFragment", "",
					4096, 2048, 1024, 4096, 2048, 1024, false, 16, true, "com.elsavo.photosync.services.canvio.CanvioRemoteDirectoryLoader",
					"com.elsavo.photosync.services.canvio.CanvioRESTClient");
					daoSession.insert(canvioService);
		}
		
		QueryBuilder<PhotoSyncService> queryBuilderFlashair = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderFlashair.where(PhotoSyncServiceDao.Properties.Title.eq("Flashair"));
		List<PhotoSyncService> flashairServices = queryBuilderFlashair.list();
		
		// Seeded only when missing, with display order 17; unlike the services above it has its
		// third flag false and no send provider class, and it gets a ready-made configuration.
		if (flashairServices == null || flashairServices.size()==0) {
			PhotoSyncService flashairService = new PhotoSyncService(null, true, true, false, true, true, true, "Flashair", "actionbutton_flashair",
					"com.elsavo.photosync.services.flashair.FlashairSettingsFragment", "",
					"",
					"",
					"com.elsavo.photosync.services.flashair.FlashairFolderBrowserFragment", "",
					4096, 2048, 1024, 4096, 2048, 1024, false, 17, true, "com.elsavo.photosync.services.flashair.FlashairRemoteDirectoryLoader",
					"com.elsavo.photosync.services.flashair.FlashairRESTClient");
					daoSession.insert(flashairService);
					
			// Ready-made configuration with a fixed host and port, remote root path /, and
			// date_desc sorting. Its sequence is one past the number of configurations already
			// linked to the new row.
			ServiceConfiguration flashairDefaultConfig = new ServiceConfiguration(null, -1, true, true, 2048, false, true, false, true, "", "", false, false, false,
					"%1$s.%2$s", 0, 0, "192.168.0.1", 80, "", "", "", false, "date_desc", "/", "", "", "", "", PhotoSyncApp.getAppContext().getResources().getString(R.string.flashair), flashairService.getId(), flashairService.getConfigurations().size()+1, "", 0, "", "", "", "");
			// Marked configured so getConfiguredConfigurationsForService returns it without any
			// setup step.
			flashairDefaultConfig.setIsConfigured(true);
			daoSession.insert(flashairDefaultConfig);
					
		}
		
		QueryBuilder<PhotoSyncService> queryBuilderTranscend = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderTranscend.where(PhotoSyncServiceDao.Properties.Title.eq("Transcend"));
		List<PhotoSyncService> transcendServices = queryBuilderTranscend.list();
		
		// Seeded only when missing, with display order 18, no send provider, and a ready-made
		// configuration like the one above.
		if (transcendServices == null || transcendServices.size()==0) {
			PhotoSyncService transcendService = new PhotoSyncService(null, true, true, false, true, true, true, "Transcend", "actionbutton_transcend",
					"com.elsavo.photosync.services.transcend.TranscendSettingsFragment", "",
					"",
					"",
					"com.elsavo.photosync.services.transcend.TranscendFolderBrowserFragment", "",
					4096, 2048, 1024, 4096, 2048, 1024, false, 18, true, "com.elsavo.photosync.services.transcend.TranscendRemoteDirectoryLoader",
					"com.elsavo.photosync.services.transcend.TranscendRESTClient");
					daoSession.insert(transcendService);
					
			// Differs from the default above by storing %DP/%FP as subfolder pattern and an empty
			// host, with port 80 and remote root /.
			ServiceConfiguration transcendDefaultConfig = new ServiceConfiguration(null, -1, true, true, 2048, false, true, false, true, "%DP/%FP", "", false, false, false,
					"%1$s.%2$s", 0, 0, "", 80, "", "", "", false, "date_desc", "/", "", "", "", "", PhotoSyncApp.getAppContext().getResources().getString(R.string.transcend), transcendService.getId(), transcendService.getConfigurations().size()+1, "", 0, "", "", "", "");
			transcendDefaultConfig.setIsConfigured(true);
			daoSession.insert(transcendDefaultConfig);
					
		}
		
		QueryBuilder<PhotoSyncService> queryBuilderFacebook = daoSession.getPhotoSyncServiceDao().queryBuilder();
		queryBuilderFacebook.where(PhotoSyncServiceDao.Properties.Title.eq("Facebook"));
		List<PhotoSyncService> facebookServices = queryBuilderFacebook.list();
		
		// The row with this title is deleted only when exactly one exists; its configurations are
		// not touched here.
		if (facebookServices != null && facebookServices.size()==1) {
			PhotoSyncService facebookService = facebookServices.get(0);
			daoSession.getPhotoSyncServiceDao().delete(facebookService);
		}

		
		
		// Reads every row again, including those inserted above, so the patches below apply to new
		// and old rows alike.
		List<PhotoSyncService> fixableServices = daoSession.getPhotoSyncServiceDao().queryBuilder().list();
		
		for (PhotoSyncService service : fixableServices) {
			// These two blocks write their changes to the database through update.
			if (service.getSendProvider().length()==0) {
				// Titles are compared in lower case, so any capitalisation of the three local
				// titles matches; rows with other titles and an empty provider are saved
				// unchanged.
				if (service.getTitle().toLowerCase().equals("computer")) {
					service.setSendProvider("com.elsavo.photosync.services.computer.ComputerSendProvider");
				}
				if (service.getTitle().toLowerCase().equals("ios")) {
					service.setSendProvider("com.elsavo.photosync.services.ios.IOSSendProvider");
				}
				if (service.getTitle().toLowerCase().equals("webdav")) {
					service.setSendProvider("com.elsavo.photosync.services.webdav.WebDAVSendProvider");
				}
				getDaoSession().getPhotoSyncServiceDao().update(service);
			}
			// Sequence 0 marks a row without a place in the order; only the three local titles
			// receive the fixed values 1, 2 and 3, and other rows are saved still at 0.
			if (service.getSequence()==0) {
				if (service.getTitle().toLowerCase().equals("computer")) {
					service.setSequence(1);
				}
				if (service.getTitle().toLowerCase().equals("ios")) {
					service.setSequence(2);
				}
				if (service.getTitle().toLowerCase().equals("webdav")) {
					service.setSequence(3);
				}
				getDaoSession().getPhotoSyncServiceDao().update(service);

			}
			
			// Rows with this title whose icon differs are reset to the expected icon and saved;
			// matching icons cause no write.
			if (service.getTitle().toLowerCase().equals("canvio")) {
				if (!service.getIcon().equals("actionbutton_canvio")) {
					service.setIcon("actionbutton_canvio");
					getDaoSession().getPhotoSyncServiceDao().update(service);
				}
			}
			
			// Each caption fragment fix runs only while the field is empty, so a stored value is
			// kept; only the one matching title is filled and saved.
			if (service.getCaptionChangeFragement().length()==0) {
				if (service.getTitle().toLowerCase().equals("flickr")) {
					service.setCaptionChangeFragement("com.elsavo.photosync.services.flickr.FlickrCaptionChangeFragment");
					getDaoSession().getPhotoSyncServiceDao().update(service);
				}
			}
			
			if (service.getCaptionChangeFragement().length()==0) {
				if (service.getTitle().toLowerCase().equals("googleplus")) {
					service.setCaptionChangeFragement("com.elsavo.photosync.services.googleplus.GooglePlusCaptionChangeFragment");
					getDaoSession().getPhotoSyncServiceDao().update(service);
				}
			}

			if (service.getCaptionChangeFragement().length()==0) {
				if (service.getTitle().toLowerCase().equals("zenfolio")) {
					service.setCaptionChangeFragement("com.elsavo.photosync.services.zenfolio.ZenfolioCaptionChangeFragment");
					getDaoSession().getPhotoSyncServiceDao().update(service);
				}
			}

			
			if (service.getCaptionChangeFragement().length()==0) {
				if (service.getTitle().toLowerCase().equals("smugmug")) {
					service.setCaptionChangeFragement("com.elsavo.photosync.services.smugmug.SmugMugCaptionChangeFragment");
					getDaoSession().getPhotoSyncServiceDao().update(service);
				}
			}

			
			
			// Numbers configurations still at sequence 0 from 1 upward in list order and leaves
			// others as they are: sequences 0, 5, 0 become 1, 5, 2.
			Iterator<ServiceConfiguration> configurationIt = service.getConfigurations().iterator();
			int i=1;
			while(configurationIt.hasNext()) {
				ServiceConfiguration fixableConfiguration = configurationIt.next();
				
				if (fixableConfiguration.getSequence() == 0) {
					fixableConfiguration.setSequence(i);
					i++;
				}
			}
			
			// A large size of 1920 marks the older size set; such rows move to 4096, 2048 and 1024
			// for both the normal and cellular sizes and are saved, so this block runs at most
			// once per row.
			if (service.getTransferSizeLarge()==1920) {
				service.setTransferSizeLarge(4096);
				service.setTransferSizeMedium(2048);
				service.setTransferSizeSmall(1024);

				service.setCellularTransferSizeLarge(4096);
				service.setCellularTransferSizeMedium(2048);
				service.setCellularTransferSizeSmall(1024);
				
				getDaoSession().getPhotoSyncServiceDao().update(service);
				
				Iterator<ServiceConfiguration> configurationIt2 = service.getConfigurations().iterator();
				while(configurationIt2.hasNext()) {
					ServiceConfiguration fixableConfiguration = configurationIt2.next();
					
					// A cellular size of -1 is kept as it is; any other value becomes 2048 and is
					// saved.
					if (fixableConfiguration.getTransferSizeCellular()!=-1) {
						fixableConfiguration.setTransferSizeCellular(2048);
						getDaoSession().getServiceConfigurationDao().update(fixableConfiguration);
					}
				}
				
				
			}
			
		}
		
		// Runs when the stored update steps include 18. Each configuration's subfolder pattern is
		// rebuilt from its subDirCreate flag, %DP/%FP when true and empty when false, and its
		// protocol value is copied into the custom preferences field before the row is saved.
		if (PhotoSyncPrefs.getInstance().getUpdateSteps().contains(18)==true) {
			// Restores the count from entry, undoing any reset made by
			// deleteConfigurationsForService earlier in this method.
			maxErrorCount = mCount;
			ArrayList<ServiceConfiguration> configurations = getAllServiceConfigurations();
			
			ServiceConfigurationDao configurationDao = getDaoSession().getServiceConfigurationDao();
			
			for (ServiceConfiguration configuration : configurations) {
				if (configuration.getSubDirCreate()==true) {
					configuration.setSubdirectories("%DP/%FP");
				} else {
					configuration.setSubdirectories("");
				}
				
				configuration.setCustomPrefs(configuration.getProtocol());
				
				configurationDao.update(configuration);
			}
			
		}
		
	}

	/**
	 * Linear search over the cached list, so disabled services and the excluded title are never
	 * found and give null. getId returns a boxed Long, which is unboxed for the comparison with
	 * id.
	 */
	public PhotoSyncService getServiceWithId(long id) {
		List<PhotoSyncService> services = getServices();
		for (PhotoSyncService service : services) {
			if (service.getId()==id) {
				return service;
			}
		}
		
		return null;
	}

	/**
	 * Exact, case-sensitive title match against the cache; the first match in Sequence order wins,
	 * and no match gives null.
	 */
	public PhotoSyncService getServiceWithTitle(String title) {
		List<PhotoSyncService> services = getServices();
		for (PhotoSyncService service : services) {
			if (service.getTitle().equals(title)) {
				return service;
			}
		}
		
		return null;
	}

	
	/**
	 * Returns the live cached list rather than a copy, so any change a caller makes is seen by
	 * every other caller until the next refreshServices.
	 */
	public List<PhotoSyncService> getServices() {
		return  services;
	}

	/**
	 * Builds a lookup from full path to true over every Sent row, so several rows for one path
	 * collapse into one key and a missing key means the path was never marked. Query failures
	 * propagate.
	 */
	public HashMap<String, Boolean> getAllSentFiles() {
		HashMap<String, Boolean> result = new HashMap<>();
		SentDao sentDao = getDaoSession().getSentDao();

		ArrayList<Sent> all = new ArrayList<Sent>(sentDao.queryBuilder().list());
		Iterator<Sent> it = all.iterator();
		while (it.hasNext()) {
			Sent currentSent = it.next();
			result.put(currentSent.getFullpath(), true);
		}

		return result;
	}

	
	/**
	 * Returns every Sent row in a new list; query failures propagate to the caller.
	 */
	public ArrayList<Sent> getAllSent() {
		SentDao sentDao = getDaoSession().getSentDao();
		return new ArrayList<Sent>(sentDao.queryBuilder().list());
	}

	
	/**
	 * Sorted by device name ascending; the raw ArrayList copy gives callers their own list.
	 */
	public ArrayList<ManualDevice> getManualDevices() {
		ManualDeviceDao deviceDao = getDaoSession().getManualDeviceDao();
		return new ArrayList(deviceDao.queryBuilder().orderAsc(ManualDeviceDao.Properties.Devicename).list());
	}
	
	/**
	 * Starts from an empty list so a failed query, whose exception is swallowed here, still
	 * returns a non-null result.
	 */
	public ArrayList<Location> getLocationsForAutotransfer(AutoTransfer autoTransfer) {
		ArrayList<Location> locations = new ArrayList<Location>();
		LocationDao locationDao = getDaoSession().getLocationDao();
		
		try {
			locations = new ArrayList(locationDao.queryBuilder().list());
		} catch (Exception e) {}
		
		return locations;
	}
	
	/**
	 * Adds a location row unless one with the same title, compared case-sensitively, is among
	 * those from getLocationsForAutotransfer; then null is returned and nothing is written. The
	 * new row stores the auto transfer's id. The predicate may read title because the parameter is
	 * effectively final.
	 */
	public Location addLocationForAutoTransfer(double latitude, double longitude, String title, double radius, AutoTransfer autoTransfer) {
		try {
			ArrayList<Location> billingTermsForSolution = getInstance().getLocationsForAutotransfer(autoTransfer);
			
			Predicate filter = new Predicate() {
				public boolean evaluate(Object object) {
					if (((Location) object).getTitle().equals(title)) {
						return true;
					} else {
						return false;
					}
				}
			};
			
			// Filters in place, leaving only locations whose title matches; an empty result means
			// the title is free.
			CollectionUtils.filter(billingTermsForSolution, filter);
			
			
			if (billingTermsForSolution.size()==0) {
				Location locationObj = new Location(null, latitude, longitude, radius, title, autoTransfer.getId());
				getDaoSession().insert(locationObj);
				maxErrorCount = 0;
				return locationObj;
			} else {
				maxErrorCount = 0;
				return null;
			}
			
		} catch (Exception e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling addLocationForAutoTransfer" + (e2.getMessage() != null ? ": " + e2.getMessage() : ""));
			deinitDatabase();
			initDatabase();
			return null;
		}

	}
	
	
	public void deleteLocation(Location location) {
		try {
			getDaoSession().getLocationDao().delete(location);
			maxErrorCount = 0;
		} catch (Exception e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling deleteLocation" + (e2.getMessage() != null ? ": " + e2.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}

	}
	
	/**
	 * Returns a new list of every configuration whose serviceId equals the service's id, in query
	 * order. A null service or no matching rows give an empty list; a failure reopens the database
	 * and also gives an empty list.
	 */
	public ArrayList<ServiceConfiguration> getConfigurationsForService(PhotoSyncService service) {
		ArrayList<ServiceConfiguration> configurations = new ArrayList<ServiceConfiguration>();
		
		try {
			if (service==null) {
				return configurations;
			}
			
			ServiceConfigurationDao configurationDao = getDaoSession().getServiceConfigurationDao();
			
			QueryBuilder<ServiceConfiguration> queryBuilderService = configurationDao.queryBuilder();
			queryBuilderService.where(ServiceConfigurationDao.Properties.ServiceId.eq(service.getId()));
			List servicesWithId = queryBuilderService.list();
			maxErrorCount = 0;
			if  (servicesWithId!=null && servicesWithId.size()>0) {
				configurations = new ArrayList(servicesWithId);
			}

		} catch (Exception e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling getConfigurationsForService" + (e2.getMessage() != null ? ": " + e2.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
		
		return configurations;
	}
	
	/**
	 * Narrows the fresh list from getConfigurationsForService, in place, to rows flagged
	 * configured; an exception yields an empty list after a reopen.
	 */
	public ArrayList<ServiceConfiguration> getConfiguredConfigurationsForService(PhotoSyncService service) {

		try {
			ArrayList<ServiceConfiguration> configurations = getConfigurationsForService(service);
			
			Predicate filter = new Predicate() {
				public boolean evaluate(Object object) {
					if (((ServiceConfiguration) object).getIsConfigured()) {
						return true;
					} else {
						return false;
					}
				}
			};

			CollectionUtils.filter(configurations, filter);
			maxErrorCount = 0;
			return configurations;
			
		} catch (Exception e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling getConfiguredConfigurationsForService" + (e2.getMessage() != null ? ": " + e2.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
		
		return new ArrayList<ServiceConfiguration>();
	}
	
	/**
	 * Parses the stored target service id and configuration id of the current auto transfer. If
	 * both are positive but PhotoSyncApp resolves no service or no configuration, both target
	 * fields are cleared, the row is saved and the auto transfer preference is switched off.
	 * Example: target 7 with configuration 12 and service 7 deleted leads to empty targets and
	 * pref_key_auto_transfer set to false.
	 */
	public void disableAutotransferIfConfigurationNoLongerExists() {
		AutoTransfer currentAutotransfer = getAutotransfer();
		if (currentAutotransfer!=null) {
			Long current = (long) 0l;
			Long currentConfig = (long) 0l;
			try {
				// The configuration id is parsed first, so a non-numeric target leaves current at
				// 0 and the check below skips all changes.
				currentConfig = Long.parseLong(currentAutotransfer.getTargetConfiguration());	
				
				current = Long.parseLong(currentAutotransfer.getTarget());
			} catch (NumberFormatException e) {}
		
			// Zero stands for both a missing and an unparsable id, so either case leaves the auto
			// transfer untouched.
			if (current > 0 && currentConfig > 0) {
				PhotoSyncService service = PhotoSyncApp.getApp().getServiceWithId(current);
				ServiceConfiguration config = null;
				if (service!=null) {
					config = PhotoSyncApp.getApp().getConfigurationForService(service, currentConfig);
				}
				
				if (service==null || config==null) {
					currentAutotransfer.setTarget("");
					currentAutotransfer.setTargetConfiguration("");
					getInstance().getDaoSession().getAutoTransferDao().update(currentAutotransfer);
					if (PhotoSyncPrefs.getInstance().isAutoTransferEnabled()) {
						PhotoSyncPrefs.getInstance().setBoolPreference("pref_key_auto_transfer", false);
					}
				}
			}
			
		}
	}

	/**
	 * Reads the quick transfer service from preferences and its configuration id, defaulting to 0.
	 * Only when both are present and the configuration no longer resolves are the service and
	 * configuration preferences cleared and both quick transfer switches turned off.
	 */
	public void disableQuicktransferIfConfigurationNoLongerExists() {
		PhotoSyncService currentQuickTransferService = PhotoSyncPrefs.getInstance().getQuickTransferService();
		
		Long currentQuickTransferConfiguration = (long) 0l;
		try {
			String config = PhotoSyncPrefs.getInstance().getStringPreference("pref_key_quick_transfer_configuration", "0");
			
			// A non-numeric value throws NumberFormatException, which is ignored and leaves the id
			// at 0, so nothing is changed.
			currentQuickTransferConfiguration = Long.parseLong(config);	
			
		} catch (NumberFormatException e) {}

		
		if (currentQuickTransferService!=null && currentQuickTransferConfiguration > 0) {
			ServiceConfiguration quicktransferServiceConfiguration = null;
			if (currentQuickTransferService!=null) {
				quicktransferServiceConfiguration = PhotoSyncApp.getApp().getConfigurationForService(currentQuickTransferService, currentQuickTransferConfiguration);
			}
			
			if (quicktransferServiceConfiguration==null) {
				PhotoSyncPrefs.getInstance().setStringPreference("pref_key_quick_transfer_configuration", "");
				PhotoSyncPrefs.getInstance().setStringPreference("pref_key_quick_transfer_service", "");
				
				PhotoSyncPrefs.getInstance().setBoolPreference("pref_key_quick_transfer_enabled", false);
				PhotoSyncPrefs.getInstance().setBoolPreference("pref_key_quick_transfer", false);
			}
		}
	}
	
	/**
	 * Deletes each configuration row of the service one at a time, then reloads the services cache
	 * with a new session and clears auto and quick transfer settings that pointed at the removed
	 * rows. A null service returns at once.
	 */
	public void deleteConfigurationsForService(PhotoSyncService service) {

		if (service==null) {
			return;
		}
		try {
			ServiceConfigurationDao configurationDao = getDaoSession().getServiceConfigurationDao();
			
			QueryBuilder<ServiceConfiguration> queryBuilderService = configurationDao.queryBuilder();
			queryBuilderService.where(ServiceConfigurationDao.Properties.ServiceId.eq(service.getId()));
			List servicesWithId = queryBuilderService.list();
			if  (servicesWithId!=null && servicesWithId.size()>0) {
				Iterator services = servicesWithId.iterator();
				while (services.hasNext()) {
					ServiceConfiguration currentService = (ServiceConfiguration) services.next();
					configurationDao.delete(currentService);
				}
			}
			
			// Runs after the deletes so the two checks that follow look up services and
			// configurations once the removed rows are gone.
			refreshServices();
			disableAutotransferIfConfigurationNoLongerExists();
			disableQuicktransferIfConfigurationNoLongerExists();
			
			maxErrorCount = 0;
		} catch (Exception e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling deleteConfigurationsForService" + (e2.getMessage() != null ? ": " + e2.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
		
	}
	
	/**
	 * Deletes each location whose autotransferId equals the given auto transfer's id; a null auto
	 * transfer returns at once.
	 */
	public void deleteLocationsForAutotransfer(AutoTransfer autoTransfer) {

		if (autoTransfer==null) {
			return;
		}
		try {
			LocationDao locationDao = getDaoSession().getLocationDao();
			
			QueryBuilder<Location> queryBuilder = locationDao.queryBuilder();
			queryBuilder.where(LocationDao.Properties.AutotransferId.eq(autoTransfer.getId()));
			List servicesWithId = queryBuilder.list();
			if  (servicesWithId!=null && servicesWithId.size()>0) {
				Iterator services = servicesWithId.iterator();
				while (services.hasNext()) {
					Location currentService = (Location) services.next();
					getDaoSession().getLocationDao().delete(currentService);
				}
			}
			
			maxErrorCount = 0;
		} catch (Exception e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling deleteLocationsForAutotransfer" + (e2.getMessage() != null ? ": " + e2.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
		
	}
	
	/**
	 * Keeps at most one auto transfer: after loading rows by Sequence, every row after the first
	 * is deleted and the list read again. Example: rows with sequences 1, 2 and 3 leave only
	 * sequence 1. Query errors are swallowed, leaving an empty list, or the list from before the
	 * deletes when only the second read fails.
	 */
	public ArrayList<AutoTransfer> getAutoTransfers() {
		ArrayList<AutoTransfer> autoTransfers = new ArrayList<AutoTransfer>();
		AutoTransferDao autoTransferDao = getDaoSession().getAutoTransferDao();
		try {
			autoTransfers = new ArrayList(autoTransferDao.queryBuilder().orderAsc(AutoTransferDao.Properties.Sequence).list());
		} catch (Exception e) {}
		
		if (autoTransfers!=null && autoTransfers.size()>1) {
			int i=0;
			Iterator<AutoTransfer> transfers = autoTransfers.iterator();
			while(transfers.hasNext()) {
				AutoTransfer transfer = transfers.next();
				if (i>0) {
					deleteAutotransfer(transfer);
				}
				i++;
			}
			
			try {
				autoTransfers = new ArrayList(autoTransferDao.queryBuilder().orderAsc(AutoTransferDao.Properties.Sequence).list());
			} catch (Exception e) {}

		}
		
		return autoTransfers;
	}
	
	/**
	 * Returns the last element of getAutoTransfers, which after its trimming is the single
	 * remaining row, or null when none exists.
	 */
	public AutoTransfer getAutotransfer() {
		ArrayList<AutoTransfer> autoTransfers = getAutoTransfers();
		AutoTransfer result = null;
		Iterator<AutoTransfer> transfers = autoTransfers.iterator();
		while(transfers.hasNext()) {
			result = transfers.next();
		}
		
		return result;
	}
	
	/**
	 * Deletes every queue row whose media store id equals the file's id, across all auto
	 * transfers. Besides exceptions it also catches StackOverflowError, logging it through
	 * getErrorMessage and reopening the same way.
	 */
	public void deleteQueuedAutotransferEntry(MediaFile mediaFile) {
		if (mediaFile==null) {
			return;
		}

		try {
			AutoTransferQueueDao transfersDao = getDaoSession().getAutoTransferQueueDao();
			
			QueryBuilder<AutoTransferQueue> builder = transfersDao.queryBuilder();
			List urls = null;
			builder.where(AutoTransferQueueDao.Properties.MediastoreId.eq(mediaFile.getId()));
			
			urls = builder.list();
			if(urls!=null && urls.size()>0) {
				Iterator<AutoTransferQueue> it = urls.iterator();
				while (it.hasNext()) {
					AutoTransferQueue transfer = it.next();
					getDaoSession().getAutoTransferQueueDao().delete(transfer);
				}
			}

			maxErrorCount = 0;
		} catch (Exception e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + PhotoSyncApp.getExceptionMessage(e2, "Error calling deleteQueuedAutotransferEntry: "));
			deinitDatabase();
			initDatabase();
		} catch (StackOverflowError e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + PhotoSyncApp.getErrorMessage(e2, "Error calling deleteQueuedAutotransferEntry: "));
			deinitDatabase();
			initDatabase();
		}

		
	}
	
	/**
	 * With a null auto transfer no condition is added, so every queued row is deleted.
	 */
	public void deleteQueuedAutotransferEntries(AutoTransfer autoTransfer) {

		try {
			AutoTransferQueueDao transfersDao = getDaoSession().getAutoTransferQueueDao();
			
			QueryBuilder<AutoTransferQueue> builder = transfersDao.queryBuilder();
			if (autoTransfer!=null) {
				builder.where(AutoTransferQueueDao.Properties.AutotransferId.eq(autoTransfer.getId()));
			}
			List<AutoTransferQueue> queued = builder.list();
			
			if (queued!=null && queued.size()>0) {
				Iterator<AutoTransferQueue> it = queued.iterator();
				while (it.hasNext()) {
					AutoTransferQueue transfer = it.next();
					getDaoSession().getAutoTransferQueueDao().delete(transfer);
				}
			}

			maxErrorCount = 0;
		} catch (Exception e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + PhotoSyncApp.getExceptionMessage(e2, "Error calling deleteQueuedAutotransferEntries: "));
			deinitDatabase();
			initDatabase();
		}

		
	}

	/**
	 * A media id of 0 returns at once without touching the queue; otherwise every queue row with
	 * that media store id is deleted.
	 */
	public void deleteQueuedAutotransferEntry(Long mediaFileId) {

		try {
			if (mediaFileId==0) {
				return;
			}
			AutoTransferQueueDao transfersDao = getDaoSession().getAutoTransferQueueDao();
			
			QueryBuilder<AutoTransferQueue> builder = transfersDao.queryBuilder();
			builder.where(AutoTransferQueueDao.Properties.MediastoreId.eq(mediaFileId));
			List<AutoTransferQueue> queued = builder.list();
			
			if (queued!=null && queued.size()>0) {
				Iterator<AutoTransferQueue> it = queued.iterator();
				while (it.hasNext()) {
					AutoTransferQueue transfer = it.next();
					getDaoSession().getAutoTransferQueueDao().delete(transfer);
				}
			}

			maxErrorCount = 0;
		} catch (Exception e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + PhotoSyncApp.getExceptionMessage(e2, "Error calling deleteQueuedAutotransferEntry: "));
			deinitDatabase();
			initDatabase();
		}

		
	}
	
	/**
	 * Adds a queue row only when the pair of auto transfer id and media id is not queued yet. If
	 * that check fails it returns false after a reopen, and the insert is still attempted.
	 */
	public void queueFileForAutotransfer(AutoTransfer transfer, MediaFile mediaFile) {
		try {
			
			if (!isQueuedForAutotransfer(transfer, mediaFile)) {
				// The second constructor value is written as 0; the row stores the file path, the
				// media id and the owning auto transfer id.
				AutoTransferQueue queuedTransfer = new AutoTransferQueue(null, 0, mediaFile.getFilePath(), mediaFile.getId(), transfer.getId());
				getDaoSession().insert(queuedTransfer);
			}
			
			maxErrorCount = 0;
		} catch (Exception e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling queueFileForAutotransfer" + (e2.getMessage() != null ? ": " + e2.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
		
	}
	
	/**
	 * Goes through getAutoTransfers, so calling it also deletes any auto transfer rows beyond the
	 * first.
	 */
	public boolean hasAutotransfer() {
		ArrayList<AutoTransfer> transfers = getAutoTransfers();
		if (transfers==null || transfers.size()<=0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Builds a one-line summary. Example: one enabled auto transfer of type 1 with stored networks
	 * A and B gives "Found 1 enabled autotransfer. Type: reach Wi-Fi(A, B), start date:
	 * year-month-day. Target service: X". Types outside 0 to 4 add nothing after the count.
	 */
	public String getAutotransferInfo() {
		ArrayList<AutoTransfer> transfers = getAutoTransfers();
		String result = "";
		
		
		if (transfers!=null && transfers.size()>0) {
			// The second argument puts "enabled " or "disabled ", trailing space included,
			// directly before the word autotransfer.
			result = String.format("Found %1$d %2$sautotransfer", transfers.size(), (PhotoSyncPrefs.getInstance().isAutoTransferEnabled() == true ? "enabled " : "disabled "));
			AutoTransfer transfer = transfers.get(0);
			PhotoSyncService service = null;
			
			try {
				// A non-numeric target leaves service null and the text reads "No target service
				// found"; the lookup uses the enabled-services cache, so a disabled target also
				// reads as not found.
				service = getServiceWithId(Long.parseLong(transfer.getTarget()));
			} catch (NumberFormatException e) {}
			
			String targetInfo = "";
			
			if (service!=null) {
				targetInfo = ". Target service: " + service.getTitle();
			} else {
				targetInfo = ". No target service found";
			}

			switch (transfer.getTransferType()) {
			case 0:
				result += ". Type: new photo or video";
				// The start date is passed three times because each positional %t conversion names
				// its own argument, giving year, month and day.
				result += String.format(", start date: %1$tY-%2$tm-%3$td", transfer.getStartDate(), transfer.getStartDate(), transfer.getStartDate());
				if (transfer.getWaitForWifi() == true) {
					result += ", wait for Wi-Fi";
				}
				result += targetInfo;
				break;
			case 1:
				result += ". Type: reach Wi-Fi";
				// Type 1 adds no wait-for-Wi-Fi note; it lists the stored network names, comma
				// separated, in parentheses instead.
				ArrayList<String> storedNetworks = PhotoSyncPrefs.getInstance().getWifiNetworksForAutotransfer(transfer);
				if (storedNetworks!=null && storedNetworks.size()>0) {
					result += "(" + TextUtils.join(", ", storedNetworks ) + ")";
				}
				result += String.format(", start date: %1$tY-%2$tm-%3$td", transfer.getStartDate(), transfer.getStartDate(), transfer.getStartDate());
				result += targetInfo;
				break;
			case 2:
				result += ". Type: reach geofence";
				result += String.format(", start date: %1$tY-%2$tm-%3$td", transfer.getStartDate(), transfer.getStartDate(), transfer.getStartDate());
				if (transfer.getWaitForWifi() == true) {
					result += ", wait for Wi-Fi";
				}
				result += targetInfo;
				break;
			case 3:
				result += ". Type: connect to charger";
				result += String.format(", start date: %1$tY-%2$tm-%3$td", transfer.getStartDate(), transfer.getStartDate(), transfer.getStartDate());
				if (transfer.getWaitForWifi() == true) {
					result += ", wait for Wi-Fi";
				}
				result += targetInfo;
				break;
			case 4:
				result += ". Type: on schedule";
				result += String.format(", start date: %1$tY-%2$tm-%3$td", transfer.getStartDate(), transfer.getStartDate(), transfer.getStartDate());
				if (transfer.getWaitForWifi() == true) {
					result += ", wait for Wi-Fi";
				}
				result += targetInfo;
				break;
			}
		} else {
			result = "No autotransfer";
		}

		return result;
	}
	
	/**
	 * True only when one row matches both the auto transfer id and the media id; a failing query
	 * returns false after the reopen.
	 */
	public boolean isQueuedForAutotransfer(AutoTransfer transfer, MediaFile mediaFile) {
		try {
			AutoTransferQueueDao transfersDao = getDaoSession().getAutoTransferQueueDao();
			QueryBuilder<AutoTransferQueue> queryBuilderService = transfersDao.queryBuilder();
			queryBuilderService.where(queryBuilderService.and(AutoTransferQueueDao.Properties.AutotransferId.eq(transfer.getId()), AutoTransferQueueDao.Properties.MediastoreId.eq(mediaFile.getId())));
			List queued = queryBuilderService.list();
			maxErrorCount = 0;
			if  (queued!=null && queued.size()>0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling isQueuedForAutotransfer" + (e2.getMessage() != null ? ": " + e2.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
		
		return false;
	}
	
	
	/**
	 * A null auto transfer returns every queued row; no rows or a failed query give an empty list.
	 */
	public ArrayList<AutoTransferQueue> getOpenAutotransfers(AutoTransfer transfer) {
		try {
			AutoTransferQueueDao transfersDao = getDaoSession().getAutoTransferQueueDao();
			QueryBuilder<AutoTransferQueue> queryBuilderService = transfersDao.queryBuilder();
			
			if (transfer!=null) {
				queryBuilderService.where(AutoTransferQueueDao.Properties.AutotransferId.eq(transfer.getId()));
			}
			List queued = queryBuilderService.list();
			maxErrorCount = 0;
			if  (queued!=null && queued.size()>0) {
				return new ArrayList(queued);
			}
		} catch (Exception e2) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling getOpenAutotransfers" + (e2.getMessage() != null ? ": " + e2.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
		
		return new ArrayList<AutoTransferQueue>();
	}

	/**
	 * Replaces any existing auto transfer with a default one of the given type: empty title,
	 * waiting for Wi-Fi, starting now, limited to the identifier of the first special media
	 * bucket. Since deleteAllAutotransfers runs first, the sequence becomes 1 when that delete
	 * succeeded.
	 */
	public void addNewAutoTransfer(int transferType) {
		try {
			deleteAllAutotransfers();
			ArrayList<AutoTransfer> currentAutoTransfers = getAutoTransfers();
			
			AutoTransfer autoTransfer = null;
			
			// get(0) throws when there are no special buckets; that exception lands in the catch
			// and the database is reopened.
			autoTransfer = new AutoTransfer(null, currentAutoTransfers.size() + 1, "", transferType , true, "", new Date(), "", "", "", "", "", ((MediaBucket) VisualMediaStore.INSTANCE.getSpecialBuckets().get(0)).getIdentifier());
			
			getDaoSession().insert(autoTransfer);
			maxErrorCount = 0;
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling addNewAutoTransfer" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
	}

	/**
	 * Same replacement as the single-argument version, but every field of the new auto transfer
	 * comes from the arguments.
	 */
	public void addNewAutoTransfer(String title, int transferType, boolean waitForWifi, String target, Date startDate, String configuration, String subDir,
			String filenameMask, String note, String buckets, String mediaTypes) {
		try {
			deleteAllAutotransfers();
			ArrayList<AutoTransfer> currentAutoTransfers = getAutoTransfers();
			
			AutoTransfer autoTransfer = null;
			
			autoTransfer = new AutoTransfer(null, currentAutoTransfers.size() + 1, title, transferType , waitForWifi, target, startDate, configuration, subDir,
					filenameMask, note, buckets, mediaTypes);
			
			getDaoSession().insert(autoTransfer);
			maxErrorCount = 0;
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling addNewAutoTransfer" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
	}
	
	/**
	 * Returns the row only when exactly one matches the id; no match returns null without
	 * resetting the failure counter.
	 */
	public AutoTransfer autoTransferWithId(long Id) {
		try {
			AutoTransferDao autotransferDao = getDaoSession().getAutoTransferDao();
			
			QueryBuilder<AutoTransfer> queryBuilderService = autotransferDao.queryBuilder();
			queryBuilderService.where(AutoTransferDao.Properties.Id.eq(Id));
			List itemsWithId = queryBuilderService.list();
			if  (itemsWithId!=null && itemsWithId.size()==1) {
				AutoTransfer item = (AutoTransfer) itemsWithId.get(0);
				maxErrorCount = 0;
				return item;
			}
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling autoTransferWithId" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
		return null;
	}
	
	
	/**
	 * Returns the custom subfolders ordered by name in a new list; query failures propagate to the
	 * caller.
	 */
	public ArrayList<CustomSubfolder> getCustomSubfolders() {
		CustomSubfolderDao customSubfolderDao = getInstance().getDaoSession().getCustomSubfolderDao();
		return new ArrayList(customSubfolderDao.queryBuilder().orderAsc(CustomSubfolderDao.Properties.Name).list());
	}

	/**
	 * Inserts a row with no duplicate check; unlike most writers here it does not reset the
	 * failure counter on success.
	 */
	public void addCustomSubfolder(String name, String code) {
		try {
			CustomSubfolder customSubfolder = new CustomSubfolder(null, name, code);
			getDaoSession().insert(customSubfolder);
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling addCustomSubfolder" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
		
	}
	
	/**
	 * Returns the custom filename patterns ordered by name in a new list; query failures
	 * propagate.
	 */
	public ArrayList<CustomFilenames> getCustomFilenames() {
		CustomFilenamesDao customFilenamesDao = getInstance().getDaoSession().getCustomFilenamesDao();
		return new ArrayList(customFilenamesDao.queryBuilder().orderAsc(CustomFilenamesDao.Properties.Name).list());
	}

	/**
	 * Inserts a row with no duplicate check and leaves the failure counter as it is on success.
	 */
	public void addCustomFilename(String name, String code) {
		try {
			CustomFilenames customFilename = new CustomFilenames(null, name, code);
			getDaoSession().insert(customFilename);
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling addCustomFilename" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
		}
	}
	
	/**
	 * Reads the table directly, disabled rows included, and when isCrone is true leaves out web
	 * services. The returned entities are renumbered from 1, skipping the excluded title, without
	 * writing to the table: stored sequences 1, 2, 3, 5 come back as 1, 2, 3, 4.
	 */
	public ArrayList<PhotoSyncService> getAllServices() {
		try {
			QueryBuilder<PhotoSyncService> queryBuilderService = getDaoSession().getPhotoSyncServiceDao().queryBuilder();
			if (PhotoSyncPrefs.getInstance().isCrone()==true) {
				queryBuilderService.where(PhotoSyncServiceDao.Properties.IsWebService.eq(false));
			}
			
			ArrayList<PhotoSyncService> validServices = new ArrayList<>();
			int sequence = 1;
			List<PhotoSyncService> services = queryBuilderService.orderAsc(PhotoSyncServiceDao.Properties.Sequence).list();
			for (PhotoSyncService service : services) {
				if (isValidService(service)==true && !service.getTitle().equals("CloudDrive")) {
					service.setSequence(sequence);
					validServices.add(service);
					sequence++;
				}
			}
			
			maxErrorCount = 0;
			return (ArrayList<PhotoSyncService>) validServices;
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling getAllServices" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
			return new ArrayList<>();
		}
	}
	
	/**
	 * Returns every configuration row in a new list; the step-18 rewrite in updateServices
	 * iterates this list.
	 */
	public ArrayList<ServiceConfiguration> getAllServiceConfigurations() {
		try {
			QueryBuilder<ServiceConfiguration> queryBuilderService = getDaoSession().getServiceConfigurationDao().queryBuilder();
			ArrayList<ServiceConfiguration> validConfigurations = new ArrayList<>();
			List<ServiceConfiguration> configurations = queryBuilderService.orderAsc(PhotoSyncServiceDao.Properties.Sequence).list();
			for (ServiceConfiguration configuration : configurations) {
				validConfigurations.add(configuration);
			}
			
			maxErrorCount = 0;
			return (ArrayList<ServiceConfiguration>) validConfigurations;
		} catch (Exception e) {
			increaseMaxErrorCount();
			Logger logger = Logger.getLogger(TAG);
			logger.error(PhotoSyncApp.getApp().getLogInfo() + "Error calling getAllServiceConfigurations" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			deinitDatabase();
			initDatabase();
			return new ArrayList<>();
		}
	}
	
	private boolean isValidService(PhotoSyncService service) {
		return true;
	}

	/**
	 * Starts a new session, so entities loaded earlier are not in its cache, and reloads the
	 * enabled services in Sequence order, dropping web services when isCrone is true. Rows with
	 * the excluded title are then removed, and the result becomes the cached services list. Errors
	 * propagate to the caller.
	 */
	public void refreshServices() {
		daoSession = daoMaster.newSession();
		QueryBuilder<PhotoSyncService> queryBuilderService = daoSession.getPhotoSyncServiceDao().queryBuilder();
		if (PhotoSyncPrefs.getInstance().isCrone()==true) {
			queryBuilderService.where(queryBuilderService.and(PhotoSyncServiceDao.Properties.IsEnabled.eq(true), PhotoSyncServiceDao.Properties.IsWebService.eq(false)));
		} else {
			queryBuilderService.where(PhotoSyncServiceDao.Properties.IsEnabled.eq(true));
		}
		services = queryBuilderService.orderAsc(PhotoSyncServiceDao.Properties.Sequence).list();
		ArrayList<PhotoSyncService> resultSet = new ArrayList<>();
		Iterator<PhotoSyncService> it = services.iterator();
		while(it.hasNext()) {
			PhotoSyncService service = it.next();
				if (service.getTitle().equals("CloudDrive")) {
					resultSet.add(service);
				}
			
		}
		// Matches are collected first and removed after the loop, since removing from the list
		// while its iterator is walking it would break the iteration.
		services.removeAll(resultSet);
		
	}

	/**
	 * Closes a non-null cursor; runtime exceptions from close are passed on, any other exception
	 * is ignored, and a null cursor does nothing.
	 */
	public static void closeQuietly(Cursor cursor) {
	    if (cursor != null) {
	        try {
	        	cursor.close();
	        } catch (RuntimeException rethrown) {
	            throw rethrown;
	        } catch (Exception ignored) {
	        }
	    }
	}
}
