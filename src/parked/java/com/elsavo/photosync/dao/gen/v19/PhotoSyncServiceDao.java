/*
 * Maps PhotoSyncService objects to and from the PHOTO_SYNC_SERVICE SQLite table for greenDAO's
 * AbstractDao, keyed by the Long _id column. Four places follow the same 0 to 24 column order: the
 * Properties ordinals, the column list in createTable, the 1-based indexes in bindValues and the
 * cursor offsets in both readEntity methods. Adding or moving a column means changing all four
 * together. Writes go from the entity through bindValues into a prepared statement, and reads go
 * from a cursor through readEntity. attachEntity hands the session to each entity the base class
 * attaches, and after an insert updateKeyAfterInsert copies SQLite's row id into the entity.
 */
package com.elsavo.photosync.dao.gen.v19;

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
     * Holds the same name as the quoted table in createTable and dropTable, which spell it out
     * rather than using this constant.
     */
    public static final String TABLENAME = "PHOTO_SYNC_SERVICE";

    /**
     * Properties of entity PhotoSyncService.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's first argument is its column ordinal. That ordinal equals the cursor
         * offset in readEntity and is one less than the bind index in bindValues; for example
         * Title is 7, read at offset + 7 and bound at index 8. Id is the only property marked as
         * primary key, and it maps to _id.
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
         * Properties typed int or boolean are primitive fields backed by NOT NULL columns. Those
         * typed Boolean or String may hold null, except where createTable adds NOT NULL.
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
    }

    /**
     * Stays null when the single-argument constructor is used. attachEntity then hands entities a
     * null session and they stay detached.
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
        // With ifNotExists true, an existing table leaves the statement without effect; with
        // false, an existing table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOT NULL is set on every primitive-backed column and on TITLE, ICON, REMOTE_PATH_LOADER
        // and TRANSFER_CLIENT, while the Boolean columns are plain INTEGER so they can store NULL.
        // Declaring _id as INTEGER PRIMARY KEY makes it SQLite's row id, so an insert that leaves
        // it NULL gets a new one.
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
        // With ifExists false, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHOTO_SYNC_SERVICE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PhotoSyncService entity) {
        // Clearing first matters because nullable values are bound only when non-null. A parameter
        // left unbound reads as NULL in SQLite rather than keeping a previous entity's value on a
        // reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Index 1 is _id. A null id leaves it unbound, so on insert SQLite assigns the next
            // row id, which updateKeyAfterInsert then copies back.
            stmt.bindLong(1, id);
        }
 
        Boolean isWebService = entity.getIsWebService();
        if (isWebService != null) {
            // Booleans are stored as 1 or 0. For example, isWebService = false binds 0, and
            // readEntity turns that 0 back into false through getShort != 0.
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
        // title and icon are bound without a null check, and SQLiteStatement.bindString throws
        // IllegalArgumentException on null. An entity missing either cannot be inserted or
        // updated.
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
        // The int sizes are widened to long for binding; a field that was never set is written as
        // 0, since primitives cannot be null.
        stmt.bindLong(15, entity.getTransferSizeLarge());
        stmt.bindLong(16, entity.getTransferSizeMedium());
        stmt.bindLong(17, entity.getTransferSizeSmall());
        stmt.bindLong(18, entity.getCellularTransferSizeLarge());
        stmt.bindLong(19, entity.getCellularTransferSizeMedium());
        stmt.bindLong(20, entity.getCellularTransferSizeSmall());
 
        Boolean supportsMultipleConfigurations = entity.getSupportsMultipleConfigurations();
        if (supportsMultipleConfigurations != null) {
            stmt.bindLong(21, supportsMultipleConfigurations ? 1l: 0l);
        }
        stmt.bindLong(22, entity.getSequence());
        // isFolderBased is a primitive, so unlike the Boolean columns it is always bound: true as
        // 1L, false as 0L.
        stmt.bindLong(23, entity.getIsFolderBased() ? 1L: 0L);
        // The same null rule as for title and icon applies to remotePathLoader and transferClient.
        stmt.bindString(24, entity.getRemotePathLoader());
        stmt.bindString(25, entity.getTransferClient());
    }

    @Override
    protected void attachEntity(PhotoSyncService entity) {
        // The base class attachment runs before the session is handed over. __setDaoSession then
        // sets both the session used by getConfigurations and the DAO used by delete, update and
        // refresh.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at column offset + 0. The offset lets the same code read an entity whose
        // columns start further along in a wider cursor.
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }    

    /** @inheritdoc */
    @Override
    public PhotoSyncService readEntity(Cursor cursor, int offset) {
        // Values are passed positionally to the 25-argument constructor in ordinal order. Nullable
        // columns go through isNull first so that NULL becomes a Java null, while NOT NULL columns
        // are read directly. For example, with offset 3, title comes from cursor column 10.
        PhotoSyncService entity = new PhotoSyncService( //
            cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), // id
            cursor.isNull(offset + 1) ? null : Boolean.valueOf(cursor.getShort(offset + 1) != 0), // isWebService
            cursor.isNull(offset + 2) ? null : Boolean.valueOf(cursor.getShort(offset + 2) != 0), // isEnabled
            cursor.isNull(offset + 3) ? null : Boolean.valueOf(cursor.getShort(offset + 3) != 0), // canSend
            cursor.isNull(offset + 4) ? null : Boolean.valueOf(cursor.getShort(offset + 4) != 0), // canReceive
            cursor.isNull(offset + 5) ? null : Boolean.valueOf(cursor.getShort(offset + 5) != 0), // supportsRAW
            cursor.isNull(offset + 6) ? null : Boolean.valueOf(cursor.getShort(offset + 6) != 0), // supportsVideo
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
            cursor.isNull(offset + 20) ? null : Boolean.valueOf(cursor.getShort(offset + 20) != 0), // supportsMultipleConfigurations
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
        // Fills an existing instance with the same mapping as the constructor-based readEntity and
        // overwrites every mapped field, id included. The configurations cache and the session are
        // not touched.
        entity.setId(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)));
        entity.setIsWebService(cursor.isNull(offset + 1) ? null : Boolean.valueOf(cursor.getShort(offset + 1) != 0));
        entity.setIsEnabled(cursor.isNull(offset + 2) ? null : Boolean.valueOf(cursor.getShort(offset + 2) != 0));
        entity.setCanSend(cursor.isNull(offset + 3) ? null : Boolean.valueOf(cursor.getShort(offset + 3) != 0));
        entity.setCanReceive(cursor.isNull(offset + 4) ? null : Boolean.valueOf(cursor.getShort(offset + 4) != 0));
        entity.setSupportsRAW(cursor.isNull(offset + 5) ? null : Boolean.valueOf(cursor.getShort(offset + 5) != 0));
        entity.setSupportsVideo(cursor.isNull(offset + 6) ? null : Boolean.valueOf(cursor.getShort(offset + 6) != 0));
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
        entity.setSupportsMultipleConfigurations(cursor.isNull(offset + 20) ? null : Boolean.valueOf(cursor.getShort(offset + 20) != 0));
        entity.setSequence(cursor.getInt(offset + 21));
        // No isNull check is needed because IS_FOLDER_BASED is NOT NULL; any non-zero stored value
        // reads as true.
        entity.setIsFolderBased(cursor.getShort(offset + 22) != 0);
        entity.setRemotePathLoader(cursor.getString(offset + 23));
        entity.setTransferClient(cursor.getString(offset + 24));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PhotoSyncService entity, long rowId) {
        // Copies SQLite's new row id into the entity so later update, delete and refresh calls
        // address this row. For example, inserting with a null id into an empty table gives rowId
        // 1, which becomes both the entity's id and the returned key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PhotoSyncService entity) {
        // Returns null both for a null entity and for an entity whose id was never set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true reports to AbstractDao that instances of this entity are mutable, which
        // matches the setters the in-place readEntity relies on.
        return true;
    }
    
}
