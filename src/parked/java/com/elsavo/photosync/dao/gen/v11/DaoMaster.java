/*
 * Sets up the SQLite schema at version 11 for six entity tables. The static create and drop
 * helpers run each table's DDL, and the open helpers hook them into Android's database lifecycle.
 * A DaoMaster built on an already opened database registers one DAO configuration per table, and
 * every DaoSession it creates copies those configurations. So a session needs a DaoMaster, and the
 * DaoMaster needs an open database.
 */
package com.elsavo.photosync.dao.gen.v11;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 11): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file, and
     * raising it triggers onUpgrade on the next open.
     */
    public static final int SCHEMA_VERSION = 11;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, each CREATE TABLE fails if its table already exists, so false
        // fits only an empty database, as in onCreate.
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
     * Left abstract because onUpgrade, which SQLiteOpenHelper requires, is not implemented here;
     * each subclass decides how to migrate.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            android.util.Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate runs only when the database file has no version yet, so plain CREATE TABLE
            // without IF NOT EXISTS is enough.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade and creates them again. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            android.util.Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every row in all six tables is lost here. ifExists true keeps the drop from failing
            // when a table is missing in the old schema.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * registerDaoClass builds a DaoConfig for each DAO class and stores it in daoConfigMap, which
     * DaoSession reads. If a DAO is not registered here, the session's lookup for it finds
     * nothing.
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
    
    @Override
    public DaoSession newSession() {
        // Session scope caches loaded entities by key, so loading the same row twice in one
        // session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
