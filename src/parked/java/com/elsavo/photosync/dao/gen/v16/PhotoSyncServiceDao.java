/*
 * Maps PhotoSyncService objects to rows of the PHOTO_SYNC_SERVICE SQLite table for the greenDAO
 * AbstractDao base class. The static createTable and dropTable methods build and remove the table.
 * bindValues turns an entity into insert or update parameters, and the two readEntity methods turn
 * a cursor row back into an entity. Each column's position is fixed by its Property ordinal, and
 * the table definition, the binding and the reading all depend on that same order, so a column can
 * only be added or moved by changing all of them together. The session passed at construction is
 * handed to each entity as it is attached.
 */
package com.elsavo.photosync.dao.gen.v16;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class PhotoSyncServiceDao extends AbstractDao<PhotoSyncService, Long> {

    /**
     * Table name, the same as the quoted name used in createTable and dropTable.
     */
    public static final String TABLENAME = "PHOTO_SYNC_SERVICE";

    /**
     * Properties of entity PhotoSyncService.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the key. Each ordinal is the column's cursor position relative to the read
         * offset and one less than its bind index in bindValues; for example, the Title ordinal 7
         * is read at offset + 7 and bound at index 8.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Boxed Boolean properties map to INTEGER columns that may hold NULL, so each can be true,
         * false or unset.
         */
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
         * Primitive int properties map to NOT NULL columns and are always bound and read without a
         * null check.
         */
        public final static Property TransferSizeLarge = new Property(13, int.class, "transferSizeLarge", false, "TRANSFER_SIZE_LARGE");
        public final static Property TransferSizeMedium = new Property(14, int.class, "transferSizeMedium", false, "TRANSFER_SIZE_MEDIUM");
        public final static Property TransferSizeSmall = new Property(15, int.class, "transferSizeSmall", false, "TRANSFER_SIZE_SMALL");
        public final static Property CellularTransferSizeLarge = new Property(16, int.class, "cellularTransferSizeLarge", false, "CELLULAR_TRANSFER_SIZE_LARGE");
        public final static Property CellularTransferSizeMedium = new Property(17, int.class, "cellularTransferSizeMedium", false, "CELLULAR_TRANSFER_SIZE_MEDIUM");
        public final static Property CellularTransferSizeSmall = new Property(18, int.class, "cellularTransferSizeSmall", false, "CELLULAR_TRANSFER_SIZE_SMALL");
        public final static Property SupportsMultipleConfigurations = new Property(19, Boolean.class, "supportsMultipleConfigurations", false, "SUPPORTS_MULTIPLE_CONFIGURATIONS");
        public final static Property Sequence = new Property(20, int.class, "sequence", false, "SEQUENCE");
        /**
         * Unlike the other flags this one is a primitive boolean, so its column is NOT NULL and
         * always holds 1 or 0.
         */
        public final static Property IsFolderBased = new Property(21, boolean.class, "isFolderBased", false, "IS_FOLDER_BASED");
        public final static Property RemotePathLoader = new Property(22, String.class, "remotePathLoader", false, "REMOTE_PATH_LOADER");
        public final static Property TransferClient = new Property(23, String.class, "transferClient", false, "TRANSFER_CLIENT");
    };

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity passes that null on to each entity.
     */
    private DaoSession daoSession;


    public PhotoSyncServiceDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Use this constructor when attached entities need the session, because it is kept here for
     * attachEntity.
     */
    public PhotoSyncServiceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is instead of making execSQL
        // fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Property ordinals. The NOT NULL columns correspond to
        // the primitive properties and to title, icon, remotePathLoader and transferClient.
        // Declaring '_id' as INTEGER PRIMARY KEY makes it SQLite's rowid, so an insert with no id
        // bound gets a new id from SQLite.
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
                "'SUPPORTS_MULTIPLE_CONFIGURATIONS' INTEGER," + // 19: supportsMultipleConfigurations
                "'SEQUENCE' INTEGER NOT NULL ," + // 20: sequence
                "'IS_FOLDER_BASED' INTEGER NOT NULL ," + // 21: isFolderBased
                "'REMOTE_PATH_LOADER' TEXT NOT NULL ," + // 22: remotePathLoader
                "'TRANSFER_CLIENT' TEXT NOT NULL );"); // 23: transferClient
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
        // Clearing first means a statement used for an earlier entity carries none of that
        // entity's values over, so any parameter skipped below for a null value is bound as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, which lets SQLite choose the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean isWebService = entity.getIsWebService();
        if (isWebService != null) {
            // Booleans are stored as 1 or 0. A null is left unbound, so it is stored as NULL, and
            // readEntity turns that back into null.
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
        // Title and icon are bound without a null check, so both must be non-null, as their NOT
        // NULL columns also require.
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
        // The six size values are ints widened to long for binding, so each one is always written.
        stmt.bindLong(14, entity.getTransferSizeLarge());
        stmt.bindLong(15, entity.getTransferSizeMedium());
        stmt.bindLong(16, entity.getTransferSizeSmall());
        stmt.bindLong(17, entity.getCellularTransferSizeLarge());
        stmt.bindLong(18, entity.getCellularTransferSizeMedium());
        stmt.bindLong(19, entity.getCellularTransferSizeSmall());
 
        // This is a boxed flag that may be null like the earlier ones; ordinal 19 is bound at
        // index 20.
        Boolean supportsMultipleConfigurations = entity.getSupportsMultipleConfigurations();
        if (supportsMultipleConfigurations != null) {
            stmt.bindLong(20, supportsMultipleConfigurations ? 1L: 0L);
        }
        stmt.bindLong(21, entity.getSequence());
        // isFolderBased is always bound as 1 or 0, matching its NOT NULL column.
        stmt.bindLong(22, entity.getIsFolderBased() ? 1L: 0L);
        // remotePathLoader and transferClient, the last two columns, are bound without a null
        // check and so must also be non-null.
        stmt.bindString(23, entity.getRemotePathLoader());
        stmt.bindString(24, entity.getTransferClient());
    }

    @Override
    protected void attachEntity(PhotoSyncService entity) {
        // The base class does its own attach work first. The entity is then given this DAO's
        // session, which may be null as noted at the field.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the row's first column, read at offset + 0, and a NULL there becomes a null
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PhotoSyncService readEntity(Cursor cursor, int offset) {
        // Arguments follow the column ordinals. Nullable columns are checked with isNull and give
        // null, Boolean columns read a short and treat any non-zero value as true, and NOT NULL
        // columns are read directly. For example, with offset 0 and a stored CAN_SEND of 1,
        // canSend comes out true at position 3.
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
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // supportsMultipleConfigurations
            cursor.getInt(offset + 20), // sequence
            cursor.getShort(offset + 21) != 0, // isFolderBased
            cursor.getString(offset + 22), // remotePathLoader
            cursor.getString(offset + 23) // transferClient
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PhotoSyncService entity, int offset) {
        // Fills an existing entity in place using the same decoding as the constructor-based
        // readEntity, and overwrites every field, including the id.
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
        // Ordinal 19 is a boxed flag, so unlike the int sizes around it, it keeps a NULL case.
        entity.setSupportsMultipleConfigurations(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setSequence(cursor.getInt(offset + 20));
        // isFolderBased has no null case because its column is NOT NULL.
        entity.setIsFolderBased(cursor.getShort(offset + 21) != 0);
        entity.setRemotePathLoader(cursor.getString(offset + 22));
        entity.setTransferClient(cursor.getString(offset + 23));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PhotoSyncService entity, long rowId) {
        // The row id SQLite assigned on insert becomes the entity's id; for example, an entity
        // inserted with a null id that lands in row 5 afterwards returns 5 from getId().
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
        return true;
    }
    
}
