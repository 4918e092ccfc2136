/*
 * Holds one row of the SENT table plus a lazily loaded link to the ServiceConfiguration whose id
 * is stored in configurationId. __setDaoSession must run first: it stores the session used to load
 * that link and the SentDao behind delete, update and refresh, and until then those calls throw
 * DaoException. The cached link is reloaded whenever configurationId no longer matches the key it
 * was loaded for.
 */
package com.elsavo.photosync.dao.gen.v10;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "SENT".
 */
public class Sent {

    private Long id;
    private long mediastoreId;
    private long configurationId;
    private java.util.Date transferred;

    /**
     * Key the cached serviceConfiguration was loaded or set for; null means nothing is cached yet.
     */
    private Long serviceConfiguration__resolvedKey;

    /**
     * transient, so it is not serialized; a deserialized entity is detached until __setDaoSession
     * runs again.
     */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SentDao myDao;

    private ServiceConfiguration serviceConfiguration;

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
        // A null session also clears myDao, detaching the entity.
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
        // Reloads only when nothing is cached or configurationId has changed; for example, with 5
        // cached and configurationId set to 7, load(7) runs. A cached value is returned even when
        // the entity is detached.
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            ServiceConfiguration serviceConfigurationNew = targetDao.load(__key);
            // The load runs outside the lock; only the two field writes are done together, so the
            // cache and its key change as one step.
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
            configurationId = serviceConfiguration.getId();
            // Marks the new object as resolved for its id, so the next getServiceConfiguration
            // returns it without a load.
            serviceConfiguration__resolvedKey = configurationId;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
