/*
 * Represents one row of the SENT table, plus a lazily loaded link to the ServiceConfiguration
 * whose key is held in configurationId. Once __setDaoSession has run, the entity can resolve that
 * link through the session and can delete, update or refresh itself through its SentDao. Without a
 * session, each of those calls throws DaoException instead.
 */
package com.elsavo.photosync.dao.gen.v8;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "SENT".
 */
public class Sent {

    private Long id;
    /**
     * Primitive long, so these two ids can never be null and default to 0 when set by neither a
     * constructor nor a setter.
     */
    private long mediastoreId;
    private long configurationId;
    private java.util.Date transferred;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SentDao myDao;

    /**
     * A cached target together with the configurationId it was loaded for. A null resolvedKey
     * means nothing has been loaded yet.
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
        // myDao is derived from the session, so passing null detaches both.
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
        // Reloads only when nothing is cached or configurationId changed after the last load. For
        // example, if it was cached for 3 and configurationId is now 4, it loads 4. If it is still
        // 3, it returns the cached object with no query.
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            // If no row has this key, the load result can be null. That null is cached with the
            // key, so it is not retried until configurationId changes.
            ServiceConfiguration serviceConfigurationNew = targetDao.load(__key);
            // Sets the object and its key together under the entity's lock, so the pair stays
            // consistent with setServiceConfiguration.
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
            // The target must already have a key, because its Long id is unboxed into the
            // primitive configurationId.
            configurationId = serviceConfiguration.getId();
            serviceConfiguration__resolvedKey = configurationId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Each active operation needs the SentDao set by __setDaoSession and throws while the
        // entity is detached.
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
