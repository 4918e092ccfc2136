/*
 * Maps ServiceConfiguration objects to rows of the SERVICE_CONFIGURATION table through greenDAO's
 * AbstractDao, keyed by a nullable Long id in column 0. The static createTable and dropTable
 * manage the schema. bindValues writes an entity into a statement by 1-based bind index, and both
 * readEntity overloads read a cursor row back by 0-based offset, so Properties ordinals, table
 * column order, bind positions and cursor offsets must all stay in step. The session passed to the
 * two-argument constructor is handed to each attached entity and lets the deep-load methods reach
 * the PhotoSyncService DAO. Those methods join each configuration row to its service row through
 * SERVICE_ID and build both objects from one cursor.
 */
package com.elsavo.photosync.dao.gen.v11;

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
     * The same table name is also written literally inside the SQL strings below, so a rename has
     * to touch each of them.
     */
    public static final String TABLENAME = "SERVICE_CONFIGURATION";

    /**
     * Properties of entity ServiceConfiguration.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal, used as the cursor offset in readEntity and as
         * one less than the bind index in bindValues; Id is the only property marked as primary
         * key, mapped to the "_id" column.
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
        public final static Property SelectFolder = new Property(9, boolean.class, "selectFolder", false, "SELECT_FOLDER");
        public final static Property IsConfigured = new Property(10, boolean.class, "isConfigured", false, "IS_CONFIGURED");
        public final static Property Rotate = new Property(11, boolean.class, "rotate", false, "ROTATE");
        public final static Property FilenameType = new Property(12, String.class, "filenameType", false, "FILENAME_TYPE");
        public final static Property ViewMode = new Property(13, int.class, "viewMode", false, "VIEW_MODE");
        public final static Property Server = new Property(14, String.class, "server", false, "SERVER");
        public final static Property Port = new Property(15, int.class, "port", false, "PORT");
        public final static Property Username = new Property(16, String.class, "username", false, "USERNAME");
        public final static Property Password = new Property(17, String.class, "password", false, "PASSWORD");
        public final static Property Directory = new Property(18, String.class, "directory", false, "DIRECTORY");
        public final static Property Usessl = new Property(19, boolean.class, "usessl", false, "USESSL");
        public final static Property SortFiles = new Property(20, String.class, "sortFiles", false, "SORT_FILES");
        public final static Property TargetFolder = new Property(21, String.class, "targetFolder", false, "TARGET_FOLDER");
        public final static Property Identifier = new Property(22, String.class, "identifier", false, "IDENTIFIER");
        /**
         * A primitive long, so every row carries a service id; it is the join column for
         * getSelectDeep and the filter of the to-many query.
         */
        public final static Property ServiceId = new Property(23, long.class, "serviceId", false, "SERVICE_ID");
    };

    /**
     * Stays null when the one-argument constructor is used, and getSelectDeep and loadCurrentDeep
     * dereference it, so deep loads need the session constructor.
     */
    private DaoSession daoSession;

    /**
     * Built lazily on the first to-many lookup and then reused for every serviceId.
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
        // With ifNotExists true the statement begins "CREATE TABLE IF NOT EXISTS
        // 'SERVICE_CONFIGURATION' (", so it can run against a database that already has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Booleans are stored as INTEGER 0 or 1, and every column except _id is NOT NULL; an
        // INTEGER PRIMARY KEY is SQLite's rowid alias, so inserting NULL there makes SQLite assign
        // the id.
        db.execSQL("CREATE TABLE " + constraint + "'SERVICE_CONFIGURATION' (" +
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
                "'SERVER' TEXT NOT NULL ," + // 14: server
                "'PORT' INTEGER NOT NULL ," + // 15: port
                "'USERNAME' TEXT NOT NULL ," + // 16: username
                "'PASSWORD' TEXT NOT NULL ," + // 17: password
                "'DIRECTORY' TEXT NOT NULL ," + // 18: directory
                "'USESSL' INTEGER NOT NULL ," + // 19: usessl
                "'SORT_FILES' TEXT NOT NULL ," + // 20: sortFiles
                "'TARGET_FOLDER' TEXT NOT NULL ," + // 21: targetFolder
                "'IDENTIFIER' TEXT NOT NULL ," + // 22: identifier
                "'SERVICE_ID' INTEGER NOT NULL );"); // 23: serviceId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw an SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SERVICE_CONFIGURATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ServiceConfiguration entity) {
        // Clearing first means that a null id leaves index 1 unbound (NULL) instead of keeping a
        // value bound earlier, so SQLite assigns the rowid.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, so each index is the Property ordinal plus one: Id,
            // ordinal 0, binds at 1, and TransferSize, ordinal 1, binds at 2.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTransferSize());
        // true is written as 1 and false as 0; readEntity reads it back with getShort(...) != 0,
        // so any non-zero stored value comes back as true.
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
        // bindString needs a non-null value, which also matches the NOT NULL column, so every
        // String property must be set before insert or update.
        stmt.bindString(13, entity.getFilenameType());
        stmt.bindLong(14, entity.getViewMode());
        stmt.bindString(15, entity.getServer());
        stmt.bindLong(16, entity.getPort());
        stmt.bindString(17, entity.getUsername());
        stmt.bindString(18, entity.getPassword());
        stmt.bindString(19, entity.getDirectory());
        stmt.bindLong(20, entity.getUsessl() ? 1L: 0L);
        stmt.bindString(21, entity.getSortFiles());
        stmt.bindString(22, entity.getTargetFolder());
        stmt.bindString(23, entity.getIdentifier());
        // serviceId is the 24th and last column, ordinal 23.
        stmt.bindLong(24, entity.getServiceId());
    }

    @Override
    protected void attachEntity(ServiceConfiguration entity) {
        super.attachEntity(entity);
        // Passes the stored session to the entity; with the one-argument constructor that value is
        // null.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // getLong returns 0 for a NULL column, so the isNull check is what lets an unsaved row
        // read as null rather than id 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ServiceConfiguration readEntity(Cursor cursor, int offset) {
        // Columns are read starting at offset so the same reader works on a joined row;
        // loadCurrentDeep reads this entity at offset 0 and the service columns after it.
        ServiceConfiguration entity = new ServiceConfiguration(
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
            cursor.getString(offset + 14), // server
            cursor.getInt(offset + 15), // port
            cursor.getString(offset + 16), // username
            cursor.getString(offset + 17), // password
            cursor.getString(offset + 18), // directory
            cursor.getShort(offset + 19) != 0, // usessl
            cursor.getString(offset + 20), // sortFiles
            cursor.getString(offset + 21), // targetFolder
            cursor.getString(offset + 22), // identifier
            cursor.getLong(offset + 23) // serviceId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ServiceConfiguration entity, int offset) {
        // Refreshes an existing instance in place with the same column mapping as the constructing
        // overload above.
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
        entity.setServer(cursor.getString(offset + 14));
        entity.setPort(cursor.getInt(offset + 15));
        entity.setUsername(cursor.getString(offset + 16));
        entity.setPassword(cursor.getString(offset + 17));
        entity.setDirectory(cursor.getString(offset + 18));
        entity.setUsessl(cursor.getShort(offset + 19) != 0);
        entity.setSortFiles(cursor.getString(offset + 20));
        entity.setTargetFolder(cursor.getString(offset + 21));
        entity.setIdentifier(cursor.getString(offset + 22));
        entity.setServiceId(cursor.getLong(offset + 23));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ServiceConfiguration entity, long rowId) {
        // Because _id is the rowid alias, the rowid returned by the insert is the row's _id, and
        // it is copied back into the entity here.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ServiceConfiguration entity) {
        // A null entity yields a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO run update operations for this entity type.
        return true;
    }
    
    /** Internal query to resolve the configurations to-many relationship of PhotoSyncService. */
    public List<ServiceConfiguration> _queryPhotoSyncService_Configurations(long serviceId) {
        // The lock guards only the one-time build; parameters are set afterwards on a per-thread
        // copy.
        synchronized (this) {
            if (photoSyncService_ConfigurationsQuery == null) {
                QueryBuilder<ServiceConfiguration> queryBuilder = queryBuilder();
                // The condition's value is supplied on each call by setParameter(0, serviceId), so
                // one built query serves every service.
                queryBuilder.where(Properties.ServiceId.eq(null));
                // Raw SQL, so the column name must match the table's IDENTIFIER column exactly;
                // results come back sorted by identifier ascending.
                queryBuilder.orderRaw("IDENTIFIER ASC");
                photoSyncService_ConfigurationsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own query instance, so concurrent callers do not
        // overwrite each other's serviceId.
        Query<ServiceConfiguration> query = photoSyncService_ConfigurationsQuery.forCurrentThread();
        query.setParameter(0, serviceId);
        return query.list();
    }

    /**
     * Cached SELECT ... FROM ... LEFT JOIN prefix shared by loadDeep and queryDeep.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // This entity's columns come first under alias T and the service columns follow under
            // T0; loadCurrentDeep depends on that order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPhotoSyncServiceDao().getAllColumns());
            builder.append(" FROM SERVICE_CONFIGURATION T");
            // A LEFT JOIN keeps configurations with no matching service row; the T0 columns of
            // such a row are all NULL.
            builder.append(" LEFT JOIN PHOTO_SYNC_SERVICE T0 ON T.'SERVICE_ID'=T0.'_id'");
            // The trailing space lets callers append "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected ServiceConfiguration loadCurrentDeep(Cursor cursor, boolean lock) {
        // The lock flag is passed through so a caller that already holds the identity-scope lock
        // can read without locking again.
        ServiceConfiguration entity = loadCurrent(cursor, 0, lock);
        // The service columns start right after this entity's 24 columns, so offset is 24 here.
        int offset = getAllColumns().length;

        PhotoSyncService photoSyncService = loadCurrentOther(daoSession.getPhotoSyncServiceDao(), cursor, offset);
        // The relation is set only when a service object was read, so an unmatched join leaves the
        // entity's service as it was.
        if (photoSyncService != null) {
            entity.setPhotoSyncService(photoSyncService);
        }

        return entity;    
    }

    public ServiceConfiguration loadDeep(Long key) {
        // Key lookup needs exactly one primary key column, here _id.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends T.'_id'=? after "WHERE ", giving a single-row lookup whose argument is bound
        // from keyArray.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // Zero rows returns null and more than one row throws; the finally block closes the
            // cursor on every path, including these returns and the exception.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes true because no identity-scope lock is held on this single-row path.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ServiceConfiguration objects. */
    public List<ServiceConfiguration> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // The list is sized to the row count up front; an empty cursor returns it empty.
        List<ServiceConfiguration> list = new ArrayList<ServiceConfiguration>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch, which is why each row below
            // is loaded with lock false, and room for count entries is reserved before reading.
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
    
    protected List<ServiceConfiguration> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // Closes the cursor even when reading throws, so callers of this method do not close
            // it themselves.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ServiceConfiguration> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the prefix, so it must include the WHERE keyword and
        // qualify column names with T or T0 where they clash, for example queryDeep("WHERE
        // T.'SERVICE_ID'=?", "5").
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
    
}
