/*
 * Maps ServiceConfiguration objects to rows of the SERVICE_CONFIGURATION SQLite table on top of
 * greenDAO's AbstractDao. createTable and dropTable manage the schema, bindValues writes the 33
 * fields into statement slots 1 to 33, and the two readEntity methods rebuild them from cursor
 * columns offset+0 to offset+32. Column position is shared by the Properties ordinals, the CREATE
 * TABLE list, the bind indexes (one higher) and the cursor offsets, so a column change must be
 * made in all four places in the same order. A to-many lookup by service id runs through one
 * cached Query, and the "deep" loaders join PHOTO_SYNC_SERVICE so each configuration comes back
 * with its parent service set. Both the deep loaders and attachEntity depend on the DaoSession
 * given to the two-argument constructor.
 */
package com.elsavo.photosync.dao.gen.v15;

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

public class ServiceConfigurationDao extends AbstractDao<ServiceConfiguration, Long> {

    /**
     * The SQL strings below spell this table name out again rather than using this constant, so
     * renaming the table means editing those literals as well.
     */
    public static final String TABLENAME = "SERVICE_CONFIGURATION";

    /**
     * Properties of entity ServiceConfiguration.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the only property flagged as primary key; it is a nullable Long so a new
         * entity can be inserted without an id and take the row id SQLite assigns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Each ordinal is both the position in getAllColumns() and the cursor offset read back in
         * readEntity, and the bind slot in bindValues is the ordinal plus one.
         */
        public final static Property TransferSize = new Property(1, int.class, "transferSize", false, "TRANSFER_SIZE");
        /**
         * Boolean properties are stored in INTEGER columns as 1 or 0.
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
         * Primitive long foreign key: it is the filter of _queryPhotoSyncService_Configurations
         * and the join column matched against PHOTO_SYNC_SERVICE._id in getSelectDeep.
         */
        public final static Property ServiceId = new Property(28, long.class, "serviceId", false, "SERVICE_ID");
        public final static Property Sequence = new Property(29, int.class, "sequence", false, "SEQUENCE");
        public final static Property Protocol = new Property(30, String.class, "protocol", false, "PROTOCOL");
        public final static Property ConnectionMode = new Property(31, int.class, "connectionMode", false, "CONNECTION_MODE");
        public final static Property SystemRoot = new Property(32, String.class, "systemRoot", false, "SYSTEM_ROOT");
    }

    /**
     * Stays null when the one-argument constructor is used; attachEntity, getSelectDeep and
     * loadCurrentDeep all use it, so deep loading needs the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Built on first use by _queryPhotoSyncService_Configurations and then reused for every later
     * call, with the service id supplied as a parameter each time.
     */
    private Query<ServiceConfiguration> photoSyncService_ConfigurationsQuery;


    public ServiceConfigurationDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps its own reference to the session in addition to passing it to the base class, because
     * the relation and deep-load methods below use it directly.
     */
    public ServiceConfigurationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except _id is NOT NULL, so an insert fails if any String field is null; _id
        // as INTEGER PRIMARY KEY is SQLite's row id alias, which is why an unbound id gets a fresh
        // value.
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
                "'SYSTEM_ROOT' TEXT NOT NULL );"); // 32: systemRoot
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SERVICE_CONFIGURATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ServiceConfiguration entity) {
        // The statement is reused between entities; without clearing, an entity with a null id
        // would silently reuse the id still bound in slot 1 from the previous entity.
        stmt.clearBindings();
 
        // A null id leaves slot 1 unbound (NULL), so SQLite picks the row id on insert and
        // updateKeyAfterInsert copies it back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SQLiteStatement slots are 1-based, so each slot is the property ordinal plus one:
        // transferSize has ordinal 1 and goes to slot 2.
        stmt.bindLong(2, entity.getTransferSize());
        // Booleans are bound as 1L or 0L; readEntity treats any nonzero value as true.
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
        // Android's bindString rejects null, so every String getter must return non-null here,
        // matching the NOT NULL columns.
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
        // serviceId is a primitive long, so there is no null case; 0 is bound as an ordinary
        // value.
        stmt.bindLong(29, entity.getServiceId());
        stmt.bindLong(30, entity.getSequence());
        stmt.bindString(31, entity.getProtocol());
        stmt.bindLong(32, entity.getConnectionMode());
        stmt.bindString(33, entity.getSystemRoot());
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(ServiceConfiguration entity) {
        // The base class attaches the entity first, then the entity is handed this DAO's session;
        // with the one-argument constructor that session is null.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is always the first column of this entity's block, so offset+0; a NULL column
        // gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ServiceConfiguration readEntity(Cursor cursor, int offset) {
        // The offset lets the same mapping read a block in the middle of a wider row:
        // loadCurrentDeep reads this entity at offset 0 and the joined service from offset 33.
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
            cursor.getString(offset + 32) // systemRoot
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ServiceConfiguration entity, int offset) {
        // Refreshes an existing instance in place, using the same offsets and conversions as the
        // constructing readEntity above, so the two must be changed together.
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
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ServiceConfiguration entity, long rowId) {
        // Because _id aliases the row id, the rowId returned by the insert is the new primary key;
        // writing it into the entity keeps the object in sync with its row.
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
        // Returning true lets the base class update and refresh existing entities in place.
        return true;
    }
    
    /** Internal query to resolve the "photoSyncService_Configurations" to-many relationship of PhotoSyncService. */
    public List<ServiceConfiguration> _queryPhotoSyncService_Configurations(long serviceId) {
        // Only the lazy build is synchronized, so two threads cannot both create the shared query;
        // setting the parameter and listing happen outside the lock on a per-thread copy.
        synchronized (this) {
            if (photoSyncService_ConfigurationsQuery == null) {
                QueryBuilder<ServiceConfiguration> queryBuilder = queryBuilder();
                // eq(null) only reserves the first parameter slot; the actual service id is filled
                // in on each call by setParameter(0, serviceId).
                queryBuilder.where(Properties.ServiceId.eq(null));
                // Results come back ordered by the IDENTIFIER column, ascending.
                queryBuilder.orderRaw("IDENTIFIER ASC");
                photoSyncService_ConfigurationsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setParameter here cannot
        // change the parameter another thread is using.
        Query<ServiceConfiguration> query = photoSyncService_ConfigurationsQuery.forCurrentThread();
        query.setParameter(0, serviceId);
        return query.list();
    }

    /**
     * Cached SQL prefix of the joined select; built once by getSelectDeep and reused by loadDeep
     * and queryDeep.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Produces "SELECT <T columns>,<T0 columns> FROM SERVICE_CONFIGURATION T LEFT JOIN
            // PHOTO_SYNC_SERVICE T0 ..." with this table's 33 columns first, which is the layout
            // loadCurrentDeep expects.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPhotoSyncServiceDao().getAllColumns());
            builder.append(" FROM SERVICE_CONFIGURATION T");
            // A LEFT JOIN keeps configurations whose SERVICE_ID matches no service; the T0 columns
            // of those rows are NULL.
            builder.append(" LEFT JOIN PHOTO_SYNC_SERVICE T0 ON T.'SERVICE_ID'=T0.'_id'");
            // The trailing space lets callers append "WHERE ..." directly, as loadDeep and
            // queryDeep do.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /**
     * Reads one joined row: the configuration from the first column block, then the service from
     * the block after it.
     */
    protected ServiceConfiguration loadCurrentDeep(Cursor cursor, boolean lock) {
        ServiceConfiguration entity = loadCurrent(cursor, 0, lock);
        // The service columns start right after this entity's columns, so the offset equals the
        // column count, here 33.
        int offset = getAllColumns().length;

        PhotoSyncService photoSyncService = loadCurrentOther(daoSession.getPhotoSyncServiceDao(), cursor, offset);
        // The service is only set when one was read, so a row without a matching service leaves
        // the relation as loadCurrent produced it.
        if (photoSyncService != null) {
            entity.setPhotoSyncService(photoSyncService);
        }

        return entity;    
    }

    public ServiceConfiguration loadDeep(Long key) {
        // Base-class check that the entity has exactly one primary key column, required because
        // only one key value is bound below.
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality on T's primary key column with a placeholder, which the key string
        // below fills.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // rawQuery only takes String arguments, so the key is passed as its decimal text, e.g. 42L
        // becomes "42".
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; more than one row throws with the actual count; the finally block
            // closes the cursor on every path.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single-row load does not hold the identity scope lock
            // itself, unlike loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ServiceConfiguration objects. */
    public List<ServiceConfiguration> loadAllDeepFromCursor(Cursor cursor) {
        // The row count presizes the list and reserves that many slots in the identity scope.
        int count = cursor.getCount();
        List<ServiceConfiguration> list = new ArrayList<ServiceConfiguration>(count);
        
        // An empty cursor returns an empty list without touching the identity scope.
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch, which is why each row is
            // loaded with lock false; the finally block unlocks it even if a row fails.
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
        return list;
    }
    
    /**
     * Closes the cursor after reading it, even when reading throws.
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
        // The where text is appended right after the joined prefix, so it must supply its own
        // clause keyword, e.g. queryDeep("WHERE T.SERVICE_ID=?", "5"); names present in both
        // tables, such as _id, need the T or T0 alias.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
