/*
 * Maps PhotoSyncService entities to and from the PHOTO_SYNC_SERVICE SQLite table through
 * greenDAO's AbstractDao. createTable and dropTable manage the schema. bindValues writes an entity
 * into a prepared statement for inserts and updates, and the two readEntity methods rebuild an
 * entity from a cursor row. Properties fixes the column order that all three rely on. Boolean
 * fields are stored as INTEGER 1 or 0, with SQL NULL kept for null, and after an insert the
 * assigned row id is copied back into the entity.
 */
package com.elsavo.photosync.dao.gen.v5;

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

    /**
     * The SQL in createTable and dropTable writes this name out as a literal, so the two must be
     * renamed together.
     */
    public static final String TABLENAME = "PHOTO_SYNC_SERVICE";

    /**
     * Properties of entity PhotoSyncService.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 14 match the column order in createTable and the cursor offsets in
         * readEntity, while bindValues uses ordinal plus one as its 1-based bind index; Id is the
         * primary key, mapped to "_id".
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
        /**
         * These three are primitive int, so they have no null state, and their columns are
         * declared NOT NULL.
         */
        public final static Property TransferSizeLarge = new Property(11, int.class, "transferSizeLarge", false, "TRANSFER_SIZE_LARGE");
        public final static Property TransferSizeMedium = new Property(12, int.class, "transferSizeMedium", false, "TRANSFER_SIZE_MEDIUM");
        public final static Property TransferSizeSmall = new Property(13, int.class, "transferSizeSmall", false, "TRANSFER_SIZE_SMALL");
        public final static Property SupportsMultipleConfigurations = new Property(14, Boolean.class, "supportsMultipleConfigurations", false, "SUPPORTS_MULTIPLE_CONFIGURATIONS");
    };

    /**
     * Set only by the two-argument constructor and handed to each entity in attachEntity; with the
     * one-argument constructor it stays null.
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
        // For example, ifNotExists true gives "CREATE TABLE IF NOT EXISTS 'PHOTO_SYNC_SERVICE'
        // (...)".
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY makes the id an alias of SQLite's rowid, so a row inserted
        // with NULL there gets a fresh id.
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
                "'TRANSFER_SIZE_SMALL' INTEGER NOT NULL ," + // 13: transferSizeSmall
                "'SUPPORTS_MULTIPLE_CONFIGURATIONS' INTEGER);"); // 14: supportsMultipleConfigurations
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHOTO_SYNC_SERVICE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PhotoSyncService entity) {
        // The statement is reused across entities, so old values must be cleared; otherwise a null
        // field, which is skipped below, would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound and so NULL, which lets SQLite assign the rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean isWebService = entity.getIsWebService();
        if (isWebService != null) {
            // true binds 1 and false binds 0, and null stays NULL, so all three states survive a
            // round trip through readEntity.
            stmt.bindLong(2, isWebService ? 1l: 0l);
        }
 
        Boolean isEnabled = entity.getIsEnabled();
        if (isEnabled != null) {
            stmt.bindLong(3, isEnabled ? 1l: 0l);
        }
 
        Boolean canSend = entity.getCanSend();
        if (canSend != null) {
            stmt.bindLong(4, canSend ? 1l: 0l);
        }
 
        Boolean canReceive = entity.getCanReceive();
        if (canReceive != null) {
            stmt.bindLong(5, canReceive ? 1l: 0l);
        }
 
        Boolean supportsRAW = entity.getSupportsRAW();
        if (supportsRAW != null) {
            stmt.bindLong(6, supportsRAW ? 1l: 0l);
        }
 
        Boolean supportsVideo = entity.getSupportsVideo();
        if (supportsVideo != null) {
            stmt.bindLong(7, supportsVideo ? 1l: 0l);
        }
        // Title and icon are bound without a null check; bindString rejects null and both columns
        // are NOT NULL, so both must be set before any write.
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
        // Primitive ints are always bound; index 12 is TRANSFER_SIZE_LARGE, ordinal 11.
        stmt.bindLong(12, entity.getTransferSizeLarge());
        stmt.bindLong(13, entity.getTransferSizeMedium());
        stmt.bindLong(14, entity.getTransferSizeSmall());
 
        Boolean supportsMultipleConfigurations = entity.getSupportsMultipleConfigurations();
        if (supportsMultipleConfigurations != null) {
            // Index 15 is the last column, ordinal 14.
            stmt.bindLong(15, supportsMultipleConfigurations ? 1l: 0l);
        }
    }

    @Override
    protected void attachEntity(PhotoSyncService entity) {
        // After the base attach, the entity receives this DAO's session, which may be null as
        // noted on the field.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, and the isNull check
        // keeps a NULL _id as null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PhotoSyncService readEntity(Cursor cursor, int offset) {
        // Column n is read at offset + n, so with offset 3 the title is read from column 10; a
        // stored 1 gives true, 0 gives false and NULL gives null, while title, icon and the three
        // sizes skip the null check because their columns are NOT NULL.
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
            cursor.getInt(offset + 13), // transferSizeSmall
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0 // supportsMultipleConfigurations
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PhotoSyncService entity, int offset) {
        // Uses the same mapping as the constructor form but fills an existing instance,
        // overwriting every field, including setting to null those that are NULL in the row.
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
        entity.setSupportsMultipleConfigurations(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PhotoSyncService entity, long rowId) {
        // Copies the rowid SQLite assigned back into the entity: an entity inserted with a null id
        // that gets rowId 7 then returns 7 from getId.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PhotoSyncService entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells AbstractDao that rows of this table may be updated in place.
        return true;
    }
    
}
