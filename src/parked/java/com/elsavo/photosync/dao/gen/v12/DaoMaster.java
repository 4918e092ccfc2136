/*
 * Sets up the SQLite schema at version 12 for six entity tables and hands out sessions over it.
 * createAllTables and dropAllTables run each table's own DDL. OpenHelper ties table creation into
 * Android's open-helper lifecycle, and DevOpenHelper answers any version change by dropping and
 * recreating every table. The constructor registers each DAO class so that its config lands in
 * daoConfigMap, and every newSession call passes that map to a new DaoSession.
 */
package com.elsavo.photosync.dao.gen.v12;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to SQLiteOpenHelper and to the base master, so raising it sends an existing
     * database through onUpgrade the next time it is opened.
     */
    public static final int SCHEMA_VERSION = 12;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        PhotoSyncServiceDao.createTable(db, ifNotExists);
        ServiceConfigurationDao.createTable(db, ifNotExists);
        SentDao.createTable(db, ifNotExists);
        ManualDeviceDao.createTable(db, ifNotExists);
        ReceivedDao.createTable(db, ifNotExists);
        LogDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        PhotoSyncServiceDao.dropTable(db, ifExists);
        ServiceConfigurationDao.dropTable(db, ifExists);
        SentDao.dropTable(db, ifExists);
        ManualDeviceDao.dropTable(db, ifExists);
        ReceivedDao.dropTable(db, ifExists);
        LogDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because SQLiteOpenHelper also requires onUpgrade, which each subclass must
     * supply.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            android.util.Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Uses a plain CREATE TABLE without IF NOT EXISTS, since onCreate only runs on a
            // database that has no schema version yet.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            android.util.Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // All stored rows are lost here; ifExists set to true lets the drop succeed when a
            // table was never created.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(PhotoSyncServiceDao.class);
        registerDaoClass(ServiceConfigurationDao.class);
        registerDaoClass(SentDao.class);
        registerDaoClass(ManualDeviceDao.class);
        registerDaoClass(ReceivedDao.class);
        registerDaoClass(LogDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope caches loaded entities by key within the session, so repeated loads of one
        // row return the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
