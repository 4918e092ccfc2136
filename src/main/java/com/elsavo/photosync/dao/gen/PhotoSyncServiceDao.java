/*
 * Maps PhotoSyncService objects to rows of the SQLite table PHOTO_SYNC_SERVICE through greenDAO's
 * AbstractDao, keyed by a Long id. createTable and dropTable manage the schema, bindValues turns
 * an entity into statement parameters for writes, and the two readEntity methods turn a cursor row
 * back into an entity. The Properties ordinals, the column order in createTable, the bind indexes
 * and the cursor offsets all follow one shared column order, so a column change must be made in
 * all four places together. When built with a DaoSession, the DAO hands that session to each
 * entity it attaches.
 */
package com.elsavo.photosync.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table PHOTO_SYNC_SERVICE.
 */
public class PhotoSyncServiceDao extends AbstractDao<PhotoSyncService, Long> {

    /**
     * Must match the table name written literally in the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "PHOTO_SYNC_SERVICE";

    /**
     * Properties of entity PhotoSyncService.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name; only
         * Id is flagged as the key and maps to _id. The ordinal is the column's position in
         * createTable and its cursor offset, and its bind index is ordinal + 1.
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
        public final static Property CaptionChangeFragement = new Property(14, String.class, "captionChangeFragement", false, "CAPTION_CHANGE_FRAGEMENT");
        /**
         * The int.class properties map to NOT NULL columns and are always bound, while the
         * Boolean.class and String.class ones without NOT NULL may be stored as NULL.
         */
        public final static Property TransferSizeLarge = new Property(15, int.class, "transferSizeLarge", false, "TRANSFER_SIZE_LARGE");
        public final static Property TransferSizeMedium = new Property(16, int.class, "transferSizeMedium", false, "TRANSFER_SIZE_MEDIUM");
        public final static Property TransferSizeSmall = new Property(17, int.class, "transferSizeSmall", false, "TRANSFER_SIZE_SMALL");
        public final static Property CellularTransferSizeLarge = new Property(18, int.class, "cellularTransferSizeLarge", false, "CELLULAR_TRANSFER_SIZE_LARGE");
        public final static Property CellularTransferSizeMedium = new Property(19, int.class, "cellularTransferSizeMedium", false, "CELLULAR_TRANSFER_SIZE_MEDIUM");
        public final static Property CellularTransferSizeSmall = new Property(20, int.class, "cellularTransferSizeSmall", false, "CELLULAR_TRANSFER_SIZE_SMALL");
        public final static Property SupportsMultipleConfigurations = new Property(21, Boolean.class, "supportsMultipleConfigurations", false, "SUPPORTS_MULTIPLE_CONFIGURATIONS");
        public final static Property Sequence = new Property(22, int.class, "sequence", false, "SEQUENCE");
        /**
         * Unlike the other flags this uses primitive boolean, so its column is NOT NULL and it is
         * bound and read without a null check.
         */
        public final static Property IsFolderBased = new Property(23, boolean.class, "isFolderBased", false, "IS_FOLDER_BASED");
        public final static Property RemotePathLoader = new Property(24, String.class, "remotePathLoader", false, "REMOTE_PATH_LOADER");
        public final static Property TransferClient = new Property(25, String.class, "transferClient", false, "TRANSFER_CLIENT");
    }

    /**
     * Stays null when the one-argument constructor is used; attachEntity passes it on to every
     * attached entity.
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
        // The same flag yields CREATE TABLE IF NOT EXISTS, so a repeated call on an existing table
        // does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY makes the column an alias of SQLite's rowid, so inserting with a
        // null id lets SQLite assign one. Booleans are kept as INTEGER 0 or 1, and the NOT NULL
        // columns are exactly those that bindValues binds unconditionally.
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
                "'CAPTION_CHANGE_FRAGEMENT' TEXT," + // 14: captionChangeFragement
                "'TRANSFER_SIZE_LARGE' INTEGER NOT NULL ," + // 15: transferSizeLarge
                "'TRANSFER_SIZE_MEDIUM' INTEGER NOT NULL ," + // 16: transferSizeMedium
                "'TRANSFER_SIZE_SMALL' INTEGER NOT NULL ," + // 17: transferSizeSmall
                "'CELLULAR_TRANSFER_SIZE_LARGE' INTEGER NOT NULL ," + // 18: cellularTransferSizeLarge
                "'CELLULAR_TRANSFER_SIZE_MEDIUM' INTEGER NOT NULL ," + // 19: cellularTransferSizeMedium
                "'CELLULAR_TRANSFER_SIZE_SMALL' INTEGER NOT NULL ," + // 20: cellularTransferSizeSmall
                "'SUPPORTS_MULTIPLE_CONFIGURATIONS' INTEGER," + // 21: supportsMultipleConfigurations
                "'SEQUENCE' INTEGER NOT NULL ," + // 22: sequence
                "'IS_FOLDER_BASED' INTEGER NOT NULL ," + // 23: isFolderBased
                "'REMOTE_PATH_LOADER' TEXT NOT NULL ," + // 24: remotePathLoader
                "'TRANSFER_CLIENT' TEXT NOT NULL );"); // 25: transferClient
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error instead of being
        // skipped.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHOTO_SYNC_SERVICE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PhotoSyncService entity) {
        // The statement may be reused for several entities; clearing first makes every parameter
        // skipped below for a null value NULL, rather than leaving the previous entity's value in
        // place.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQLite parameters count from 1, so each bind index is the property ordinal plus one:
            // id is ordinal 0 and binds at 1.
            stmt.bindLong(1, id);
        }
 
        Boolean isWebService = entity.getIsWebService();
        if (isWebService != null) {
            // True binds 1 and false binds 0; a null Boolean is left unbound and therefore stored
            // as NULL, so these flags keep three states.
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
        // Title and icon are bound without a null check to match their NOT NULL columns; Android's
        // bindString rejects null with an IllegalArgumentException, so both must be set before a
        // write.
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
 
        String captionChangeFragement = entity.getCaptionChangeFragement();
        if (captionChangeFragement != null) {
            stmt.bindString(15, captionChangeFragement);
        }
        // The int sizes are widened to long for binding; transferSizeLarge has ordinal 15 and so
        // binds at index 16.
        stmt.bindLong(16, entity.getTransferSizeLarge());
        stmt.bindLong(17, entity.getTransferSizeMedium());
        stmt.bindLong(18, entity.getTransferSizeSmall());
        stmt.bindLong(19, entity.getCellularTransferSizeLarge());
        stmt.bindLong(20, entity.getCellularTransferSizeMedium());
        stmt.bindLong(21, entity.getCellularTransferSizeSmall());
 
        Boolean supportsMultipleConfigurations = entity.getSupportsMultipleConfigurations();
        if (supportsMultipleConfigurations != null) {
            stmt.bindLong(22, supportsMultipleConfigurations ? 1L: 0L);
        }
        // Sequence and isFolderBased are bound unconditionally; isFolderBased becomes 1 or 0 like
        // the nullable flags.
        stmt.bindLong(23, entity.getSequence());
        stmt.bindLong(24, entity.getIsFolderBased() ? 1L: 0L);
        // Like title, these two strings fill NOT NULL columns and go through bindString with no
        // null check.
        stmt.bindString(25, entity.getRemotePathLoader());
        stmt.bindString(26, entity.getTransferClient());
    }

    @Override
    protected void attachEntity(PhotoSyncService entity) {
        // The base class does its attach work first, then the entity receives this DAO's session,
        // which is null if the one-argument constructor was used.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the first column of the entity's block, at offset + 0; a NULL there
        // yields a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PhotoSyncService readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order. Flags read with getShort count any nonzero value as
        // true, so a stored 1 gives true, 0 gives false, and NULL gives null for the nullable
        // ones. Title, icon and the other NOT NULL text and integer columns are read without an
        // isNull check.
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
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // captionChangeFragement
            cursor.getInt(offset + 15), // transferSizeLarge
            cursor.getInt(offset + 16), // transferSizeMedium
            cursor.getInt(offset + 17), // transferSizeSmall
            cursor.getInt(offset + 18), // cellularTransferSizeLarge
            cursor.getInt(offset + 19), // cellularTransferSizeMedium
            cursor.getInt(offset + 20), // cellularTransferSizeSmall
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // supportsMultipleConfigurations
            cursor.getInt(offset + 22), // sequence
            cursor.getShort(offset + 23) != 0, // isFolderBased
            cursor.getString(offset + 24), // remotePathLoader
            cursor.getString(offset + 25) // transferClient
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PhotoSyncService entity, int offset) {
        // Fills an existing entity with the row's values instead of creating one, using the same
        // offsets and null rules as the constructor-based readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIsWebService(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setIsEnabled(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setCanSend(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setCanReceive(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setSupportsRAW(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setSupportsVideo(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        // No isNull check here because TITLE and ICON are NOT NULL columns.
        entity.setTitle(cursor.getString(offset + 7));
        entity.setIcon(cursor.getString(offset + 8));
        entity.setSettingsFragement(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDeviceScannerFragement(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSendProvider(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setConfigurationDetailsFragment(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setRemoteFolderBrowserFragment(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setCaptionChangeFragement(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        // Offsets 15 to 20 hold the six size values, read as int in the same order they were bound
        // at indexes 16 to 21.
        entity.setTransferSizeLarge(cursor.getInt(offset + 15));
        entity.setTransferSizeMedium(cursor.getInt(offset + 16));
        entity.setTransferSizeSmall(cursor.getInt(offset + 17));
        entity.setCellularTransferSizeLarge(cursor.getInt(offset + 18));
        entity.setCellularTransferSizeMedium(cursor.getInt(offset + 19));
        entity.setCellularTransferSizeSmall(cursor.getInt(offset + 20));
        entity.setSupportsMultipleConfigurations(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setSequence(cursor.getInt(offset + 22));
        // isFolderBased has no isNull branch because its column is NOT NULL; the other flags keep
        // the null-or-nonzero pattern.
        entity.setIsFolderBased(cursor.getShort(offset + 23) != 0);
        entity.setRemotePathLoader(cursor.getString(offset + 24));
        entity.setTransferClient(cursor.getString(offset + 25));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PhotoSyncService entity, long rowId) {
        // After an insert, the rowid SQLite assigned is written back into the entity, so an entity
        // inserted with a null id leaves carrying its new key.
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
        // Returns true; this entity has the setters that updateKeyAfterInsert and the in-place
        // readEntity depend on.
        return true;
    }
    
}
