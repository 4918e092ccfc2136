/*
 * Maps ServiceConfiguration entities to rows of the SERVICE_CONFIGURATION table through greenDAO's
 * AbstractDao, which calls the overridden hooks here to bind entity fields into SQL statements and
 * to read cursor rows back into entities. Column ordinals must agree in four places: the
 * Properties list, the CREATE TABLE column order, the 1-based bind indexes in bindValues, and the
 * cursor offsets in both readEntity methods. The class also answers the to-many lookup from a
 * parent service by SERVICE_ID, and offers "deep" loads that LEFT JOIN PHOTO_SYNC_SERVICE so the
 * parent comes back attached. The shared state is the session, a lazily built relationship query
 * and a lazily built join SELECT prefix.
 */
package com.elsavo.photosync.dao.gen.v16;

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

    /**
     * The table name is also spelled out literally in createTable, dropTable and getSelectDeep, so
     * a rename has to change those strings as well.
     */
    public static final String TABLENAME = "SERVICE_CONFIGURATION";

    /**
     * Properties of entity ServiceConfiguration.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's ordinal equals its cursor offset and is one less than its bind index.
         * For example, Port is ordinal 16, is bound at index 17 in bindValues and is read at
         * offset + 16. Id is the only primary-key property, and it maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TransferSize = new Property(1, int.class, "transferSize", false, "TRANSFER_SIZE");
        /**
         * Boolean properties are stored in INTEGER columns as 1 or 0; see bindValues and
         * readEntity for the conversion.
         */
        public final static Property TransferVideo = new Property(2, boolean.class, "transferVideo", false, "TRANSFER_VIDEO");
        public final static Property LoadThumbnails = new Property(3, boolean.class, "loadThumbnails", false, "LOAD_THUMBNAILS");
        public final static Property TransferSizeCellular = new Property(4, int.class, "transferSizeCellular", false, "TRANSFER_SIZE_CELLULAR");
        public final static Property TransferVideoCellular = new Property(5, boolean.class, "transferVideoCellular", false, "TRANSFER_VIDEO_CELLULAR");
        public final static Property LoadThumbnailsCellular = new Property(6, boolean.class, "loadThumbnailsCellular", false, "LOAD_THUMBNAILS_CELLULAR");
        public final static Property ResizeVideo = new Property(7, boolean.class, "resizeVideo", false, "RESIZE_VIDEO");
        public final static Property SubDirCreate = new Property(8, boolean.class, "subDirCreate", false, "SUB_DIR_CREATE");
        public final static Property SelectFolder = new Property(9, boolean.class, "selectFolder", false, "SELECT_FOLDER");
        public final static Property IsConfigured = new Property(10, boolean.class, "isConfigured", false, "IS_CONFIGURED");
        public final static Property Rotate = new Property(11, boolean.class, "rotate", false, "ROTATE");
        /**
         * String properties map to TEXT NOT NULL columns, so the entity must never hold null for
         * them when it is inserted or updated.
         */
        public final static Property FilenameType = new Property(12, String.class, "filenameType", false, "FILENAME_TYPE");
        public final static Property ViewMode = new Property(13, int.class, "viewMode", false, "VIEW_MODE");
        public final static Property Filter = new Property(14, int.class, "filter", false, "FILTER");
        public final static Property Server = new Property(15, String.class, "server", false, "SERVER");
        public final static Property Port = new Property(16, int.class, "port", false, "PORT");
        public final static Property Username = new Property(17, String.class, "username", false, "USERNAME");
        public final static Property Password = new Property(18, String.class, "password", false, "PASSWORD");
        public final static Property Directory = new Property(19, String.class, "directory", false, "DIRECTORY");
        public final static Property Usessl = new Property(20, boolean.class, "usessl", false, "USESSL");
        public final static Property SortFiles = new Property(21, String.class, "sortFiles", false, "SORT_FILES");
        public final static Property TargetFolder = new Property(22, String.class, "targetFolder", false, "TARGET_FOLDER");
        public final static Property PathHistory = new Property(23, String.class, "pathHistory", false, "PATH_HISTORY");
        public final static Property RemotePathHistory = new Property(24, String.class, "remotePathHistory", false, "REMOTE_PATH_HISTORY");
        public final static Property RemoteViewMode = new Property(25, String.class, "remoteViewMode", false, "REMOTE_VIEW_MODE");
        public final static Property ConnectionData = new Property(26, String.class, "connectionData", false, "CONNECTION_DATA");
        public final static Property Identifier = new Property(27, String.class, "identifier", false, "IDENTIFIER");
        /**
         * A primitive long foreign key to the parent service. It is matched in the relationship
         * query and joined against PHOTO_SYNC_SERVICE._id in the deep SELECT.
         */
        public final static Property ServiceId = new Property(28, long.class, "serviceId", false, "SERVICE_ID");
        public final static Property Sequence = new Property(29, int.class, "sequence", false, "SEQUENCE");
        public final static Property Protocol = new Property(30, String.class, "protocol", false, "PROTOCOL");
        public final static Property ConnectionMode = new Property(31, int.class, "connectionMode", false, "CONNECTION_MODE");
        public final static Property SystemRoot = new Property(32, String.class, "systemRoot", false, "SYSTEM_ROOT");
        public final static Property KeyFile = new Property(33, String.class, "keyFile", false, "KEY_FILE");
        public final static Property Mode = new Property(34, String.class, "mode", false, "MODE");
        public final static Property Charset = new Property(35, String.class, "charset", false, "CHARSET");
    }

    /**
     * This stays null when the single-argument constructor is used. attachEntity, getSelectDeep
     * and loadCurrentDeep all read it, so deep loads need the session constructor.
     */
    private DaoSession daoSession;

    /**
     * Built once, on first use, by _queryPhotoSyncService_Configurations. Each later call reuses
     * it through a per-thread copy.
     */
    private Query<ServiceConfiguration> photoSyncService_ConfigurationsQuery;

    public ServiceConfigurationDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session so that attached entities and deep loads can reach the PhotoSyncService
     * DAO.
     */
    public ServiceConfigurationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists, instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is declared INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns a value
        // when an insert leaves it NULL. Every other column is NOT NULL.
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
                "'SELECT_FOLDER' INTEGER NOT NULL ," + // 9: selectFolder
                "'IS_CONFIGURED' INTEGER NOT NULL ," + // 10: isConfigured
                "'ROTATE' INTEGER NOT NULL ," + // 11: rotate
                "'FILENAME_TYPE' TEXT NOT NULL ," + // 12: filenameType
                "'VIEW_MODE' INTEGER NOT NULL ," + // 13: viewMode
                "'FILTER' INTEGER NOT NULL ," + // 14: filter
                "'SERVER' TEXT NOT NULL ," + // 15: server
                "'PORT' INTEGER NOT NULL ," + // 16: port
                "'USERNAME' TEXT NOT NULL ," + // 17: username
                "'PASSWORD' TEXT NOT NULL ," + // 18: password
                "'DIRECTORY' TEXT NOT NULL ," + // 19: directory
                "'USESSL' INTEGER NOT NULL ," + // 20: usessl
                "'SORT_FILES' TEXT NOT NULL ," + // 21: sortFiles
                "'TARGET_FOLDER' TEXT NOT NULL ," + // 22: targetFolder
                "'PATH_HISTORY' TEXT NOT NULL ," + // 23: pathHistory
                "'REMOTE_PATH_HISTORY' TEXT NOT NULL ," + // 24: remotePathHistory
                "'REMOTE_VIEW_MODE' TEXT NOT NULL ," + // 25: remoteViewMode
                "'CONNECTION_DATA' TEXT NOT NULL ," + // 26: connectionData
                "'IDENTIFIER' TEXT NOT NULL ," + // 27: identifier
                "'SERVICE_ID' INTEGER NOT NULL ," + // 28: serviceId
                "'SEQUENCE' INTEGER NOT NULL ," + // 29: sequence
                "'PROTOCOL' TEXT NOT NULL ," + // 30: protocol
                "'CONNECTION_MODE' INTEGER NOT NULL ," + // 31: connectionMode
                "'SYSTEM_ROOT' TEXT NOT NULL ," + // 32: systemRoot
                "'KEY_FILE' TEXT NOT NULL ," + // 33: keyFile
                "'MODE' TEXT NOT NULL ," + // 34: mode
                "'CHARSET' TEXT NOT NULL );"); // 35: charset
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SERVICE_CONFIGURATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ServiceConfiguration entity) {
        // Clearing first matters because statements are reused. If id is null, index 1 must fall
        // back to NULL rather than keep the previous entity's key.
        stmt.clearBindings();
 
        // A null id leaves index 1 unbound, so an insert gets a key assigned by SQLite;
        // updateKeyAfterInsert then copies that key back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind indexes are property ordinal + 1, because SQLiteStatement parameters are 1-based.
        stmt.bindLong(2, entity.getTransferSize());
        // Booleans are written as 1L or 0L, and readEntity turns them back by testing the value
        // against zero.
        stmt.bindLong(3, entity.getTransferVideo() ? 1L: 0L);
        stmt.bindLong(4, entity.getLoadThumbnails() ? 1L: 0L);
        stmt.bindLong(5, entity.getTransferSizeCellular());
        stmt.bindLong(6, entity.getTransferVideoCellular() ? 1L: 0L);
        stmt.bindLong(7, entity.getLoadThumbnailsCellular() ? 1L: 0L);
        stmt.bindLong(8, entity.getResizeVideo() ? 1L: 0L);
        stmt.bindLong(9, entity.getSubDirCreate() ? 1L: 0L);
        stmt.bindLong(10, entity.getSelectFolder() ? 1L: 0L);
        stmt.bindLong(11, entity.getIsConfigured() ? 1L: 0L);
        stmt.bindLong(12, entity.getRotate() ? 1L: 0L);
        // Android's bindString rejects a null value with an IllegalArgumentException, so every
        // String getter bound here must return non-null.
        stmt.bindString(13, entity.getFilenameType());
        stmt.bindLong(14, entity.getViewMode());
        stmt.bindLong(15, entity.getFilter());
        stmt.bindString(16, entity.getServer());
        stmt.bindLong(17, entity.getPort());
        stmt.bindString(18, entity.getUsername());
        stmt.bindString(19, entity.getPassword());
        stmt.bindString(20, entity.getDirectory());
        stmt.bindLong(21, entity.getUsessl() ? 1L: 0L);
        stmt.bindString(22, entity.getSortFiles());
        stmt.bindString(23, entity.getTargetFolder());
        stmt.bindString(24, entity.getPathHistory());
        stmt.bindString(25, entity.getRemotePathHistory());
        stmt.bindString(26, entity.getRemoteViewMode());
        stmt.bindString(27, entity.getConnectionData());
        stmt.bindString(28, entity.getIdentifier());
        stmt.bindLong(29, entity.getServiceId());
        stmt.bindLong(30, entity.getSequence());
        stmt.bindString(31, entity.getProtocol());
        stmt.bindLong(32, entity.getConnectionMode());
        stmt.bindString(33, entity.getSystemRoot());
        stmt.bindString(34, entity.getKeyFile());
        stmt.bindString(35, entity.getMode());
        stmt.bindString(36, entity.getCharset());
    }

    @Override
    protected void attachEntity(ServiceConfiguration entity) {
        // The superclass registers the entity first; after that the session is injected so the
        // entity can resolve its relations later.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, at offset + 0. A NULL column gives a
        // null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ServiceConfiguration readEntity(Cursor cursor, int offset) {
        // The offset lets the same code read this entity from a joined cursor where its block does
        // not start at column 0. Booleans come back true for any nonzero stored value, and strings
        // are passed through as read.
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
            cursor.getShort(offset + 9) != 0, // selectFolder
            cursor.getShort(offset + 10) != 0, // isConfigured
            cursor.getShort(offset + 11) != 0, // rotate
            cursor.getString(offset + 12), // filenameType
            cursor.getInt(offset + 13), // viewMode
            cursor.getInt(offset + 14), // filter
            cursor.getString(offset + 15), // server
            cursor.getInt(offset + 16), // port
            cursor.getString(offset + 17), // username
            cursor.getString(offset + 18), // password
            cursor.getString(offset + 19), // directory
            cursor.getShort(offset + 20) != 0, // usessl
            cursor.getString(offset + 21), // sortFiles
            cursor.getString(offset + 22), // targetFolder
            cursor.getString(offset + 23), // pathHistory
            cursor.getString(offset + 24), // remotePathHistory
            cursor.getString(offset + 25), // remoteViewMode
            cursor.getString(offset + 26), // connectionData
            cursor.getString(offset + 27), // identifier
            cursor.getLong(offset + 28), // serviceId
            cursor.getInt(offset + 29), // sequence
            cursor.getString(offset + 30), // protocol
            cursor.getInt(offset + 31), // connectionMode
            cursor.getString(offset + 32), // systemRoot
            cursor.getString(offset + 33), // keyFile
            cursor.getString(offset + 34), // mode
            cursor.getString(offset + 35) // charset
        );
        // The new instance is not yet attached here; the superclass's loading path does that
        // through attachEntity.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ServiceConfiguration entity, int offset) {
        // Overwrites every field of an existing instance in place, in the same order and with the
        // same conversions as the constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTransferSize(cursor.getInt(offset + 1));
        entity.setTransferVideo(cursor.getShort(offset + 2) != 0);
        entity.setLoadThumbnails(cursor.getShort(offset + 3) != 0);
        entity.setTransferSizeCellular(cursor.getInt(offset + 4));
        entity.setTransferVideoCellular(cursor.getShort(offset + 5) != 0);
        entity.setLoadThumbnailsCellular(cursor.getShort(offset + 6) != 0);
        entity.setResizeVideo(cursor.getShort(offset + 7) != 0);
        entity.setSubDirCreate(cursor.getShort(offset + 8) != 0);
        entity.setSelectFolder(cursor.getShort(offset + 9) != 0);
        entity.setIsConfigured(cursor.getShort(offset + 10) != 0);
        entity.setRotate(cursor.getShort(offset + 11) != 0);
        entity.setFilenameType(cursor.getString(offset + 12));
        entity.setViewMode(cursor.getInt(offset + 13));
        entity.setFilter(cursor.getInt(offset + 14));
        entity.setServer(cursor.getString(offset + 15));
        entity.setPort(cursor.getInt(offset + 16));
        entity.setUsername(cursor.getString(offset + 17));
        entity.setPassword(cursor.getString(offset + 18));
        entity.setDirectory(cursor.getString(offset + 19));
        entity.setUsessl(cursor.getShort(offset + 20) != 0);
        entity.setSortFiles(cursor.getString(offset + 21));
        entity.setTargetFolder(cursor.getString(offset + 22));
        entity.setPathHistory(cursor.getString(offset + 23));
        entity.setRemotePathHistory(cursor.getString(offset + 24));
        entity.setRemoteViewMode(cursor.getString(offset + 25));
        entity.setConnectionData(cursor.getString(offset + 26));
        entity.setIdentifier(cursor.getString(offset + 27));
        entity.setServiceId(cursor.getLong(offset + 28));
        entity.setSequence(cursor.getInt(offset + 29));
        entity.setProtocol(cursor.getString(offset + 30));
        entity.setConnectionMode(cursor.getInt(offset + 31));
        entity.setSystemRoot(cursor.getString(offset + 32));
        entity.setKeyFile(cursor.getString(offset + 33));
        entity.setMode(cursor.getString(offset + 34));
        entity.setCharset(cursor.getString(offset + 35));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ServiceConfiguration entity, long rowId) {
        // Because _id is the rowid, the rowId returned by the insert is the new primary key. It is
        // stored on the entity and also returned to the caller.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ServiceConfiguration entity) {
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
        // Returning true allows update() calls against this table.
        return true;
    }
    
    /** Internal query to resolve the "configurations" to-many relationship of PhotoSyncService. */
    public List<ServiceConfiguration> _queryPhotoSyncService_Configurations(long serviceId) {
        // The lock makes sure only one thread builds and publishes the shared query. Running the
        // query happens outside the lock.
        synchronized (this) {
            if (photoSyncService_ConfigurationsQuery == null) {
                QueryBuilder<ServiceConfiguration> queryBuilder = queryBuilder();
                // eq(null) just creates placeholder parameter 0. The real service id is supplied
                // on every call through setParameter.
                queryBuilder.where(Properties.ServiceId.eq(null));
                // Results come back sorted by the IDENTIFIER text column, ascending.
                queryBuilder.orderRaw("IDENTIFIER ASC");
                photoSyncService_ConfigurationsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's own copy, so setting the parameter here does not
        // disturb concurrent callers of the shared query.
        Query<ServiceConfiguration> query = photoSyncService_ConfigurationsQuery.forCurrentThread();
        query.setParameter(0, serviceId);
        // If no row has this serviceId, the result is an empty list.
        return query.list();
    }

    /**
     * Cached text of the join SELECT, with no WHERE clause; getSelectDeep builds it on first use.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // This table's columns come first under alias T, followed by the parent's under T0.
            // That order is why loadCurrentDeep starts the parent at offset
            // getAllColumns().length.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPhotoSyncServiceDao().getAllColumns());
            builder.append(" FROM SERVICE_CONFIGURATION T");
            // A LEFT JOIN keeps configurations that have no matching service, whose T0 columns
            // then come back NULL.
            builder.append(" LEFT JOIN PHOTO_SYNC_SERVICE T0 ON T.'SERVICE_ID'=T0.'_id'");
            // The trailing space lets loadDeep append "WHERE ..." directly, and lets queryDeep
            // append the caller's clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected ServiceConfiguration loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads this entity from column 0. The lock flag is passed on to the identity-scope
        // handling in loadCurrent.
        ServiceConfiguration entity = loadCurrent(cursor, 0, lock);
        // With the 36 properties above, the parent's columns begin at offset 36.
        int offset = getAllColumns().length;

        PhotoSyncService photoSyncService = loadCurrentOther(daoSession.getPhotoSyncServiceDao(), cursor, offset);
         // When no parent is loaded, the setter is skipped and the entity's relation field is left
         // untouched.
         if(photoSyncService != null) {
            entity.setPhotoSyncService(photoSyncService);
        }

        return entity;    
    }

    public ServiceConfiguration loadDeep(Long key) {
        // Deep loading by key needs exactly one primary-key column.
        assertSinglePk();
        // A null key returns null without running any query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test with a '?' placeholder on T's primary key column, which keeps
        // the join from making the column name ambiguous.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string argument to rawQuery, which binds it to the placeholder.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null. More than one row throws and reports the count; isLast on the
            // first row detects this.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // The lock is true here because no outer identity-scope lock is held, unlike in
            // loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the early null return and the
            // exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ServiceConfiguration objects. */
    public List<ServiceConfiguration> loadAllDeepFromCursor(Cursor cursor) {
        // The count presizes the list and tells the identity scope how much room to reserve.
        int count = cursor.getCount();
        List<ServiceConfiguration> list = new ArrayList<ServiceConfiguration>(count);
        
        if (cursor.moveToFirst()) {
            // The identity-scope lock is held for the whole loop, so each row loads with lock
            // false; finally releases it even if a row fails to load.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor skips the lock entirely and returns an empty list.
        return list;
    }
    
    /**
     * Closes the cursor once loading finishes or fails, so callers do not have to.
     */
    protected List<ServiceConfiguration> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ServiceConfiguration> queryDeep(String where, String... selectionArg) {
        // The where text is appended right after the SELECT prefix, so it must supply its own
        // keyword and use the aliases. For example, "WHERE T.SERVICE_ID=?" with the argument "5"
        // returns the configurations of service 5, each with its parent attached.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
