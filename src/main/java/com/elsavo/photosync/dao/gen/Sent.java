/*
 * Holds one row of the SENT table as a greenDAO entity: a media store id, the id of the
 * ServiceConfiguration it belongs to, a full path, an optional file size and an optional transfer
 * time. SentDao creates and fills instances, and its attachEntity hands over the DaoSession
 * through __setDaoSession; until that happens the relation getter and delete, update and refresh
 * throw DaoException. The linked ServiceConfiguration is cached together with the configurationId
 * it was loaded for, so changing configurationId makes the next getServiceConfiguration call load
 * it again.
 */
package com.elsavo.photosync.dao.gen;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table SENT.
 */
public class Sent {

    /**
     * Boxed so it can be null before insert; SentDao then binds no id, SQLite picks the row id,
     * and updateKeyAfterInsert writes it back here.
     */
    private Long id;
    private long mediastoreId;
    private long configurationId;
    private String fullpath;
    /**
     * filesize and transferred are the only nullable values; SentDao writes SQL NULL for them when
     * null, and transferred is stored as epoch milliseconds.
     */
    private Long filesize;
    private java.util.Date transferred;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SentDao myDao;

    /**
     * Cached relation target plus the configurationId it was loaded for; a null or different key
     * marks the cache as stale.
     */
    private ServiceConfiguration serviceConfiguration;
    private Long serviceConfiguration__resolvedKey;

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
        // myDao follows daoSession, so passing null also detaches the entity from delete, update
        // and refresh.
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
        // For example, with configurationId 7 and a cached key of 7 no query runs; after
        // setConfigurationId(9) the keys differ and load(9) runs, and a missing row yields null,
        // which is then cached under key 9.
        long __key = this.configurationId;
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            ServiceConfiguration serviceConfigurationNew = targetDao.load(__key);
            // Object and key are assigned together under the same lock that
            // setServiceConfiguration uses.
            synchronized (this) {
                serviceConfiguration = serviceConfigurationNew;
            	serviceConfiguration__resolvedKey = __key;
            }
        }
        return serviceConfiguration;
    }

    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        // Null is rejected because configurationId is a primitive long and the CONFIGURATION_ID
        // column is NOT NULL.
        if (serviceConfiguration == null) {
            throw new DaoException("To-one property 'configurationId' has not-null constraint; cannot set to-one to null");
        }    
        synchronized (this) {
            this.serviceConfiguration = serviceConfiguration;
            // getId is unboxed here, so the configuration must already have an id.
            configurationId = serviceConfiguration.getId();
            serviceConfiguration__resolvedKey = configurationId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only through __setDaoSession, which SentDao.attachEntity calls.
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
