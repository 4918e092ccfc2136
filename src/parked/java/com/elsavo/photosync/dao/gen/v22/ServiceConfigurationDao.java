/*
 * Maps ServiceConfiguration entities to rows of the SERVICE_CONFIGURATION SQLite table through
 * greenDAO's AbstractDao, keyed by a nullable Long row id. The Properties list, the CREATE TABLE
 * column list, bindValues and both readEntity methods share one 38-column order: column ordinal i
 * is bind index i+1 and cursor position offset+i. Writes go through bindValues and then
 * updateKeyAfterInsert. Reads build new entities or refill existing ones from a cursor, and
 * attachEntity hands each loaded entity the session. The deep-load methods join PHOTO_SYNC_SERVICE
 * on SERVICE_ID and read its columns right after this table's, while a cached query lists one
 * service's configurations ordered by IDENTIFIER.
 */
package com.elsavo.photosync.dao.gen.v22;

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
 * DAO for table SERVICE_CONFIGURATION.
*/
public class ServiceConfigurationDao extends AbstractDao<ServiceConfiguration, Long> {

    /**
     * The same name is also written literally into the SQL strings below, so a rename must change
     * those strings as well.
     */
    public static final String TABLENAME = "SERVICE_CONFIGURATION";

    /**
     * Properties of entity ServiceConfiguration.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only property marked as primary key, and it maps to the _id column; it is a
         * nullable Long so an entity can exist before SQLite assigns its row id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TransferSize = new Property(1, int.class, "transferSize", false, "TRANSFER_SIZE");
        /**
         * Boolean properties are stored in INTEGER columns as 0 or 1, as the bind and read code
         * below shows.
         */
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
         * ServiceId is the foreign key used by the deep-load join and by the per-service
         * relationship query; as a primitive long it can never be null.
         */
        public final static Property ServiceId = new Property(30, long.class, "serviceId", false, "SERVICE_ID");
        public final static Property Sequence = new Property(31, int.class, "sequence", false, "SEQUENCE");
        public final static Property Protocol = new Property(32, String.class, "protocol", false, "PROTOCOL");
        public final static Property ConnectionMode = new Property(33, int.class, "connectionMode", false, "CONNECTION_MODE");
        public final static Property SystemRoot = new Property(34, String.class, "systemRoot", false, "SYSTEM_ROOT");
        public final static Property KeyFile = new Property(35, String.class, "keyFile", false, "KEY_FILE");
        public final static Property Mode = new Property(36, String.class, "mode", false, "MODE");
        public final static Property Charset = new Property(37, String.class, "charset", false, "CHARSET");
    };

    /**
     * Built lazily on first use and then reused by every caller; creation is guarded by
     * synchronized(this), and each call works on a per-thread copy of it.
     */
    private Query<ServiceConfiguration> photoSyncService_ConfigurationsQuery;
    /**
     * Set only by the two-argument constructor; attachEntity, getSelectDeep and loadCurrentDeep
     * all read it.
     */
    private DaoSession daoSession;

    /**
     * Cached SELECT ... FROM ... LEFT JOIN prefix, built once by getSelectDeep and shared by every
     * deep query.
     */
    private String selectDeep;

    /**
     * Leaves daoSession null, so this form suits only callers that never attach entities or load
     * deep.
     */
    public ServiceConfigurationDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps its own reference to the session because the deep-load and attach code needs it to
     * reach the PhotoSyncService DAO.
     */
    public ServiceConfigurationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id may be NULL; every other column is NOT NULL, so each String getter must return
        // a non-null value, since Android's bindString also rejects null. The column order here
        // must stay the same as the Property ordinals.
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
        // With ifExists false, dropping a missing table makes execSQL throw; with true it is a
        // no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SERVICE_CONFIGURATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ServiceConfiguration entity) {
        // The statement is reused across entities, so bindings are cleared first; without this a
        // null id would leave the previous entity's id bound to parameter 1.
        stmt.clearBindings();
 
        // When id is null, parameter 1 stays unbound and so binds as NULL, and SQLite assigns a
        // new row id for the INTEGER PRIMARY KEY.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind indices are 1-based, one above the Property ordinal: transferSize has ordinal 1 and
        // binds at index 2, and charset has ordinal 37 and binds at 38.
        stmt.bindLong(2, entity.getTransferSize());
        // Booleans are written as 1L for true and 0L for false, matching the INTEGER NOT NULL
        // column.
        stmt.bindLong(3, entity.getTransferVideo() ? 1L: 0L);
        stmt.bindLong(4, entity.getLoadThumbnails() ? 1L: 0L);
        stmt.bindLong(5, entity.getTransferSizeCellular());
        stmt.bindLong(6, entity.getTransferVideoCellular() ? 1L: 0L);
        stmt.bindLong(7, entity.getLoadThumbnailsCellular() ? 1L: 0L);
        stmt.bindLong(8, entity.getResizeVideo() ? 1L: 0L);
        stmt.bindLong(9, entity.getSubDirCreate() ? 1L: 0L);
        // String columns are bound directly, so a null from any of these getters fails the bind
        // rather than storing NULL.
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
        // serviceId is bound as a plain long, which links this row to its PhotoSyncService row by
        // that row's _id.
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
        // The base class registers the entity first; the session is handed over afterwards so
        // every attached entity carries the DAO session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this method read the key from any position in a cursor, such as a joined
        // row where this table's columns do not start at 0; a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ServiceConfiguration readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column order exactly. Booleans are decoded as
        // getShort(...) != 0, so any nonzero stored value, for example 2, reads as true.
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
        // Refills an existing entity in place, using the same offsets and decoding as the
        // constructor-based readEntity; the two methods must change together.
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
        // SQLite's row id becomes the entity's id and is returned as the key; for example rowId 7
        // sets id to 7 and returns 7.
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
        // Returning true lets the base DAO run UPDATE statements for this entity type.
        return true;
    }
    
    /** Internal query to resolve the "photoSyncService_Configurations" to-many relationship of PhotoSyncService. */
    public List<ServiceConfiguration> _queryPhotoSyncService_Configurations(long serviceId) {
        // Synchronizing on the DAO ensures only one thread builds and stores the shared query.
        synchronized (this) {
            if (photoSyncService_ConfigurationsQuery == null) {
                QueryBuilder<ServiceConfiguration> queryBuilder = queryBuilder();
                // eq(null) creates a placeholder as parameter 0; the real serviceId is set on each
                // call below.
                queryBuilder.where(Properties.ServiceId.eq(null));
                // Results come back sorted by IDENTIFIER ascending.
                queryBuilder.orderRaw("IDENTIFIER ASC");
                photoSyncService_ConfigurationsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's own instance, so setting a parameter here does
        // not change the query seen by other threads.
        Query<ServiceConfiguration> query = photoSyncService_ConfigurationsQuery.forCurrentThread();
        // Parameter 0 is the SERVICE_ID placeholder created by eq(null) above.
        query.setParameter(0, serviceId);
        return query.list();
    }

    /** Builds a default query to load all details for this entity, including relations. */
    protected String getSelectDeep() {
        // Built only on first call and cached; later calls return the same string.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // This table's columns take alias T and come first, followed by the PhotoSyncService
            // columns under alias T0, so the joined columns start at this table's column count.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPhotoSyncServiceDao().getAllColumns());
            builder.append(" FROM SERVICE_CONFIGURATION T");
            // A LEFT JOIN keeps configurations with no matching service row; in that case the T0
            // columns are NULL.
            builder.append(" LEFT JOIN PHOTO_SYNC_SERVICE T0 ON T.'SERVICE_ID'=T0.'_id'");
            // The trailing space lets callers append WHERE or other clauses directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected ServiceConfiguration loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads this table's part of the row starting at offset 0; lock says whether the identity
        // scope is locked for this single load.
        ServiceConfiguration entity = loadCurrent(cursor, 0, lock);
        // The joined service columns start right after this table's 38 columns, so offset is 38.
        int offset = getAllColumns().length;

        // The related service is set only when loadCurrentOther returns a non-null entity, as it
        // can when the LEFT JOIN found no match.
        PhotoSyncService photoSyncService = loadCurrentOther(daoSession.getPhotoSyncServiceDao(), cursor, offset);
         if(photoSyncService != null) {
            entity.setPhotoSyncService(photoSyncService);
        }

        return entity;    
    }

    public ServiceConfiguration loadDeep(Long key) {
        // Requires a single primary-key column, because the WHERE clause below matches exactly one
        // key value.
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds an equality test with a ? placeholder for each primary-key column under alias T,
        // here the single _id column.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string selection argument; for example key 42 becomes "42".
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // An empty result returns null. More than one row throws with the actual count, since
            // a primary-key lookup should match at most one row.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passing true makes this single load lock the identity scope itself.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed in every case, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ServiceConfiguration objects. */ 
    public List<ServiceConfiguration> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized from the cursor count so that adding rows does not make it grow.
        int count = cursor.getCount();
        List<ServiceConfiguration> list = new ArrayList<ServiceConfiguration>(count);
        
        // An empty cursor skips the loop and returns an empty list.
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch and room is reserved for count
            // entries, which is why each row below loads with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally releases the scope even if reading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Closes the cursor after reading, whether loading succeeds or throws; callers must not use
     * the cursor afterwards.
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
        // where is appended right after the trailing space of the deep SELECT, so it must begin
        // with its own keyword and use aliases T or T0; for example queryDeep("WHERE T.'PORT'=?",
        // "21") binds "21" to the placeholder.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
