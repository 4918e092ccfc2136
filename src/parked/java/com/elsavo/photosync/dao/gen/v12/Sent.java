/*
 * Represents one row of the SENT table, linking a media store id to a configuration id and a
 * transfer time. Once __setDaoSession has attached it, the entity resolves its
 * ServiceConfiguration lazily through the session and can delete, update or refresh itself through
 * SentDao; while detached, those calls throw DaoException. The configurationId field and the
 * cached configuration are kept in step by the relation getter and setter.
 */
package com.elsavo.photosync.dao.gen.v12;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "SENT".
 */
public class Sent {

    private Long id;
    /**
     * Primitive long, so a Sent always has a value here, 0 when built with the no-argument or
     * one-argument constructor.
     */
    private long mediastoreId;
    private long configurationId;
    private java.util.Date transferred;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SentDao myDao;

    /**
     * Cached target of the to-one relation plus the key it was loaded for; the pair tells the
     * getter whether the cache still matches configurationId.
     */
    private ServiceConfiguration serviceConfiguration;
    private Long serviceConfiguration__resolvedKey;


    public Sent() {
    }

    public Sent(Long id) {
        this.id = id;
    }

    public Sent(Long id, long mediastoreId, long configurationId, java.util.Date transferred) {
        this.id = id;
        this.mediastoreId = mediastoreId;
        this.configurationId = configurationId;
        this.transferred = transferred;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, after which delete, update, refresh and loading an
        // unresolved relation throw DaoException.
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

    public java.util.Date getTransferred() {
        return transferred;
    }

    public void setTransferred(java.util.Date transferred) {
        this.transferred = transferred;
    }

    /** To-one relationship, resolved on first access. */
    public ServiceConfiguration getServiceConfiguration() {
        long __key = this.configurationId;
        // Loads again when nothing is cached or configurationId changed since the last load; after
        // resolving key 5, setConfigurationId(7) makes the next call load key 7.
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            ServiceConfiguration serviceConfigurationNew = targetDao.load(__key);
            // Object and key are assigned together under the same lock the setter uses.
            synchronized (this) {
                serviceConfiguration = serviceConfigurationNew;
            	serviceConfiguration__resolvedKey = __key;
            }
        }
        return serviceConfiguration;
    }

    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        // configurationId is a primitive key, so clearing the relation is refused with
        // DaoException.
        if (serviceConfiguration == null) {
            throw new DaoException("To-one property 'configurationId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.serviceConfiguration = serviceConfiguration;
            // Updates the key and marks it resolved, so the next getServiceConfiguration returns
            // this object without a load.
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
