/*
 * Maps PhotoSyncService objects to rows of the PHOTO_SYNC_SERVICE SQLite table through greenDAO's
 * AbstractDao. The same 25-column order is used everywhere: Properties ordinals, the CREATE TABLE
 * statement, 1-based statement bindings in bindValues, 0-based cursor reads in readEntity and the
 * entity's full constructor. Adding or moving a column means changing all of these together.
 * Booleans are stored as INTEGER 0 or 1, and nullable fields are written as NULL by leaving them
 * unbound. Entities the DAO attaches receive its DaoSession, which enables their own delete,
 * update, refresh and lazy loading of configurations.
 */
package com.elsavo.photosync.dao.gen.v18;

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
     * Unquoted name of the table that createTable, dropTable and the base class work on.
     */
    public static final String TABLENAME = "PHOTO_SYNC_SERVICE";

    /**
     * Properties of entity PhotoSyncService.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position that bindValues and readEntity rely on; the
         * fourth marks _id as the primary key.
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
        public final static Property RemoteFolderBrowserFragment = new Property(13, String.class, "remoteFolderBrowserFragment", false, "REMOTE_FOLDER_BROWSER_FRAGMENT");
        /**
         * Properties typed int or boolean correspond to NOT NULL columns and primitive entity
         * fields.
         */
        public final static Property TransferSizeLarge = new Property(14, int.class, "transferSizeLarge", false, "TRANSFER_SIZE_LARGE");
        public final static Property TransferSizeMedium = new Property(15, int.class, "transferSizeMedium", false, "TRANSFER_SIZE_MEDIUM");
        public final static Property TransferSizeSmall = new Property(16, int.class, "transferSizeSmall", false, "TRANSFER_SIZE_SMALL");
        public final static Property CellularTransferSizeLarge = new Property(17, int.class, "cellularTransferSizeLarge", false, "CELLULAR_TRANSFER_SIZE_LARGE");
        public final static Property CellularTransferSizeMedium = new Property(18, int.class, "cellularTransferSizeMedium", false, "CELLULAR_TRANSFER_SIZE_MEDIUM");
        public final static Property CellularTransferSizeSmall = new Property(19, int.class, "cellularTransferSizeSmall", false, "CELLULAR_TRANSFER_SIZE_SMALL");
        public final static Property SupportsMultipleConfigurations = new Property(20, Boolean.class, "supportsMultipleConfigurations", false, "SUPPORTS_MULTIPLE_CONFIGURATIONS");
        public final static Property Sequence = new Property(21, int.class, "sequence", false, "SEQUENCE");
        public final static Property IsFolderBased = new Property(22, boolean.class, "isFolderBased", false, "IS_FOLDER_BASED");
        public final static Property RemotePathLoader = new Property(23, String.class, "remotePathLoader", false, "REMOTE_PATH_LOADER");
        public final static Property TransferClient = new Property(24, String.class, "transferClient", false, "TRANSFER_CLIENT");
    };

    /**
     * Stays null when the single-argument constructor is used, and attachEntity then hands null to
     * the entities, leaving them detached.
     */
    private DaoSession daoSession;


    public PhotoSyncServiceDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is kept here as well so attachEntity can pass it to every entity this DAO loads
     * or inserts.
     */
    public PhotoSyncServiceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The trailing space keeps the SQL valid when the clause is spliced in; if it is omitted,
        // creating a table that already exists fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, which SQLite treats as the row id, so an insert with _id
        // NULL gets a new key. The NOT NULL columns are exactly the fields that bindValues binds
        // unconditionally.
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
                "'REMOTE_FOLDER_BROWSER_FRAGMENT' TEXT," + // 13: remoteFolderBrowserFragment
                "'TRANSFER_SIZE_LARGE' INTEGER NOT NULL ," + // 14: transferSizeLarge
                "'TRANSFER_SIZE_MEDIUM' INTEGER NOT NULL ," + // 15: transferSizeMedium
                "'TRANSFER_SIZE_SMALL' INTEGER NOT NULL ," + // 16: transferSizeSmall
                "'CELLULAR_TRANSFER_SIZE_LARGE' INTEGER NOT NULL ," + // 17: cellularTransferSizeLarge
                "'CELLULAR_TRANSFER_SIZE_MEDIUM' INTEGER NOT NULL ," + // 18: cellularTransferSizeMedium
                "'CELLULAR_TRANSFER_SIZE_SMALL' INTEGER NOT NULL ," + // 19: cellularTransferSizeSmall
                "'SUPPORTS_MULTIPLE_CONFIGURATIONS' INTEGER," + // 20: supportsMultipleConfigurations
                "'SEQUENCE' INTEGER NOT NULL ," + // 21: sequence
                "'IS_FOLDER_BASED' INTEGER NOT NULL ," + // 22: isFolderBased
                "'REMOTE_PATH_LOADER' TEXT NOT NULL ," + // 23: remotePathLoader
                "'TRANSFER_CLIENT' TEXT NOT NULL );"); // 24: transferClient
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHOTO_SYNC_SERVICE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PhotoSyncService entity) {
        // The statement is reused across entities, so old bindings must be cleared; otherwise a
        // null field would keep the previous entity's value instead of being stored as NULL.
        stmt.clearBindings();
 
        // Binding positions are 1-based, one more than the Property ordinal: id, ordinal 0, goes
        // to position 1.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean isWebService = entity.getIsWebService();
        if (isWebService != null) {
            // true is bound as 1 and false as 0; a null flag is not bound and is stored as NULL.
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
        // Title and icon are bound without a null check, so an entity missing either cannot be
        // written.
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
 
        String remoteFolderBrowserFragment = entity.getRemoteFolderBrowserFragment();
        if (remoteFolderBrowserFragment != null) {
            stmt.bindString(14, remoteFolderBrowserFragment);
        }
        // Ints widen to long for binding; a transferSizeLarge of 500 is stored as 500 in position
        // 15.
        stmt.bindLong(15, entity.getTransferSizeLarge());
        stmt.bindLong(16, entity.getTransferSizeMedium());
        stmt.bindLong(17, entity.getTransferSizeSmall());
        stmt.bindLong(18, entity.getCellularTransferSizeLarge());
        stmt.bindLong(19, entity.getCellularTransferSizeMedium());
        stmt.bindLong(20, entity.getCellularTransferSizeSmall());
 
        Boolean supportsMultipleConfigurations = entity.getSupportsMultipleConfigurations();
        if (supportsMultipleConfigurations != null) {
            stmt.bindLong(21, supportsMultipleConfigurations ? 1L: 0L);
        }
        stmt.bindLong(22, entity.getSequence());
        // The primitive flag is always bound, so this column never holds NULL.
        stmt.bindLong(23, entity.getIsFolderBased() ? 1L: 0L);
        stmt.bindString(24, entity.getRemotePathLoader());
        stmt.bindString(25, entity.getTransferClient());
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(PhotoSyncService entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session so its own delete, update, refresh and
        // getConfigurations can work.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is added to every column index so a row can be read from any starting
        // position in a cursor; with offset 0 the key is column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PhotoSyncService readEntity(Cursor cursor, int offset) {
        // A nullable flag reads as null when the column is NULL and otherwise as true for any
        // non-zero value, so stored 1 gives true and 0 gives false. NOT NULL columns are read
        // without an isNull check.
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
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // remoteFolderBrowserFragment
            cursor.getInt(offset + 14), // transferSizeLarge
            cursor.getInt(offset + 15), // transferSizeMedium
            cursor.getInt(offset + 16), // transferSizeSmall
            cursor.getInt(offset + 17), // cellularTransferSizeLarge
            cursor.getInt(offset + 18), // cellularTransferSizeMedium
            cursor.getInt(offset + 19), // cellularTransferSizeSmall
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // supportsMultipleConfigurations
            cursor.getInt(offset + 21), // sequence
            cursor.getShort(offset + 22) != 0, // isFolderBased
            cursor.getString(offset + 23), // remotePathLoader
            cursor.getString(offset + 24) // transferClient
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PhotoSyncService entity, int offset) {
        // Overwrites every column field of an existing object, id included, as refresh needs. It
        // leaves the cached configurations list and the session untouched.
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
        entity.setRemoteFolderBrowserFragment(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setTransferSizeLarge(cursor.getInt(offset + 14));
        entity.setTransferSizeMedium(cursor.getInt(offset + 15));
        entity.setTransferSizeSmall(cursor.getInt(offset + 16));
        entity.setCellularTransferSizeLarge(cursor.getInt(offset + 17));
        entity.setCellularTransferSizeMedium(cursor.getInt(offset + 18));
        entity.setCellularTransferSizeSmall(cursor.getInt(offset + 19));
        entity.setSupportsMultipleConfigurations(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setSequence(cursor.getInt(offset + 21));
        // Any non-zero stored value reads back as true.
        entity.setIsFolderBased(cursor.getShort(offset + 22) != 0);
        entity.setRemotePathLoader(cursor.getString(offset + 23));
        entity.setTransferClient(cursor.getString(offset + 24));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PhotoSyncService entity, long rowId) {
        // Copies the SQLite row id into the entity, so after an insert that returns row 7 the
        // entity's id becomes 7.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PhotoSyncService entity) {
        // Returns null for a null entity, and also for an entity not yet inserted, whose id is
        // still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update rows from entities and refill existing objects
        // in place.
        return true;
    }
    
}
