/*
 * Maps PhotoSyncService objects to rows of the PHOTO_SYNC_SERVICE table on top of greenDAO's
 * AbstractDao, which drives inserts, queries and updates and calls the hooks here. createTable and
 * dropTable manage the schema. bindValues copies an entity into a prepared statement and the two
 * readEntity methods copy a cursor row back, all using the fixed column order given by the
 * Properties ordinals. Booleans travel as 0/1 integers and may be null, while title, icon and the
 * six transfer-size ints are required, and the DaoSession passed to the second constructor is
 * handed to each entity the DAO attaches.
 */
package com.elsavo.photosync.dao.gen.v11;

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
     * The SQL strings in createTable and dropTable spell the table name out as literals instead of
     * using this constant, so a rename must change all three.
     */
    public static final String TABLENAME = "PHOTO_SYNC_SERVICE";

    /**
     * Properties of entity PhotoSyncService.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its column position: the cursor reads column
         * offset + ordinal and bindValues binds parameter ordinal + 1, because SQLite parameters
         * count from 1. For example Title, ordinal 7, is bound at 8 and read at offset + 7. Only
         * Id is marked as the primary key, mapped to _id.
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
        public final static Property SendProvider = new Property(11, String.class, "sendProvider", false, "SEND_PROVIDER");
        public final static Property ConfigurationDetailsFragment = new Property(12, String.class, "configurationDetailsFragment", false, "CONFIGURATION_DETAILS_FRAGMENT");
        /**
         * The size settings are primitive int, so they can never be null and sit in NOT NULL
         * columns, unlike the boxed, nullable Boolean flags.
         */
        public final static Property TransferSizeLarge = new Property(13, int.class, "transferSizeLarge", false, "TRANSFER_SIZE_LARGE");
        public final static Property TransferSizeMedium = new Property(14, int.class, "transferSizeMedium", false, "TRANSFER_SIZE_MEDIUM");
        public final static Property TransferSizeSmall = new Property(15, int.class, "transferSizeSmall", false, "TRANSFER_SIZE_SMALL");
        public final static Property CellularTransferSizeLarge = new Property(16, int.class, "cellularTransferSizeLarge", false, "CELLULAR_TRANSFER_SIZE_LARGE");
        public final static Property CellularTransferSizeMedium = new Property(17, int.class, "cellularTransferSizeMedium", false, "CELLULAR_TRANSFER_SIZE_MEDIUM");
        public final static Property CellularTransferSizeSmall = new Property(18, int.class, "cellularTransferSizeSmall", false, "CELLULAR_TRANSFER_SIZE_SMALL");
        public final static Property SupportsMultipleConfigurations = new Property(19, Boolean.class, "supportsMultipleConfigurations", false, "SUPPORTS_MULTIPLE_CONFIGURATIONS");
    }

    /**
     * Kept only for attachEntity; it stays null when the one-argument constructor is used, so
     * attached entities then receive a null session.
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
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals because binding and reading go by
        // position, not by name; _id declared INTEGER PRIMARY KEY is SQLite's rowid.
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
                "'SEND_PROVIDER' TEXT," + // 11: sendProvider
                "'CONFIGURATION_DETAILS_FRAGMENT' TEXT," + // 12: configurationDetailsFragment
                "'TRANSFER_SIZE_LARGE' INTEGER NOT NULL ," + // 13: transferSizeLarge
                "'TRANSFER_SIZE_MEDIUM' INTEGER NOT NULL ," + // 14: transferSizeMedium
                "'TRANSFER_SIZE_SMALL' INTEGER NOT NULL ," + // 15: transferSizeSmall
                "'CELLULAR_TRANSFER_SIZE_LARGE' INTEGER NOT NULL ," + // 16: cellularTransferSizeLarge
                "'CELLULAR_TRANSFER_SIZE_MEDIUM' INTEGER NOT NULL ," + // 17: cellularTransferSizeMedium
                "'CELLULAR_TRANSFER_SIZE_SMALL' INTEGER NOT NULL ," + // 18: cellularTransferSizeSmall
                "'SUPPORTS_MULTIPLE_CONFIGURATIONS' INTEGER);"); // 19: supportsMultipleConfigurations
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw an
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHOTO_SYNC_SERVICE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PhotoSyncService entity) {
        // The statement is reused across calls, so earlier bindings are cleared first; a parameter
        // skipped below because its value is null then stays NULL instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so the insert writes NULL into the INTEGER PRIMARY
        // KEY and SQLite picks a new rowid, which updateKeyAfterInsert copies back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean isWebService = entity.getIsWebService();
        if (isWebService != null) {
            // true is stored as 1 and false as 0, while null stays SQL NULL, giving three states
            // that readEntity restores.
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
        // Title and icon are bound without a null check because their columns are NOT NULL;
        // bindString rejects a null argument, so both must be set before saving.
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
 
        String sendProvider = entity.getSendProvider();
        if (sendProvider != null) {
            stmt.bindString(12, sendProvider);
        }
 
        String configurationDetailsFragment = entity.getConfigurationDetailsFragment();
        if (configurationDetailsFragment != null) {
            stmt.bindString(13, configurationDetailsFragment);
        }
        // The int getters cannot return null, so the six size columns are bound on every call;
        // each int widens to long without loss.
        stmt.bindLong(14, entity.getTransferSizeLarge());
        stmt.bindLong(15, entity.getTransferSizeMedium());
        stmt.bindLong(16, entity.getTransferSizeSmall());
        stmt.bindLong(17, entity.getCellularTransferSizeLarge());
        stmt.bindLong(18, entity.getCellularTransferSizeMedium());
        stmt.bindLong(19, entity.getCellularTransferSizeSmall());
 
        Boolean supportsMultipleConfigurations = entity.getSupportsMultipleConfigurations();
        if (supportsMultipleConfigurations != null) {
            // Parameter 20 is the last one, matching ordinal 19.
            stmt.bindLong(20, supportsMultipleConfigurations ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(PhotoSyncService entity) {
        // Runs the base attach first, then passes this DAO's session to the entity through
        // __setDaoSession; with the one-argument constructor that session is null.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row at offset; a NULL _id yields null instead of a
        // number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PhotoSyncService readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the row, reading each argument at column offset + ordinal, so
        // the same code works when these columns do not start at column 0. Flags are read as short
        // and compared with 0: any non-zero value gives true, 0 gives false and NULL gives null.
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
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // sendProvider
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // configurationDetailsFragment
            cursor.getInt(offset + 13), // transferSizeLarge
            cursor.getInt(offset + 14), // transferSizeMedium
            cursor.getInt(offset + 15), // transferSizeSmall
            cursor.getInt(offset + 16), // cellularTransferSizeLarge
            cursor.getInt(offset + 17), // cellularTransferSizeMedium
            cursor.getInt(offset + 18), // cellularTransferSizeSmall
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0 // supportsMultipleConfigurations
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PhotoSyncService entity, int offset) {
        // Overwrites every field of an existing entity using the same column mapping as the
        // constructor-based readEntity, so the two must change together; title and icon skip the
        // NULL check because their columns are NOT NULL.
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
        entity.setSendProvider(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setConfigurationDetailsFragment(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setTransferSizeLarge(cursor.getInt(offset + 13));
        entity.setTransferSizeMedium(cursor.getInt(offset + 14));
        entity.setTransferSizeSmall(cursor.getInt(offset + 15));
        entity.setCellularTransferSizeLarge(cursor.getInt(offset + 16));
        entity.setCellularTransferSizeMedium(cursor.getInt(offset + 17));
        entity.setCellularTransferSizeSmall(cursor.getInt(offset + 18));
        entity.setSupportsMultipleConfigurations(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PhotoSyncService entity, long rowId) {
        // Receives the rowid SQLite assigned on insert and stores it in the entity, so getKey
        // returns it from then on.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PhotoSyncService entity) {
        // A null entity gives a null key instead of an exception, and an entity that was never
        // inserted also gives null because its id is unset.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base DAO update existing rows of this table.
        return true;
    }
    
}
