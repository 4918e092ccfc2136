/*
 * Holds the six column values of one SENT row and, once SentDao attaches a DaoSession through
 * __setDaoSession, acts on that row directly. Its delete, update and refresh forward to SentDao,
 * and getServiceConfiguration loads the ServiceConfiguration whose id equals configurationId. The
 * loaded object is cached with the key it was loaded for, so changing configurationId makes the
 * next get load again. setServiceConfiguration writes the object, the key and configurationId
 * together under one lock.
 */
package com.elsavo.photosync.dao.gen.v22;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "SENT".
 */
public class Sent {

    /**
     * Null until assigned; SentDao leaves a null id unbound on insert and writes the new row id
     * back here afterwards.
     */
    private Long id;
    /**
     * Primitive, so an unset value reads as 0 rather than null; its column is NOT NULL.
     */
    private long mediastoreId;
    private long configurationId;
    private String fullpath;
    private Long filesize;
    /**
     * Kept as a Date here but stored as milliseconds since the epoch; null becomes SQL NULL.
     */
    private java.util.Date transferred;

    /** Used to resolve relations */
    private transient DaoSession daoSession;
    /**
     * Cached relation target and the configurationId it was loaded for; a null resolved key means
     * nothing has been loaded yet.
     */
    private ServiceConfiguration serviceConfiguration;
    private Long serviceConfiguration__resolvedKey;

    /** Used for active entity operations. */
    private transient SentDao myDao;


    public Sent() {
    }

    public Sent(Long id) {
        this.id = id;
    }

    public Sent(Long id, long mediastoreId, long configurationId, String fullpath, Long filesize, java.util.Date transferred) {
        this.id = id;
        this.mediastoreId = mediastoreId;
        this.configurationId = configurationId;
        this.fullpath = fullpath;
        this.filesize = filesize;
        this.transferred = transferred;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null also clears myDao, so delete, update and refresh then throw DaoException.
        myDao = daoSession != null ? daoSession.getSentDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getMediastoreId() {
        return mediastoreId;
    }

    public void setMediastoreId(long mediastoreId) {
        this.mediastoreId = mediastoreId;
    }

    public long getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(long configurationId) {
        this.configurationId = configurationId;
    }

    public String getFullpath() {
        return fullpath;
    }

    public void setFullpath(String fullpath) {
        this.fullpath = fullpath;
    }

    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    public java.util.Date getTransferred() {
        return transferred;
    }

    public void setTransferred(java.util.Date transferred) {
        this.transferred = transferred;
    }

    /** To-one relationship, resolved on first access. */
    public ServiceConfiguration getServiceConfiguration() {
        // Example: loaded with key 7, then setConfigurationId(9); 7 no longer equals 9, so row 9
        // is loaded instead of the stale object being returned.
        long __key = this.configurationId;
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            // Loaded outside the lock; if no row has this id, the null result is cached with the
            // key, so later calls return null without a query until configurationId changes.
            ServiceConfiguration serviceConfigurationNew = targetDao.load(__key);
            synchronized (this) {
                serviceConfiguration = serviceConfigurationNew;
            	serviceConfiguration__resolvedKey = __key;
            }
        }
        return serviceConfiguration;
    }

    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        if (serviceConfiguration == null) {
            throw new DaoException("To-one property 'configurationId' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.serviceConfiguration = serviceConfiguration;
            // The target must already have an id: a null Long fails when unboxed into
            // configurationId.
            configurationId = serviceConfiguration.getId();
            serviceConfiguration__resolvedKey = configurationId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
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
