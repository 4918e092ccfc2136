/*
 * Maps ServiceConfiguration entities to rows of the SERVICE_CONFIGURATION table for greenDAO. The
 * base AbstractDao calls bindValues to write an entity and calls readEntity or readKey to read one
 * back, and both use the column order given by Properties and createTable. Booleans are stored as
 * 0 or 1 integers, and the id lives in the _id primary key, which SQLite fills in on insert when
 * the entity has none. A cached query lists the configurations of one service. A cached join
 * string lets the deep loaders read each configuration together with its PhotoSyncService from one
 * cursor.
 */
package com.elsavo.photosync.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table "SERVICE_CONFIGURATION".
*/
public class ServiceConfigurationDao extends AbstractDao<ServiceConfiguration, Long> {

    public static final String TABLENAME = "SERVICE_CONFIGURATION";

    /**
     * Properties of entity ServiceConfiguration.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first constructor argument is the column position used by every read, and the bind
         * index is one higher. The fourth argument marks the primary key, so only Id passes true,
         * and it maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TransferSize = new Property(1, int.class, "transferSize", false, "TRANSFER_SIZE");
        public final static Property TransferVideo = new Property(2, boolean.class, "transferVideo", false, "TRANSFER_VIDEO");
        public final static Property LoadThumbnails = new Property(3, boolean.class, "loadThumbnails", false, "LOAD_THUMBNAILS");
        public final static Property TransferSizeCellular = new Property(4, int.class, "transferSizeCellular", false, "TRANSFER_SIZE_CELLULAR");
        public final static Property TransferVideoCellular = new Property(5, boolean.class, "transferVideoCellular", false, "TRANSFER_VIDEO_CELLULAR");
        public final static Property LoadThumbnailsCellular = new Property(6, boolean.class, "loadThumbnailsCellular", false, "LOAD_THUMBNAILS_CELLULAR");
        public final static Property ResizeVideo = new Property(7, boolean.class, "resizeVideo", false, "RESIZE_VIDEO");
        public final static Property SubDirCreate = new Property(8, boolean.class, "subDirCreate", false, "SUB_DIR_CREATE");
        public final static Property Subdirectories = new Property(9, String.class, "subdirectories", false, "SUBDIRECTORIES");
        public final static Property CustomPrefs = new Property(10, String.class, "customPrefs", false, "CUSTOM_PREFS");
        public final static Property SelectFolder = new Property(11, boolean.class, "selectFolder", false, "SELECT_FOLDER");
        public final static Property IsConfigured = new Property(12, boolean.class, "isConfigured", false, "IS_CONFIGURED");
        public final static Property Rotate = new Property(13, boolean.class, "rotate", false, "ROTATE");
        public final static Property FilenameType = new Property(14, String.class, "filenameType", false, "FILENAME_TYPE");
        public final static Property ViewMode = new Property(15, int.class, "viewMode", false, "VIEW_MODE");
        public final static Property Filter = new Property(16, int.class, "filter", false, "FILTER");
        public final static Property Server = new Property(17, String.class, "server", false, "SERVER");
        public final static Property Port = new Property(18, int.class, "port", false, "PORT");
        public final static Property Username = new Property(19, String.class, "username", false, "USERNAME");
        public final static Property Password = new Property(20, String.class, "password", false, "PASSWORD");
        public final static Property Directory = new Property(21, String.class, "directory", false, "DIRECTORY");
        public final static Property Usessl = new Property(22, boolean.class, "usessl", false, "USESSL");
        public final static Property SortFiles = new Property(23, String.class, "sortFiles", false, "SORT_FILES");
        public final static Property TargetFolder = new Property(24, String.class, "targetFolder", false, "TARGET_FOLDER");
        public final static Property PathHistory = new Property(25, String.class, "pathHistory", false, "PATH_HISTORY");
        public final static Property RemotePathHistory = new Property(26, String.class, "remotePathHistory", false, "REMOTE_PATH_HISTORY");
        public final static Property RemoteViewMode = new Property(27, String.class, "remoteViewMode", false, "REMOTE_VIEW_MODE");
        public final static Property ConnectionData = new Property(28, String.class, "connectionData", false, "CONNECTION_DATA");
        public final static Property Identifier = new Property(29, String.class, "identifier", false, "IDENTIFIER");
        /**
         * Links to a PhotoSyncService row: the deep select joins it against T0._id, and the
         * per-service query matches it.
         */
        public final static Property ServiceId = new Property(30, long.class, "serviceId", false, "SERVICE_ID");
        public final static Property Sequence = new Property(31, int.class, "sequence", false, "SEQUENCE");
        public final static Property Protocol = new Property(32, String.class, "protocol", false, "PROTOCOL");
        public final static Property ConnectionMode = new Property(33, int.class, "connectionMode", false, "CONNECTION_MODE");
        public final static Property SystemRoot = new Property(34, String.class, "systemRoot", false, "SYSTEM_ROOT");
        public final static Property KeyFile = new Property(35, String.class, "keyFile", false, "KEY_FILE");
        public final static Property Mode = new Property(36, String.class, "mode", false, "MODE");
        public final static Property Charset = new Property(37, String.class, "charset", false, "CHARSET");
    }

    /**
     * Null when the one-argument constructor is used. In that case attached entities get no
     * session, and the deep loaders, which ask the session for the PhotoSyncService DAO, cannot
     * run.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and then reused; each call takes a per-thread copy and changes only its
     * parameter.
     */
    private Query<ServiceConfiguration> photoSyncService_ConfigurationsQuery;

    public ServiceConfigurationDao(DaoConfig config) {
        super(config);
    }
    
    public ServiceConfigurationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here fixes cursor positions 0 to 37, which readEntity and readKey rely
        // on. Every column except _id is NOT NULL, so each stored string must be non-null.
        db.execSQL("CREATE TABLE " + constraint + "'SERVICE_CONFIGURATION' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TRANSFER_SIZE' INTEGER NOT NULL ," + // 1: transferSize
                "'TRANSFER_VIDEO' INTEGER NOT NULL ," + // 2: transferVideo
                "'LOAD_THUMBNAILS' INTEGER NOT NULL ," + // 3: loadThumbnails
                "'TRANSFER_SIZE_CELLULAR' INTEGER NOT NULL ," + // 4: transferSizeCellular
                "'TRANSFER_VIDEO_CELLULAR' INTEGER NOT NULL ," + // 5: transferVideoCellular
                "'LOAD_THUMBNAILS_CELLULAR' INTEGER NOT NULL ," + // 6: loadThumbnailsCellular
                "'RESIZE_VIDEO' INTEGER NOT NULL ," + // 7: resizeVideo
                "'SUB_DIR_CREATE' INTEGER NOT NULL ," + // 8: subDirCreate
                "'SUBDIRECTORIES' TEXT NOT NULL ," + // 9: subdirectories
                "'CUSTOM_PREFS' TEXT NOT NULL ," + // 10: customPrefs
                "'SELECT_FOLDER' INTEGER NOT NULL ," + // 11: selectFolder
                "'IS_CONFIGURED' INTEGER NOT NULL ," + // 12: isConfigured
                "'ROTATE' INTEGER NOT NULL ," + // 13: rotate
                "'FILENAME_TYPE' TEXT NOT NULL ," + // 14: filenameType
                "'VIEW_MODE' INTEGER NOT NULL ," + // 15: viewMode
                "'FILTER' INTEGER NOT NULL ," + // 16: filter
                "'SERVER' TEXT NOT NULL ," + // 17: server
                "'PORT' INTEGER NOT NULL ," + // 18: port
                "'USERNAME' TEXT NOT NULL ," + // 19: username
                "'PASSWORD' TEXT NOT NULL ," + // 20: password
                "'DIRECTORY' TEXT NOT NULL ," + // 21: directory
                "'USESSL' INTEGER NOT NULL ," + // 22: usessl
                "'SORT_FILES' TEXT NOT NULL ," + // 23: sortFiles
                "'TARGET_FOLDER' TEXT NOT NULL ," + // 24: targetFolder
                "'PATH_HISTORY' TEXT NOT NULL ," + // 25: pathHistory
                "'REMOTE_PATH_HISTORY' TEXT NOT NULL ," + // 26: remotePathHistory
                "'REMOTE_VIEW_MODE' TEXT NOT NULL ," + // 27: remoteViewMode
                "'CONNECTION_DATA' TEXT NOT NULL ," + // 28: connectionData
                "'IDENTIFIER' TEXT NOT NULL ," + // 29: identifier
                "'SERVICE_ID' INTEGER NOT NULL ," + // 30: serviceId
                "'SEQUENCE' INTEGER NOT NULL ," + // 31: sequence
                "'PROTOCOL' TEXT NOT NULL ," + // 32: protocol
                "'CONNECTION_MODE' INTEGER NOT NULL ," + // 33: connectionMode
                "'SYSTEM_ROOT' TEXT NOT NULL ," + // 34: systemRoot
                "'KEY_FILE' TEXT NOT NULL ," + // 35: keyFile
                "'MODE' TEXT NOT NULL ," + // 36: mode
                "'CHARSET' TEXT NOT NULL );"); // 37: charset
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true a missing table is not an error; otherwise dropping an absent table
        // fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SERVICE_CONFIGURATION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ServiceConfiguration entity) {
        // Clearing first leaves any parameter that is not bound below as NULL. This matters for
        // the id: a reused statement would otherwise keep the previous entity's id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // With no id, parameter 1 stays NULL and SQLite assigns a new rowid to the INTEGER PRIMARY
        // KEY column; updateKeyAfterInsert then copies that rowid back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind indexes are one-based and one higher than the Properties ordinal. For example,
        // transferSize (ordinal 1) goes to parameter 2, and charset (ordinal 37) goes to parameter
        // 38.
        stmt.bindLong(2, entity.getTransferSize());
        // Booleans become 1 or 0, and readEntity turns any non-zero value back into true.
        stmt.bindLong(3, entity.getTransferVideo() ? 1L: 0L);
        stmt.bindLong(4, entity.getLoadThumbnails() ? 1L: 0L);
        stmt.bindLong(5, entity.getTransferSizeCellular());
        stmt.bindLong(6, entity.getTransferVideoCellular() ? 1L: 0L);
        stmt.bindLong(7, entity.getLoadThumbnailsCellular() ? 1L: 0L);
        stmt.bindLong(8, entity.getResizeVideo() ? 1L: 0L);
        stmt.bindLong(9, entity.getSubDirCreate() ? 1L: 0L);
        // SQLiteStatement.bindString rejects null with IllegalArgumentException, so every string
        // getter bound here must return a value before insert or update.
        stmt.bindString(10, entity.getSubdirectories());
        stmt.bindString(11, entity.getCustomPrefs());
        stmt.bindLong(12, entity.getSelectFolder() ? 1L: 0L);
        stmt.bindLong(13, entity.getIsConfigured() ? 1L: 0L);
        stmt.bindLong(14, entity.getRotate() ? 1L: 0L);
        stmt.bindString(15, entity.getFilenameType());
        stmt.bindLong(16, entity.getViewMode());
        stmt.bindLong(17, entity.getFilter());
        stmt.bindString(18, entity.getServer());
        stmt.bindLong(19, entity.getPort());
        stmt.bindString(20, entity.getUsername());
        stmt.bindString(21, entity.getPassword());
        stmt.bindString(22, entity.getDirectory());
        stmt.bindLong(23, entity.getUsessl() ? 1L: 0L);
        stmt.bindString(24, entity.getSortFiles());
        stmt.bindString(25, entity.getTargetFolder());
        stmt.bindString(26, entity.getPathHistory());
        stmt.bindString(27, entity.getRemotePathHistory());
        stmt.bindString(28, entity.getRemoteViewMode());
        stmt.bindString(29, entity.getConnectionData());
        stmt.bindString(30, entity.getIdentifier());
        // serviceId is a primitive long, so an unset value is stored as 0 rather than NULL.
        stmt.bindLong(31, entity.getServiceId());
        stmt.bindLong(32, entity.getSequence());
        stmt.bindString(33, entity.getProtocol());
        stmt.bindLong(34, entity.getConnectionMode());
        stmt.bindString(35, entity.getSystemRoot());
        stmt.bindString(36, entity.getKeyFile());
        stmt.bindString(37, entity.getMode());
        stmt.bindString(38, entity.getCharset());
    }

    @Override
    protected void attachEntity(ServiceConfiguration entity) {
        // After the base class has registered the entity, this hands it the session so its
        // relation getters and active-entity methods can reach other DAOs. With the one-argument
        // constructor the session passed is null.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row at offset. The offset lets the same code read
        // this entity's columns when they do not start at position 0 of a joined cursor. A NULL
        // _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ServiceConfiguration readEntity(Cursor cursor, int offset) {
        // Column offset + i feeds the constructor argument for ordinal i. Booleans are read as
        // shorts and compared with 0, so 1 gives true and 0 gives false. Only the id is checked
        // for NULL, because the other columns are NOT NULL.
        ServiceConfiguration entity = new ServiceConfiguration( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // transferSize
            cursor.getShort(offset + 2) != 0, // transferVideo
            cursor.getShort(offset + 3) != 0, // loadThumbnails
            cursor.getInt(offset + 4), // transferSizeCellular
            cursor.getShort(offset + 5) != 0, // transferVideoCellular
            cursor.getShort(offset + 6) != 0, // loadThumbnailsCellular
            cursor.getShort(offset + 7) != 0, // resizeVideo
            cursor.getShort(offset + 8) != 0, // subDirCreate
            cursor.getString(offset + 9), // subdirectories
            cursor.getString(offset + 10), // customPrefs
            cursor.getShort(offset + 11) != 0, // selectFolder
            cursor.getShort(offset + 12) != 0, // isConfigured
            cursor.getShort(offset + 13) != 0, // rotate
            cursor.getString(offset + 14), // filenameType
            cursor.getInt(offset + 15), // viewMode
            cursor.getInt(offset + 16), // filter
            cursor.getString(offset + 17), // server
            cursor.getInt(offset + 18), // port
            cursor.getString(offset + 19), // username
            cursor.getString(offset + 20), // password
            cursor.getString(offset + 21), // directory
            cursor.getShort(offset + 22) != 0, // usessl
            cursor.getString(offset + 23), // sortFiles
            cursor.getString(offset + 24), // targetFolder
            cursor.getString(offset + 25), // pathHistory
            cursor.getString(offset + 26), // remotePathHistory
            cursor.getString(offset + 27), // remoteViewMode
            cursor.getString(offset + 28), // connectionData
            cursor.getString(offset + 29), // identifier
            cursor.getLong(offset + 30), // serviceId
            cursor.getInt(offset + 31), // sequence
            cursor.getString(offset + 32), // protocol
            cursor.getInt(offset + 33), // connectionMode
            cursor.getString(offset + 34), // systemRoot
            cursor.getString(offset + 35), // keyFile
            cursor.getString(offset + 36), // mode
            cursor.getString(offset + 37) // charset
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ServiceConfiguration entity, int offset) {
        // Refills an existing entity in place, using the same column order as the constructor
        // path, so any code already holding this object sees the new values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTransferSize(cursor.getInt(offset + 1));
        entity.setTransferVideo(cursor.getShort(offset + 2) != 0);
        entity.setLoadThumbnails(cursor.getShort(offset + 3) != 0);
        entity.setTransferSizeCellular(cursor.getInt(offset + 4));
        entity.setTransferVideoCellular(cursor.getShort(offset + 5) != 0);
        entity.setLoadThumbnailsCellular(cursor.getShort(offset + 6) != 0);
        entity.setResizeVideo(cursor.getShort(offset + 7) != 0);
        entity.setSubDirCreate(cursor.getShort(offset + 8) != 0);
        entity.setSubdirectories(cursor.getString(offset + 9));
        entity.setCustomPrefs(cursor.getString(offset + 10));
        entity.setSelectFolder(cursor.getShort(offset + 11) != 0);
        entity.setIsConfigured(cursor.getShort(offset + 12) != 0);
        entity.setRotate(cursor.getShort(offset + 13) != 0);
        entity.setFilenameType(cursor.getString(offset + 14));
        entity.setViewMode(cursor.getInt(offset + 15));
        entity.setFilter(cursor.getInt(offset + 16));
        entity.setServer(cursor.getString(offset + 17));
        entity.setPort(cursor.getInt(offset + 18));
        entity.setUsername(cursor.getString(offset + 19));
        entity.setPassword(cursor.getString(offset + 20));
        entity.setDirectory(cursor.getString(offset + 21));
        entity.setUsessl(cursor.getShort(offset + 22) != 0);
        entity.setSortFiles(cursor.getString(offset + 23));
        entity.setTargetFolder(cursor.getString(offset + 24));
        entity.setPathHistory(cursor.getString(offset + 25));
        entity.setRemotePathHistory(cursor.getString(offset + 26));
        entity.setRemoteViewMode(cursor.getString(offset + 27));
        entity.setConnectionData(cursor.getString(offset + 28));
        entity.setIdentifier(cursor.getString(offset + 29));
        entity.setServiceId(cursor.getLong(offset + 30));
        entity.setSequence(cursor.getInt(offset + 31));
        entity.setProtocol(cursor.getString(offset + 32));
        entity.setConnectionMode(cursor.getInt(offset + 33));
        entity.setSystemRoot(cursor.getString(offset + 34));
        entity.setKeyFile(cursor.getString(offset + 35));
        entity.setMode(cursor.getString(offset + 36));
        entity.setCharset(cursor.getString(offset + 37));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ServiceConfiguration entity, long rowId) {
        // Stores the rowid that SQLite assigned, so the entity now holds the key that bindValues
        // left unbound.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ServiceConfiguration entity) {
        // A null entity yields a null key instead of an exception.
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
    
    /** Internal query to resolve the configurations to-many relationship of PhotoSyncService. */
    public List<ServiceConfiguration> _queryPhotoSyncService_Configurations(long serviceId) {
        // The lock guards only the one-time build of the shared query, so two threads arriving
        // together build it just once.
        synchronized (this) {
            if (photoSyncService_ConfigurationsQuery == null) {
                QueryBuilder<ServiceConfiguration> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0; every call replaces it with the
                // serviceId before listing.
                queryBuilder.where(Properties.ServiceId.eq(null));
                // Results come back sorted by IDENTIFIER in ascending order.
                queryBuilder.orderRaw("IDENTIFIER ASC");
                photoSyncService_ConfigurationsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a copy owned by this thread, so setting the parameter here cannot
        // change the value another thread is using with the same shared query.
        Query<ServiceConfiguration> query = photoSyncService_ConfigurationsQuery.forCurrentThread();
        query.setParameter(0, serviceId);
        // Returns an empty list when no configuration has this serviceId.
        return query.list();
    }

    /**
     * Cached text of the join select, built on the first call to getSelectDeep.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // This table's 38 columns come first under alias T, followed by all PhotoSyncService
            // columns under alias T0. loadCurrentDeep depends on this order to find where the
            // service columns start.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPhotoSyncServiceDao().getAllColumns());
            builder.append(" FROM SERVICE_CONFIGURATION T");
            // A LEFT JOIN keeps configurations whose SERVICE_ID matches no service row; in those
            // rows every T0 column is NULL.
            builder.append(" LEFT JOIN PHOTO_SYNC_SERVICE T0 ON T.'SERVICE_ID'=T0.'_id'");
            // The trailing space lets callers append a WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected ServiceConfiguration loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads this entity from column 0 onward; lock tells the base class whether it must take
        // the identity-scope lock itself.
        ServiceConfiguration entity = loadCurrent(cursor, 0, lock);
        // Service columns start right after this table's own columns, at position 38, because
        // there are 38 configuration columns.
        int offset = getAllColumns().length;

        PhotoSyncService photoSyncService = loadCurrentOther(daoSession.getPhotoSyncServiceDao(), cursor, offset);
        // A null service is not set, so the entity keeps whatever service reference it already
        // had.
        if (photoSyncService != null) {
            entity.setPhotoSyncService(photoSyncService);
        }

        return entity;    
    }

    public ServiceConfiguration loadDeep(Long key) {
        // Throws unless the DAO has exactly one primary-key column; here that column is _id.
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds T._id=? for the primary key, which is why the key is passed below as a string
        // selection argument.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null. More than one row raises IllegalStateException, since a lookup by
            // key must match a single row.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock as true because this single load does not already hold the scope lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closing in finally releases the cursor on every path, including the early null
            // return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ServiceConfiguration objects. */
    public List<ServiceConfiguration> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<ServiceConfiguration> list = new ArrayList<ServiceConfiguration>(count);
        
        // An empty cursor returns an empty list without touching the identity scope.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // Takes one lock for the whole loop and reserves room for count entries, rather
                // than locking per row; the finally block always releases it.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    // Passes false because this method already holds the scope lock.
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // The cursor is left open; loadDeepAllAndCloseCursor is the variant that closes it.
        return list;
    }
    
    protected List<ServiceConfiguration> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ServiceConfiguration> queryDeep(String where, String... selectionArg) {
        // The where text is appended directly after the join select, so it must be a full clause
        // such as WHERE T.SERVICE_ID=?, with column names qualified by T or T0. The selectionArg
        // values fill its placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
