/*
 * Sets up the SQLite schema at version 9 for six entity tables and hands out sessions over one
 * database. createAllTables and dropAllTables run each table's create or drop in the same fixed
 * order. OpenHelper calls createAllTables when the database is first created. DevOpenHelper
 * handles a version change by dropping every table and creating them again, so all stored rows are
 * lost. The DaoMaster constructor registers the same six DAO classes, and each newSession call
 * builds a DaoSession from that shared config map.
 */
package com.elsavo.photosync.dao.gen.v9;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Handed to SQLiteOpenHelper, so a database stored at a lower version, such as 8, goes through
     * onUpgrade when opened.
     */
    public static final int SCHEMA_VERSION = 9;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, as onCreate passes it, a table that already exists makes execSQL
        // throw.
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

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            android.util.Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS keeps the drop from failing when an older schema lacks one of these
            // tables; onCreate then rebuilds every table empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
    
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            android.util.Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    /**
     * Every DAO class must be registered here because DaoSession looks each one up in
     * daoConfigMap; a missing entry would make that lookup return null.
     */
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
        // With the Session scope, rows loaded by the same key within one session come back as the
        // same cached object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
