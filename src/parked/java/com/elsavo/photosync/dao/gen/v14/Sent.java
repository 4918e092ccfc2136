package com.elsavo.photosync.dao.gen.v14;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table SENT.
 */
public class Sent {

    private Long id;
    /** Not-null value. */
    private long mediastoreId;
    /** Not-null value. */
    private long configurationId;
    private java.util.Date transferred;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SentDao myDao;

    /**
     * Cached related object; the resolved key records which configurationId the cache belongs to.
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
        // A null session also clears myDao, which makes delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getSentDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public long getMediastoreId() {
        return mediastoreId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setMediastoreId(long mediastoreId) {
        this.mediastoreId = mediastoreId;
    }

    /** Not-null value. */
    public long getConfigurationId() {
        return configurationId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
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
        // Reloads whenever configurationId has changed since the last resolution. A missing row
        // gives null, which is cached for that key.
        long __key = this.configurationId;
        if (serviceConfiguration__resolvedKey == null || !serviceConfiguration__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            // The load runs outside the lock, so concurrent callers may each load. Only the pair
            // assignment below is atomic.
            ServiceConfiguration serviceConfigurationNew = targetDao.load(__key);
            synchronized (this) {
                serviceConfiguration = serviceConfigurationNew;
            	serviceConfiguration__resolvedKey = __key;
            }
        }
        return serviceConfiguration;
    }

    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        // configurationId cannot represent "no relation", so null is rejected.
        if (serviceConfiguration == null) {
            throw new DaoException("To-one property 'configurationId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.serviceConfiguration = serviceConfiguration;
            // The key is taken from the target, so the cache and foreign key agree and the next
            // get returns this object without a load.
            configurationId = serviceConfiguration.getId();
            serviceConfiguration__resolvedKey = configurationId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Only entities attached through a session can delete, update or refresh themselves.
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
