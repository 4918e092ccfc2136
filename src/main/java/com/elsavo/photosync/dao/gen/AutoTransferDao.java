/*
 * Maps AutoTransfer entities to and from rows of AUTO_TRANSFER through greenDAO's AbstractDao. The
 * Properties ordinals, the column order in createTable, the parameter indexes in bindValues and
 * the cursor offsets in both readEntity overloads all follow one column order, so a column that is
 * added or moved must be changed in all four places together. Writes bind values and then pass the
 * new row id back into the entity through updateKeyAfterInsert, while reads build or refill
 * entities from a cursor. Every column but _id is NOT NULL, and the date and the boolean are
 * stored as integers.
 */
package com.elsavo.photosync.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "AUTO_TRANSFER".
 */
public class AutoTransferDao extends AbstractDao<AutoTransfer, Long> {

    /**
     * Matches the literal table name in createTable and dropTable, which do not read this
     * constant, so a rename must change all three.
     */
    public static final String TABLENAME = "AUTO_TRANSFER";

    /**
     * Properties of entity AutoTransfer.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the primary key flag; because _id is declared INTEGER PRIMARY KEY it is
         * SQLite's rowid, so an entity with a null id gets its key chosen by SQLite on insert.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Sequence = new Property(1, int.class, "sequence", false, "SEQUENCE");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property TransferType = new Property(3, int.class, "transferType", false, "TRANSFER_TYPE");
        /**
         * Kept as 1 or 0 in an INTEGER column rather than as a SQL boolean.
         */
        public final static Property WaitForWifi = new Property(4, boolean.class, "waitForWifi", false, "WAIT_FOR_WIFI");
        public final static Property Ssid = new Property(5, String.class, "ssid", false, "SSID");
        /**
         * Stored as epoch milliseconds in an INTEGER column, so queries on this property must
         * compare millisecond values.
         */
        public final static Property StartDate = new Property(6, java.util.Date.class, "startDate", false, "START_DATE");
        public final static Property Target = new Property(7, String.class, "target", false, "TARGET");
        public final static Property TargetConfiguration = new Property(8, String.class, "targetConfiguration", false, "TARGET_CONFIGURATION");
        public final static Property TargetName = new Property(9, String.class, "targetName", false, "TARGET_NAME");
        public final static Property TargetSystem = new Property(10, String.class, "targetSystem", false, "TARGET_SYSTEM");
        public final static Property TargetBaseUrl = new Property(11, String.class, "targetBaseUrl", false, "TARGET_BASE_URL");
        public final static Property DefaultAlbum = new Property(12, String.class, "defaultAlbum", false, "DEFAULT_ALBUM");
    }


    public AutoTransferDao(DaoConfig config) {
        super(config);
    }
    
    public AutoTransferDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists false this statement throws when the table already exists; the single
        // quotes around names are accepted by SQLite as identifiers.
        db.execSQL("CREATE TABLE " + constraint + "'AUTO_TRANSFER' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SEQUENCE' INTEGER NOT NULL ," + // 1: sequence
                "'TITLE' TEXT NOT NULL ," + // 2: title
                "'TRANSFER_TYPE' INTEGER NOT NULL ," + // 3: transferType
                "'WAIT_FOR_WIFI' INTEGER NOT NULL ," + // 4: waitForWifi
                "'SSID' TEXT NOT NULL ," + // 5: ssid
                "'START_DATE' INTEGER NOT NULL ," + // 6: startDate
                "'TARGET' TEXT NOT NULL ," + // 7: target
                "'TARGET_CONFIGURATION' TEXT NOT NULL ," + // 8: targetConfiguration
                "'TARGET_NAME' TEXT NOT NULL ," + // 9: targetName
                "'TARGET_SYSTEM' TEXT NOT NULL ," + // 10: targetSystem
                "'TARGET_BASE_URL' TEXT NOT NULL ," + // 11: targetBaseUrl
                "'DEFAULT_ALBUM' TEXT NOT NULL );"); // 12: defaultAlbum
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'AUTO_TRANSFER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AutoTransfer entity) {
        // The base DAO can reuse this statement, so without clearing a null id would leave the
        // previous entity's id bound to parameter 1 instead of NULL.
        stmt.clearBindings();
 
        // Each parameter index is the property ordinal plus one, because SQLite parameters start
        // at 1: id (ordinal 0) goes to parameter 1 and defaultAlbum (ordinal 12) to parameter 13.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getSequence());
        // Android's bindString rejects null, so title and every other string field must be set
        // before an insert or update, matching the NOT NULL columns.
        stmt.bindString(3, entity.getTitle());
        stmt.bindLong(4, entity.getTransferType());
        stmt.bindLong(5, entity.getWaitForWifi() ? 1L: 0L);
        stmt.bindString(6, entity.getSsid());
        // A null startDate throws NullPointerException here; a date two seconds after the epoch is
        // stored as 2000.
        stmt.bindLong(7, entity.getStartDate().getTime());
        stmt.bindString(8, entity.getTarget());
        stmt.bindString(9, entity.getTargetConfiguration());
        stmt.bindString(10, entity.getTargetName());
        stmt.bindString(11, entity.getTargetSystem());
        stmt.bindString(12, entity.getTargetBaseUrl());
        stmt.bindString(13, entity.getDefaultAlbum());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The isNull check yields null for a row without a key instead of a numeric default.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AutoTransfer readEntity(Cursor cursor, int offset) {
        // Property i is read from column offset + i, so for a joined cursor whose AUTO_TRANSFER
        // columns begin at column 5 the caller passes offset 5 and defaultAlbum comes from column
        // 17.
        AutoTransfer entity = new AutoTransfer(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // sequence
            cursor.getString(offset + 2), // title
            cursor.getInt(offset + 3), // transferType
            cursor.getShort(offset + 4) != 0, // waitForWifi
            cursor.getString(offset + 5), // ssid
            new java.util.Date(cursor.getLong(offset + 6)), // startDate
            cursor.getString(offset + 7), // target
            cursor.getString(offset + 8), // targetConfiguration
            cursor.getString(offset + 9), // targetName
            cursor.getString(offset + 10), // targetSystem
            cursor.getString(offset + 11), // targetBaseUrl
            cursor.getString(offset + 12) // defaultAlbum
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AutoTransfer entity, int offset) {
        // Refills an existing object with the same column layout as the constructing overload, so
        // the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSequence(cursor.getInt(offset + 1));
        entity.setTitle(cursor.getString(offset + 2));
        entity.setTransferType(cursor.getInt(offset + 3));
        // Any non-zero value reads as true, which covers the 1 written by bindValues.
        entity.setWaitForWifi(cursor.getShort(offset + 4) != 0);
        entity.setSsid(cursor.getString(offset + 5));
        entity.setStartDate(new java.util.Date(cursor.getLong(offset + 6)));
        entity.setTarget(cursor.getString(offset + 7));
        entity.setTargetConfiguration(cursor.getString(offset + 8));
        entity.setTargetName(cursor.getString(offset + 9));
        entity.setTargetSystem(cursor.getString(offset + 10));
        entity.setTargetBaseUrl(cursor.getString(offset + 11));
        entity.setDefaultAlbum(cursor.getString(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AutoTransfer entity, long rowId) {
        // Since _id is the rowid, the row id returned by the insert is the new key and is copied
        // into the entity so it can be updated or deleted later.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AutoTransfer entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base DAO refill existing entity objects through the setter-based
        // readEntity overload.
        return true;
    }
    
}
