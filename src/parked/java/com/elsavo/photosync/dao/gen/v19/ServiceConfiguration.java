/*
 * Holds one stored set of per-service settings as a greenDAO entity: transfer sizes and flags for
 * normal and cellular connections, server connection fields, path histories and view options.
 * Fields are filled through the full constructor or the setters. The PhotoSyncService relation and
 * the delete, update and refresh methods need a DaoSession attached through __setDaoSession first.
 * The relation is keyed by serviceId and loaded lazily, and photoSyncService__resolvedKey records
 * which key the cached service belongs to, so changing serviceId forces a fresh load on the next
 * access.
 */
package com.elsavo.photosync.dao.gen.v19;

import de.greenrobot.dao.DaoException;

public class ServiceConfiguration {

    /**
     * Boxed Long, so it stays null when the object is built with the no-argument constructor and
     * no id is set.
     */
    private Long id;
    private String identifier;
    /**
     * Primitive long, so it always holds a value (0 by default) and is the key getPhotoSyncService
     * loads by. Calling setServiceId alone is enough to make the next getPhotoSyncService fetch a
     * different service, because the cached key no longer matches.
     */
    private long serviceId;
    private int sequence;
    private int connectionMode;
    private int transferSize;
    private boolean transferVideo;
    private boolean loadThumbnails;
    private int transferSizeCellular;
    private boolean transferVideoCellular;
    private boolean loadThumbnailsCellular;
    private boolean resizeVideo;
    private boolean subDirCreate;
    private String subdirectories;
    private String customPrefs;
    private boolean selectFolder;
    private boolean isConfigured;
    private boolean rotate;
    private String filenameType;
    private int viewMode;
    private int filter;
    private String connectionData;
    private String remotePathHistory;
    private String remoteViewMode;
    private String pathHistory;
    private String targetFolder;
    private String mode;
    private String server;
    private int port;
    private String username;
    private String password;
    private String directory;
    private boolean usessl;
    private String protocol;
    private String systemRoot;
    private String keyFile;
    private String sortFiles;
    private String charset;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ServiceConfigurationDao myDao;

    /**
     * Cached related service, valid only while photoSyncService__resolvedKey equals serviceId.
     */
    private PhotoSyncService photoSyncService;
    /**
     * Key the cached service was resolved for. Null means no lookup has happened yet, which makes
     * the first getPhotoSyncService call always load.
     */
    private Long photoSyncService__resolvedKey;

    public ServiceConfiguration() {
    }

    public ServiceConfiguration(Long id) {
        this.id = id;
    }

    /**
     * Parameter order differs from the field declaration order, for example identifier, serviceId
     * and sequence come near the end. Callers must follow this order exactly: many neighbouring
     * parameters are both String or both boolean, so swapped arguments still compile and silently
     * land in the wrong fields.
     */
    public ServiceConfiguration(Long id, int transferSize, boolean transferVideo, boolean loadThumbnails, int transferSizeCellular, boolean transferVideoCellular, boolean loadThumbnailsCellular, boolean resizeVideo, boolean subDirCreate, String subdirectories, String customPrefs, boolean selectFolder, boolean isConfigured, boolean rotate, String filenameType, int viewMode, int filter, String server, int port, String username, String password, String directory, boolean usessl, String sortFiles, String targetFolder, String pathHistory, String remotePathHistory, String remoteViewMode, String connectionData, String identifier, long serviceId, int sequence, String protocol, int connectionMode, String systemRoot, String keyFile, String mode, String charset) {
        this.id = id;
        this.transferSize = transferSize;
        this.transferVideo = transferVideo;
        this.loadThumbnails = loadThumbnails;
        this.transferSizeCellular = transferSizeCellular;
        this.transferVideoCellular = transferVideoCellular;
        this.loadThumbnailsCellular = loadThumbnailsCellular;
        this.resizeVideo = resizeVideo;
        this.subDirCreate = subDirCreate;
        this.subdirectories = subdirectories;
        this.customPrefs = customPrefs;
        this.selectFolder = selectFolder;
        this.isConfigured = isConfigured;
        this.rotate = rotate;
        this.filenameType = filenameType;
        this.viewMode = viewMode;
        this.filter = filter;
        this.server = server;
        this.port = port;
        this.username = username;
        this.password = password;
        this.directory = directory;
        this.usessl = usessl;
        this.sortFiles = sortFiles;
        this.targetFolder = targetFolder;
        this.pathHistory = pathHistory;
        this.remotePathHistory = remotePathHistory;
        this.remoteViewMode = remoteViewMode;
        this.connectionData = connectionData;
        this.identifier = identifier;
        this.serviceId = serviceId;
        this.sequence = sequence;
        this.protocol = protocol;
        this.connectionMode = connectionMode;
        this.systemRoot = systemRoot;
        this.keyFile = keyFile;
        this.mode = mode;
        this.charset = charset;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the object. Both daoSession and myDao become null, so delete,
        // update and refresh throw, and getPhotoSyncService throws whenever it needs to load.
        this.daoSession = daoSession;
        // The DAO is fetched once here and reused by the active-entity methods rather than looked
        // up on each call.
        myDao = daoSession != null ? daoSession.getServiceConfigurationDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getTransferSize() {
        return transferSize;
    }

    public void setTransferSize(int transferSize) {
        this.transferSize = transferSize;
    }

    public boolean getTransferVideo() {
        return transferVideo;
    }

    public void setTransferVideo(boolean transferVideo) {
        this.transferVideo = transferVideo;
    }

    public boolean getLoadThumbnails() {
        return loadThumbnails;
    }

    public void setLoadThumbnails(boolean loadThumbnails) {
        this.loadThumbnails = loadThumbnails;
    }

    public int getTransferSizeCellular() {
        return transferSizeCellular;
    }

    public void setTransferSizeCellular(int transferSizeCellular) {
        this.transferSizeCellular = transferSizeCellular;
    }

    public boolean getTransferVideoCellular() {
        return transferVideoCellular;
    }

    public void setTransferVideoCellular(boolean transferVideoCellular) {
        this.transferVideoCellular = transferVideoCellular;
    }

    public boolean getLoadThumbnailsCellular() {
        return loadThumbnailsCellular;
    }

    public void setLoadThumbnailsCellular(boolean loadThumbnailsCellular) {
        this.loadThumbnailsCellular = loadThumbnailsCellular;
    }

    public boolean getResizeVideo() {
        return resizeVideo;
    }

    public void setResizeVideo(boolean resizeVideo) {
        this.resizeVideo = resizeVideo;
    }

    public boolean getSubDirCreate() {
        return subDirCreate;
    }

    public void setSubDirCreate(boolean subDirCreate) {
        this.subDirCreate = subDirCreate;
    }

    public String getSubdirectories() {
        return subdirectories;
    }

    public void setSubdirectories(String subdirectories) {
        this.subdirectories = subdirectories;
    }

    public String getCustomPrefs() {
        return customPrefs;
    }

    public void setCustomPrefs(String customPrefs) {
        this.customPrefs = customPrefs;
    }

    public boolean getSelectFolder() {
        return selectFolder;
    }

    public void setSelectFolder(boolean selectFolder) {
        this.selectFolder = selectFolder;
    }

    public boolean getIsConfigured() {
        return isConfigured;
    }

    public void setIsConfigured(boolean isConfigured) {
        this.isConfigured = isConfigured;
    }

    public boolean getRotate() {
        return rotate;
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    public String getFilenameType() {
        return filenameType;
    }

    public void setFilenameType(String filenameType) {
        this.filenameType = filenameType;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public boolean getUsessl() {
        return usessl;
    }

    public void setUsessl(boolean usessl) {
        this.usessl = usessl;
    }

    public String getSortFiles() {
        return sortFiles;
    }

    public void setSortFiles(String sortFiles) {
        this.sortFiles = sortFiles;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public void setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
    }

    public String getPathHistory() {
        return pathHistory;
    }

    public void setPathHistory(String pathHistory) {
        this.pathHistory = pathHistory;
    }

    public String getRemotePathHistory() {
        return remotePathHistory;
    }

    public void setRemotePathHistory(String remotePathHistory) {
        this.remotePathHistory = remotePathHistory;
    }

    public String getRemoteViewMode() {
        return remoteViewMode;
    }

    public void setRemoteViewMode(String remoteViewMode) {
        this.remoteViewMode = remoteViewMode;
    }

    public String getConnectionData() {
        return connectionData;
    }

    public void setConnectionData(String connectionData) {
        this.connectionData = connectionData;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(int connectionMode) {
        this.connectionMode = connectionMode;
    }

    public String getSystemRoot() {
        return systemRoot;
    }

    public void setSystemRoot(String systemRoot) {
        this.systemRoot = systemRoot;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /** To-one relationship, resolved on first access. */
    public PhotoSyncService getPhotoSyncService() {
        // serviceId is read once so the cache check, the load and the stored key all use the same
        // value.
        long __key = this.serviceId;
        // Worked case: on the first call the resolved key is null, so service 5 is loaded and
        // cached with key 5. Later calls with serviceId 5 return the cache without a query. After
        // setServiceId(7), 7 does not equal 5, so the service is reloaded. The long is boxed to
        // Long for the equals comparison.
        if (photoSyncService__resolvedKey == null || !photoSyncService__resolvedKey.equals(__key)) {
            // The detached check only runs when a load is needed, so a service that is already
            // cached is still returned after detaching.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PhotoSyncServiceDao targetDao = daoSession.getPhotoSyncServiceDao();
            // A greenDAO load returns null when no row has this key. That null is cached together
            // with the key, so later calls return null without querying again until serviceId
            // changes.
            PhotoSyncService photoSyncServiceNew = targetDao.load(__key);
            // The load runs outside the lock. Only the paired assignment is synchronized, so
            // another thread holding this monitor never sees the object and its key out of step.
            synchronized (this) {
                photoSyncService = photoSyncServiceNew;
            	photoSyncService__resolvedKey = __key;
            }
        }
        return photoSyncService;
    }

    public void setPhotoSyncService(PhotoSyncService photoSyncService) {
        // The relation cannot be cleared, because serviceId is a primitive not-null column with no
        // value meaning "none".
        if (photoSyncService == null) {
            throw new DaoException("To-one property 'serviceId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.photoSyncService = photoSyncService;
            // getId returns a Long that is unboxed here. A service whose id is still null
            // therefore throws NullPointerException before any field changes.
            serviceId = photoSyncService.getId();
            // Marks the cache as valid for the new key, so the next getPhotoSyncService returns
            // this object without a database load.
            photoSyncService__resolvedKey = serviceId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is null if __setDaoSession was never called or was called with null.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Removes the stored row for this entity. The Java object itself keeps its field values.
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // The same attachment precondition as delete applies.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes every current field value to the stored row.
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        // The same attachment precondition as delete applies.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Overwrites this object's fields from the stored row, so any setter changes not yet saved
        // with update are lost.
        myDao.refresh(this);
    }

}
