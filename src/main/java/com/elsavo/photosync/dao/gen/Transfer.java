/*
 * Holds one transfer record: source and target paths, the ids of their PhotoSyncService rows, a
 * timestamp, an optional file size, a success flag and a message. Once __setDaoSession has
 * attached it, the entity can load its two services lazily and can delete, update or refresh
 * itself through its TransferDao. Each service is cached together with the id it was loaded for,
 * and it is reloaded when that id field changes.
 */
package com.elsavo.photosync.dao.gen;

import de.greenrobot.dao.DaoException;

public class Transfer {

    private Long id;
    private String pathfrom;
    private long serviceFromId;
    private String pathto;
    private long serviceToId;
    private java.util.Date tstamp;
    /**
     * Boxed, so a transfer may have no file size, while the primitive ids and the success flag
     * always hold a value.
     */
    private Long filesize;
    private boolean success;
    private String msg;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TransferDao myDao;

    private PhotoSyncService service_from;
    /**
     * The id that the cached service_from was loaded for. It is null until the first resolution,
     * so the first getter call always queries.
     */
    private Long service_from__resolvedKey;

    private PhotoSyncService service_to;
    private Long service_to__resolvedKey;


    public Transfer() {
    }

    public Transfer(Long id) {
        this.id = id;
    }

    public Transfer(Long id, String pathfrom, long serviceFromId, String pathto, long serviceToId, java.util.Date tstamp, Long filesize, boolean success, String msg) {
        this.id = id;
        this.pathfrom = pathfrom;
        this.serviceFromId = serviceFromId;
        this.pathto = pathto;
        this.serviceToId = serviceToId;
        this.tstamp = tstamp;
        this.filesize = filesize;
        this.success = success;
        this.msg = msg;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: the session and myDao both become null, and the
        // relation getters and active methods below then throw DaoException.
        myDao = daoSession != null ? daoSession.getTransferDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPathfrom() {
        return pathfrom;
    }

    public void setPathfrom(String pathfrom) {
        this.pathfrom = pathfrom;
    }

    public long getServiceFromId() {
        return serviceFromId;
    }

    public void setServiceFromId(long serviceFromId) {
        this.serviceFromId = serviceFromId;
    }

    public String getPathto() {
        return pathto;
    }

    public void setPathto(String pathto) {
        this.pathto = pathto;
    }

    public long getServiceToId() {
        return serviceToId;
    }

    public void setServiceToId(long serviceToId) {
        this.serviceToId = serviceToId;
    }

    public java.util.Date getTstamp() {
        return tstamp;
    }

    public void setTstamp(java.util.Date tstamp) {
        this.tstamp = tstamp;
    }

    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /** To-one relationship, resolved on first access. */
    public PhotoSyncService getService_from() {
        long __key = this.serviceFromId;
        // Reloads when nothing is cached or when serviceFromId has changed since the last load.
        // For example, after setServiceFromId(5) with a cache for 3, the next call loads service
        // 5.
        if (service_from__resolvedKey == null || !service_from__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PhotoSyncServiceDao targetDao = daoSession.getPhotoSyncServiceDao();
            // load returns null when no row has this id, and that null is cached for this key like
            // any other result.
            PhotoSyncService service_fromNew = targetDao.load(__key);
            // Only the cache write is locked; the database load above runs outside the lock.
            synchronized (this) {
                service_from = service_fromNew;
            	service_from__resolvedKey = __key;
            }
        }
        return service_from;
    }

    public void setService_from(PhotoSyncService service_from) {
        // serviceFromId is a primitive long, so this to-one relation cannot be cleared to null.
        if (service_from == null) {
            throw new DaoException("To-one property 'serviceFromId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.service_from = service_from;
            // Setting the object also copies its id and marks that id as resolved, so the next
            // getter call returns it without a load.
            serviceFromId = service_from.getId();
            service_from__resolvedKey = serviceFromId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public PhotoSyncService getService_to() {
        long __key = this.serviceToId;
        // Uses the same reload rule as getService_from, keyed on serviceToId.
        if (service_to__resolvedKey == null || !service_to__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PhotoSyncServiceDao targetDao = daoSession.getPhotoSyncServiceDao();
            PhotoSyncService service_toNew = targetDao.load(__key);
            synchronized (this) {
                service_to = service_toNew;
            	service_to__resolvedKey = __key;
            }
        }
        return service_to;
    }

    public void setService_to(PhotoSyncService service_to) {
        if (service_to == null) {
            throw new DaoException("To-one property 'serviceToId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.service_to = service_to;
            serviceToId = service_to.getId();
            service_to__resolvedKey = serviceToId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is non-null only after __setDaoSession has been given a non-null session.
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
