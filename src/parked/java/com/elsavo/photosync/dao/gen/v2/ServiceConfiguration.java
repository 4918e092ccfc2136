/*
 * Holds one SERVICE_CONFIGURATION row as a mutable object: transfer and display settings, plus the
 * owning PhotoSyncService's id in serviceId. The DAO fills it through the full constructor or the
 * setters, then attaches it by handing over a DaoSession. The session enables delete, update and
 * refresh and lets getPhotoSyncService load the owner lazily. The cached owner is tied to
 * serviceId, so changing that id makes the next getter call reload.
 */
package com.elsavo.photosync.dao.gen.v2;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table SERVICE_CONFIGURATION.
 */
public class ServiceConfiguration {

    /**
     * Null until inserted; the DAO then stores the SQLite row id here.
     */
    private Long id;
    private int transferSize;
    private boolean transferVideo;
    private boolean resizeVideo;
    private boolean subDirCreate;
    private boolean selectFolder;
    private boolean isConfigured;
    private boolean rotate;
    private String filenameType;
    private int viewMode;
    private String identifier;
    /**
     * Foreign key to the owning service and the key getPhotoSyncService loads by; being primitive,
     * it is 0 rather than null before it is set.
     */
    private long serviceId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ServiceConfigurationDao myDao;

    /**
     * Cached owner, valid only while photoSyncService__resolvedKey equals serviceId.
     */
    private PhotoSyncService photoSyncService;
    /**
     * Key the cached owner was loaded for; null means nothing has been resolved yet.
     */
    private Long photoSyncService__resolvedKey;

    public ServiceConfiguration() {
    }

    public ServiceConfiguration(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow table column order; the DAO's readEntity calls it with one cursor value per
     * column.
     */
    public ServiceConfiguration(Long id, int transferSize, boolean transferVideo, boolean resizeVideo, boolean subDirCreate, boolean selectFolder, boolean isConfigured, boolean rotate, String filenameType, int viewMode, String identifier, long serviceId) {
        this.id = id;
        this.transferSize = transferSize;
        this.transferVideo = transferVideo;
        this.resizeVideo = resizeVideo;
        this.subDirCreate = subDirCreate;
        this.selectFolder = selectFolder;
        this.isConfigured = isConfigured;
        this.rotate = rotate;
        this.filenameType = filenameType;
        this.viewMode = viewMode;
        this.identifier = identifier;
        this.serviceId = serviceId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, detaching the entity so delete, update and refresh
        // throw.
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

    /** To-one relationship, resolved on first access. */
    public PhotoSyncService getPhotoSyncService() {
        long __key = this.serviceId;
        // A match returns the cache without a database read, even on a detached entity; a
        // mismatch, e.g. after setServiceId(7) when the cache was for 5, reloads.
        if (photoSyncService__resolvedKey == null || !photoSyncService__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PhotoSyncServiceDao targetDao = daoSession.getPhotoSyncServiceDao();
            // The load runs outside the lock, and the block below publishes object and key
            // together; a missing row caches null for that key.
            PhotoSyncService photoSyncServiceNew = targetDao.load(__key);
            synchronized (this) {
                photoSyncService = photoSyncServiceNew;
            	photoSyncService__resolvedKey = __key;
            }
        }
        return photoSyncService;
    }

    public void setPhotoSyncService(PhotoSyncService photoSyncService) {
        if (photoSyncService == null) {
            // Rejected because serviceId is a primitive backed by a NOT NULL column and cannot
            // express a missing owner.
            throw new DaoException("To-one property 'serviceId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.photoSyncService = photoSyncService;
            // Copies the owner's id and marks it resolved, so the next getter returns this object
            // without loading; the owner needs a non-null id for the unboxing here.
            serviceId = photoSyncService.getId();
            photoSyncService__resolvedKey = serviceId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession with a non-null session, which the DAO's
        // attachEntity does.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
