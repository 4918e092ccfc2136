/*
 * Defines schema version 13 with six entity tables and the ways into it. Static helpers create or
 * drop every table. OpenHelper ties Android's SQLiteOpenHelper to this version and builds the
 * tables the first time a database is opened. A DaoMaster instance registers the six DAO classes
 * so that newSession can hand their configs to a DaoSession. Callers first open a database through
 * a helper, then wrap it in a DaoMaster, then call newSession.
 */
package com.elsavo.photosync.dao.gen.v13;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 13): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file and calls
     * onUpgrade when the stored one is lower.
     */
    public static final int SCHEMA_VERSION = 13;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, each statement gets IF NOT EXISTS, so the call also works on a
        // database that already holds some of these tables. When it is false, SQLite fails on the
        // first table that already exists.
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
     * Stays abstract because it does not implement onUpgrade, so each subclass must decide how to
     * carry data from an older schema.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            android.util.Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because onCreate only runs on a fresh database, where none of these
            // tables can exist yet.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            android.util.Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Uses ifExists true so the drop succeeds even when an older schema lacked one of
            // these tables; onCreate then rebuilds them all empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration makes the base class build a DaoConfig for that DAO in daoConfigMap,
        // which newSession later passes to DaoSession.
        registerDaoClass(PhotoSyncServiceDao.class);
        registerDaoClass(ServiceConfigurationDao.class);
        registerDaoClass(SentDao.class);
        registerDaoClass(ManualDeviceDao.class);
        registerDaoClass(ReceivedDao.class);
        registerDaoClass(LogDao.class);
    }
    
    public DaoSession newSession() {
        // With the Session identity scope, loading the same key twice in one session returns the
        // same cached entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
