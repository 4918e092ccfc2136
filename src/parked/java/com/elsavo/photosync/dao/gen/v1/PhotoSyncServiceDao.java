/*
 * Maps PhotoSyncService to the PHOTO_SYNC_SERVICE SQLite table for the greenDAO AbstractDao base
 * class. createTable and dropTable manage the schema. bindValues turns an entity into statement
 * parameters for insert and update, and readKey and readEntity turn a cursor row back into an
 * entity. Column positions are shared by the Properties ordinals, the CREATE TABLE order, the
 * cursor offsets and the bind indexes (ordinal plus one), so adding or moving a column means
 * changing all four together. attachEntity hands each managed entity the session given at
 * construction.
 */
package com.elsavo.photosync.dao.gen.v1;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "PHOTO_SYNC_SERVICE".
*/
public class PhotoSyncServiceDao extends AbstractDao<PhotoSyncService, Long> {

    public static final String TABLENAME = "PHOTO_SYNC_SERVICE";

    /**
     * Properties of entity PhotoSyncService.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives its column ordinal, Java type, field name, primary-key flag and
         * column name; ordinal 0 is the _id key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsWebService = new Property(1, Boolean.class, "isWebService", false, "IS_WEB_SERVICE");
        public final static Property IsEnabled = new Property(2, Boolean.class, "isEnabled", false, "IS_ENABLED");
        public final static Property CanSend = new Property(3, Boolean.class, "canSend", false, "CAN_SEND");
        public final static Property CanReceive = new Property(4, Boolean.class, "canReceive", false, "CAN_RECEIVE");
        public final static Property SupportsRAW = new Property(5, Boolean.class, "supportsRAW", false, "SUPPORTS_RAW");
        public final static Property SupportsVideo = new Property(6, Boolean.class, "supportsVideo", false, "SUPPORTS_VIDEO");
        public final static Property Title = new Property(7, String.class, "title", false, "TITLE");
        public final static Property Icon = new Property(8, String.class, "icon", false, "ICON");
        public final static Property SettingsFragement = new Property(9, String.class, "settingsFragement", false, "SETTINGS_FRAGEMENT");
        public final static Property DeviceScannerFragement = new Property(10, String.class, "deviceScannerFragement", false, "DEVICE_SCANNER_FRAGEMENT");
        public final static Property TransferSizeLarge = new Property(11, int.class, "transferSizeLarge", false, "TRANSFER_SIZE_LARGE");
        public final static Property TransferSizeMedium = new Property(12, int.class, "transferSizeMedium", false, "TRANSFER_SIZE_MEDIUM");
        public final static Property TransferSizeSmall = new Property(13, int.class, "transferSizeSmall", false, "TRANSFER_SIZE_SMALL");
    };

    /**
     * Stays null when the single-argument constructor is used; attachEntity then passes null to
     * each entity, leaving it detached.
     */
    private DaoSession daoSession;


    public PhotoSyncServiceDao(DaoConfig config) {
        super(config);
    }
    
    public PhotoSyncServiceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing schema does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid, so an insert with a NULL
        // id gets a new key. Booleans are stored as INTEGER, and the title, icon and transfer size
        // columns reject NULL.
        db.execSQL("CREATE TABLE " + constraint + "'PHOTO_SYNC_SERVICE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'IS_WEB_SERVICE' INTEGER," + // 1: isWebService
                "'IS_ENABLED' INTEGER," + // 2: isEnabled
                "'CAN_SEND' INTEGER," + // 3: canSend
                "'CAN_RECEIVE' INTEGER," + // 4: canReceive
                "'SUPPORTS_RAW' INTEGER," + // 5: supportsRAW
                "'SUPPORTS_VIDEO' INTEGER," + // 6: supportsVideo
                "'TITLE' TEXT NOT NULL ," + // 7: title
                "'ICON' TEXT NOT NULL ," + // 8: icon
                "'SETTINGS_FRAGEMENT' TEXT," + // 9: settingsFragement
                "'DEVICE_SCANNER_FRAGEMENT' TEXT," + // 10: deviceScannerFragement
                "'TRANSFER_SIZE_LARGE' INTEGER NOT NULL ," + // 11: transferSizeLarge
                "'TRANSFER_SIZE_MEDIUM' INTEGER NOT NULL ," + // 12: transferSizeMedium
                "'TRANSFER_SIZE_SMALL' INTEGER NOT NULL );"); // 13: transferSizeSmall
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHOTO_SYNC_SERVICE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PhotoSyncService entity) {
        // The statement is reused between entities, so clearing first sends every parameter left
        // unbound below to the database as NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound (NULL), letting SQLite assign the rowid that
        // updateKeyAfterInsert then copies back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean isWebService = entity.getIsWebService();
        if (isWebService != null) {
            // true is stored as 1 and false as 0; readEntity maps any nonzero value back to true.
            stmt.bindLong(2, isWebService ? 1L: 0L);
        }
 
        Boolean isEnabled = entity.getIsEnabled();
        if (isEnabled != null) {
            stmt.bindLong(3, isEnabled ? 1L: 0L);
        }
 
        Boolean canSend = entity.getCanSend();
        if (canSend != null) {
            stmt.bindLong(4, canSend ? 1L: 0L);
        }
 
        Boolean canReceive = entity.getCanReceive();
        if (canReceive != null) {
            stmt.bindLong(5, canReceive ? 1L: 0L);
        }
 
        Boolean supportsRAW = entity.getSupportsRAW();
        if (supportsRAW != null) {
            stmt.bindLong(6, supportsRAW ? 1L: 0L);
        }
 
        Boolean supportsVideo = entity.getSupportsVideo();
        if (supportsVideo != null) {
            stmt.bindLong(7, supportsVideo ? 1L: 0L);
        }
        // Title and icon are bound without a null check, so both must be set before insert or
        // update, matching their NOT NULL columns.
        stmt.bindString(8, entity.getTitle());
        stmt.bindString(9, entity.getIcon());
 
        String settingsFragement = entity.getSettingsFragement();
        if (settingsFragement != null) {
            stmt.bindString(10, settingsFragement);
        }
 
        String deviceScannerFragement = entity.getDeviceScannerFragement();
        if (deviceScannerFragement != null) {
            stmt.bindString(11, deviceScannerFragement);
        }
        // The three sizes are always bound because primitive ints cannot be null; an entity built
        // with the no-argument constructor stores 0 for each.
        stmt.bindLong(12, entity.getTransferSizeLarge());
        stmt.bindLong(13, entity.getTransferSizeMedium());
        stmt.bindLong(14, entity.getTransferSizeSmall());
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(PhotoSyncService entity) {
        // The base attach runs first, then the entity gets the session so that its relation getter
        // and its active delete, update and refresh work.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so the key is read at
        // offset + 0; a NULL key yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PhotoSyncService readEntity(Cursor cursor, int offset) {
        // Reads the row in the same column order as createTable. For example, with offset 0, an
        // IS_ENABLED value of 1 in column 2 becomes Boolean.TRUE and a NULL there becomes null.
        PhotoSyncService entity = new PhotoSyncService( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // isWebService
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // isEnabled
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // canSend
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // canReceive
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // supportsRAW
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // supportsVideo
            cursor.getString(offset + 7), // title
            cursor.getString(offset + 8), // icon
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // settingsFragement
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // deviceScannerFragement
            cursor.getInt(offset + 11), // transferSizeLarge
            cursor.getInt(offset + 12), // transferSizeMedium
            cursor.getInt(offset + 13) // transferSizeSmall
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PhotoSyncService entity, int offset) {
        // Overwrites every field of an existing instance from the row, setting nullable flags and
        // strings to null where their column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIsWebService(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setIsEnabled(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setCanSend(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setCanReceive(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setSupportsRAW(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setSupportsVideo(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setTitle(cursor.getString(offset + 7));
        entity.setIcon(cursor.getString(offset + 8));
        entity.setSettingsFragement(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDeviceScannerFragement(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTransferSizeLarge(cursor.getInt(offset + 11));
        entity.setTransferSizeMedium(cursor.getInt(offset + 12));
        entity.setTransferSizeSmall(cursor.getInt(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PhotoSyncService entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity, so later update, delete and refresh
        // calls find the inserted row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PhotoSyncService entity) {
        // Returns null for a null entity instead of throwing, and also returns null for an entity
        // that was never inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
