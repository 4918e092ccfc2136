/*
 * Ties together the fourteen DAOs of one schema version: static helpers create or drop every table
 * in a fixed order, the OpenHelper classes hook table creation and upgrade into SQLiteOpenHelper,
 * and the constructor registers each DAO class so that newSession can hand their configurations to
 * a DaoSession. The same fourteen DAOs appear in createAllTables, dropAllTables and the
 * constructor, so a new entity must be added to all three.
 */
package com.elsavo.photosync.dao.gen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper; when a database file stores a lower version, Android calls
     * onUpgrade with the stored version and this one.
     */
    public static final int SCHEMA_VERSION = 23;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        PhotoSyncServiceDao.createTable(db, ifNotExists);
        ServiceConfigurationDao.createTable(db, ifNotExists);
        SentDao.createTable(db, ifNotExists);
        ErrorDao.createTable(db, ifNotExists);
        TransferDao.createTable(db, ifNotExists);
        ManualDeviceDao.createTable(db, ifNotExists);
        CustomSubfolderDao.createTable(db, ifNotExists);
        CustomFilenamesDao.createTable(db, ifNotExists);
        ReceivedDao.createTable(db, ifNotExists);
        LogDao.createTable(db, ifNotExists);
        PhotoSyncRemoteCacheDao.createTable(db, ifNotExists);
        AutoTransferDao.createTable(db, ifNotExists);
        LocationDao.createTable(db, ifNotExists);
        AutoTransferQueueDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        PhotoSyncServiceDao.dropTable(db, ifExists);
        ServiceConfigurationDao.dropTable(db, ifExists);
        SentDao.dropTable(db, ifExists);
        ErrorDao.dropTable(db, ifExists);
        TransferDao.dropTable(db, ifExists);
        ManualDeviceDao.dropTable(db, ifExists);
        CustomSubfolderDao.dropTable(db, ifExists);
        CustomFilenamesDao.dropTable(db, ifExists);
        ReceivedDao.dropTable(db, ifExists);
        LogDao.dropTable(db, ifExists);
        PhotoSyncRemoteCacheDao.dropTable(db, ifExists);
        AutoTransferDao.dropTable(db, ifExists);
        LocationDao.dropTable(db, ifExists);
        AutoTransferQueueDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract so that each subclass supplies onUpgrade, which SQLiteOpenHelper requires.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            android.util.Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false, so a table that is already present makes this call throw.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            android.util.Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // All rows in all fourteen tables are lost; IF EXISTS lets missing tables be skipped,
            // and onCreate then rebuilds every table empty at the current version.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Each registerDaoClass call builds a DaoConfig for that DAO into daoConfigMap, which both
        // newSession overloads pass to the new DaoSession.
        super(db, SCHEMA_VERSION);
        registerDaoClass(PhotoSyncServiceDao.class);
        registerDaoClass(ServiceConfigurationDao.class);
        registerDaoClass(SentDao.class);
        registerDaoClass(ErrorDao.class);
        registerDaoClass(TransferDao.class);
        registerDaoClass(ManualDeviceDao.class);
        registerDaoClass(CustomSubfolderDao.class);
        registerDaoClass(CustomFilenamesDao.class);
        registerDaoClass(ReceivedDao.class);
        registerDaoClass(LogDao.class);
        registerDaoClass(PhotoSyncRemoteCacheDao.class);
        registerDaoClass(AutoTransferDao.class);
        registerDaoClass(LocationDao.class);
        registerDaoClass(AutoTransferQueueDao.class);
    }
    
    public DaoSession newSession() {
        // The Session identity scope caches loaded entities for the life of the session, so
        // loading the same key twice returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller choose another scope, such as IdentityScopeType.None, to get a fresh
        // object on every load.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
