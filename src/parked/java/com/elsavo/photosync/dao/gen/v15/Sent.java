/*
 * Holds one SENT row, which links a media store id to a configuration id with an optional transfer
 * time, and loads the linked ServiceConfiguration lazily through a DaoSession. The session and the
 * entity's own SentDao arrive together through __setDaoSession. Until then, relation lookups,
 * delete, update and refresh all throw DaoException.
 */
package com.elsavo.photosync.dao.gen.v15;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Entity mapped to table "SENT".
 */
public class Sent {

    private Long id;
    private long mediastoreId;
    private long configurationId;
    private Date transferred;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SentDao myDao;

    private ServiceConfiguration serviceConfiguration;
    /**
     * The key the cached serviceConfiguration was loaded for, null until the first lookup. When it
     * no longer matches configurationId, the next lookup reloads.
     */
    private Long serviceConfiguration__resolvedKey;


    public Sent() {
    }

    public Sent(Long id) {
        this.id = id;
    }

    public Sent(Long id, long mediastoreId, long configurationId, Date transferred) {
        this.id = id;
        this.mediastoreId = mediastoreId;
        this.configurationId = configurationId;
        this.transferred = transferred;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so the entity is detached for delete, update and
        // refresh as well.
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

    public Date getTransferred() {
        return transferred;
    }

    public void setTransferred(Date transferred) {
        this.transferred = transferred;
    }

    /** To-one relationship, resolved on first access. */
    public ServiceConfiguration getServiceConfiguration() {
        long __key = this.configurationId;
        // Reloads only when nothing is cached or when configurationId has changed since the last
        // load. For example, after setConfigurationId(7), a cached key of 5 no longer matches, so
        // the next call loads id 7.
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            // The load runs outside the lock. If no row has that id, load returns null, and that
            // null is cached under this key.
            ServiceConfiguration serviceConfigurationNew = targetDao.load(__key);
            // Object and key are assigned together under the lock.
            synchronized (this) {
                serviceConfiguration = serviceConfigurationNew;
            	serviceConfiguration__resolvedKey = __key;
            }
        }
        return serviceConfiguration;
    }

    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        // configurationId is a primitive long, so the link cannot be cleared by passing null.
        if (serviceConfiguration == null) {
            throw new DaoException("To-one property 'configurationId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.serviceConfiguration = serviceConfiguration;
            // Copies the target's id into configurationId and marks that id as resolved, so the
            // next getServiceConfiguration returns this same object without a load.
            configurationId = serviceConfiguration.getId();
            serviceConfiguration__resolvedKey = configurationId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession, so an entity created with a constructor must be
        // attached before delete, update or refresh.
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
