/*
 * Maps PhotoSyncService entities to the PHOTO_SYNC_SERVICE SQLite table on top of greenDAO's
 * AbstractDao, which calls the overridden methods here when it inserts, updates and loads rows. On
 * writes, bindValues copies each entity field into a reused prepared statement by 1-based
 * parameter index. On reads, readKey and both readEntity forms take columns from a cursor starting
 * at a caller-given offset. Properties, createTable, bindValues and the read methods all depend on
 * one column order, 0 through 25, so any added or moved column must change in all of them
 * together. Booleans are stored as INTEGER 1 or 0, and nullable wrapper fields become SQL NULL
 * when they are null.
 */
package com.elsavo.photosync.dao.gen.v21;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class PhotoSyncServiceDao extends AbstractDao<PhotoSyncService, Long> {

    /**
     * createTable and dropTable write this name out literally instead of using the constant, so a
     * rename has to touch all three.
     */
    public static final String TABLENAME = "PHOTO_SYNC_SERVICE";

    /**
     * Properties of entity PhotoSyncService.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal. readEntity reads it at cursor index offset +
         * ordinal, and bindValues binds it at parameter ordinal + 1. The true flag marks _id as
         * the primary key.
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
         * Declared as primitive int, these columns are NOT NULL and are bound and read with no
         * null branch.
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
         * isFolderBased is declared as primitive boolean, not Boolean like the other flags, so its
         * column is NOT NULL and it is never written as NULL.
         */
        public final static Property IsFolderBased = new Property(23, boolean.class, "isFolderBased", false, "IS_FOLDER_BASED");
        public final static Property RemotePathLoader = new Property(24, String.class, "remotePathLoader", false, "REMOTE_PATH_LOADER");
        public final static Property TransferClient = new Property(25, String.class, "transferClient", false, "TRANSFER_CLIENT");
    };

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then passes null on
     * to every entity.
     */
    private DaoSession daoSession;


    public PhotoSyncServiceDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session so that attachEntity can hand it to each entity this DAO attaches.
     */
    public PhotoSyncServiceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With IF NOT EXISTS the call does nothing if the table already exists. Without it,
        // execSQL throws SQLException in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is declared INTEGER PRIMARY KEY, it is SQLite's rowid alias, so an insert
        // with a NULL id gets a fresh key. The column order here must match the Properties
        // ordinals.
        db.execSQL("CREATE TABLE " + constraint + "'PHOTO_SYNC_SERVICE' (" +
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
        // With ifExists false, dropping a table that is not there makes execSQL throw
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHOTO_SYNC_SERVICE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PhotoSyncService entity) {
        // The statement is reused across entities, and clearBindings resets every parameter to
        // NULL. Each null field skipped below therefore writes NULL instead of the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 as NULL, so SQLite assigns the next rowid.
            // updateKeyAfterInsert later copies that rowid back into the entity.
            stmt.bindLong(1, id);
        }
 
        Boolean isWebService = entity.getIsWebService();
        if (isWebService != null) {
            // The Boolean is bound as 1 for true and 0 for false. A null value leaves the
            // parameter cleared, which keeps null distinct from false.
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
        // title and icon are bound with no null check to match their NOT NULL columns. Android's
        // bindString throws IllegalArgumentException for a null value.
        stmt.bindString(8, entity.getTitle());
        stmt.bindString(9, entity.getIcon());
 
        // The six fragment and provider strings are optional. Each one is bound only when it is
        // non-null, so the rest stay NULL.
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
        // Each parameter index is the ordinal plus one. For example, transferSizeLarge has ordinal
        // 15 and goes to parameter 16, and cellularTransferSizeSmall has ordinal 20 and goes to
        // parameter 21.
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
        // sequence has ordinal 22, so it binds at parameter 23. Its column is NOT NULL and has no
        // null branch.
        stmt.bindLong(23, entity.getSequence());
        // isFolderBased is bound as 1 or 0 with no null branch, to match its NOT NULL column.
        stmt.bindLong(24, entity.getIsFolderBased() ? 1L: 0L);
        // Both trailing strings fill NOT NULL columns, and a null in either makes bindString
        // throw.
        stmt.bindString(25, entity.getRemotePathLoader());
        stmt.bindString(26, entity.getTransferClient());
    }

    @Override
    protected void attachEntity(PhotoSyncService entity) {
        // The base class's attach step runs first, and then the entity receives this DAO's
        // session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key always sits at the row's first column. It is checked with isNull first, because
        // getLong would turn NULL into 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PhotoSyncService readEntity(Cursor cursor, int offset) {
        // The arguments follow the entity constructor's order, which equals the column ordinals.
        // The offset lets the row begin partway into a cursor: if this entity's columns start at
        // index 10, title (ordinal 7) is read from column 17.
        PhotoSyncService entity = new PhotoSyncService(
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
        // Overwrites every field of an existing entity in place, using the same offset and ordinal
        // mapping as the constructor form. The two readEntity methods must change together.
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
        entity.setCaptionChangeFragement(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setTransferSizeLarge(cursor.getInt(offset + 15));
        entity.setTransferSizeMedium(cursor.getInt(offset + 16));
        entity.setTransferSizeSmall(cursor.getInt(offset + 17));
        entity.setCellularTransferSizeLarge(cursor.getInt(offset + 18));
        entity.setCellularTransferSizeMedium(cursor.getInt(offset + 19));
        entity.setCellularTransferSizeSmall(cursor.getInt(offset + 20));
        entity.setSupportsMultipleConfigurations(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setSequence(cursor.getInt(offset + 22));
        entity.setIsFolderBased(cursor.getShort(offset + 23) != 0);
        entity.setRemotePathLoader(cursor.getString(offset + 24));
        entity.setTransferClient(cursor.getString(offset + 25));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PhotoSyncService entity, long rowId) {
        // The rowid SQLite produced for the insert is stored in the entity, so later updates and
        // deletes address the same row. Because _id is the rowid alias, this value equals _id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PhotoSyncService entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao update these entities in place by their key.
        return true;
    }
    
}
