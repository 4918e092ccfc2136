/*
 * Entity for one row of PHOTO_SYNC_SERVICE, holding capability flags, display strings and three
 * transfer sizes, plus a lazily loaded list of ServiceConfiguration rows. PhotoSyncServiceDao
 * fills it from a cursor and, when attaching it, calls __setDaoSession. That gives the entity the
 * session used to resolve relations and the DAO used by delete, update and refresh. Those three
 * methods, and getConfigurations on an empty cache, throw DaoException until a non-null session
 * has been set, so an entity built with new stays detached until a DAO created with a session
 * attaches it.
 */
package com.elsavo.photosync.dao.gen.v1;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table "PHOTO_SYNC_SERVICE".
 */
public class PhotoSyncService {

    private Long id;
    /**
     * Boolean flags are boxed so that a NULL column reads back as null rather than false; the DAO
     * stores true as 1 and false as 0.
     */
    private Boolean isWebService;
    private Boolean isEnabled;
    private Boolean canSend;
    private Boolean canReceive;
    private Boolean supportsRAW;
    private Boolean supportsVideo;
    private String title;
    private String icon;
    private String settingsFragement;
    private String deviceScannerFragement;
    /**
     * Primitive ints have no null state, matching the NOT NULL transfer size columns; a size that
     * was never set is stored as 0.
     */
    private int transferSizeLarge;
    private int transferSizeMedium;
    private int transferSizeSmall;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PhotoSyncServiceDao myDao;

    /**
     * Cached result of the to-many query; null means not yet loaded or reset, and the next
     * getConfigurations call then queries again.
     */
    private List<ServiceConfiguration> configurations;

    public PhotoSyncService() {
    }

    public PhotoSyncService(Long id) {
        this.id = id;
    }

    public PhotoSyncService(Long id, Boolean isWebService, Boolean isEnabled, Boolean canSend, Boolean canReceive, Boolean supportsRAW, Boolean supportsVideo, String title, String icon, String settingsFragement, String deviceScannerFragement, int transferSizeLarge, int transferSizeMedium, int transferSizeSmall) {
        this.id = id;
        this.isWebService = isWebService;
        this.isEnabled = isEnabled;
        this.canSend = canSend;
        this.canReceive = canReceive;
        this.supportsRAW = supportsRAW;
        this.supportsVideo = supportsVideo;
        this.title = title;
        this.icon = icon;
        this.settingsFragement = settingsFragement;
        this.deviceScannerFragement = deviceScannerFragement;
        this.transferSizeLarge = transferSizeLarge;
        this.transferSizeMedium = transferSizeMedium;
        this.transferSizeSmall = transferSizeSmall;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, detaching the entity both for relation lookups and for
        // the active delete, update and refresh calls.
        myDao = daoSession != null ? daoSession.getPhotoSyncServiceDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getIsWebService() {
        return isWebService;
    }

    public void setIsWebService(Boolean isWebService) {
        this.isWebService = isWebService;
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Boolean getCanSend() {
        return canSend;
    }

    public void setCanSend(Boolean canSend) {
        this.canSend = canSend;
    }

    public Boolean getCanReceive() {
        return canReceive;
    }

    public void setCanReceive(Boolean canReceive) {
        this.canReceive = canReceive;
    }

    public Boolean getSupportsRAW() {
        return supportsRAW;
    }

    public void setSupportsRAW(Boolean supportsRAW) {
        this.supportsRAW = supportsRAW;
    }

    public Boolean getSupportsVideo() {
        return supportsVideo;
    }

    public void setSupportsVideo(Boolean supportsVideo) {
        this.supportsVideo = supportsVideo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSettingsFragement() {
        return settingsFragement;
    }

    public void setSettingsFragement(String settingsFragement) {
        this.settingsFragement = settingsFragement;
    }

    public String getDeviceScannerFragement() {
        return deviceScannerFragement;
    }

    public void setDeviceScannerFragement(String deviceScannerFragement) {
        this.deviceScannerFragement = deviceScannerFragement;
    }

    public int getTransferSizeLarge() {
        return transferSizeLarge;
    }

    public void setTransferSizeLarge(int transferSizeLarge) {
        this.transferSizeLarge = transferSizeLarge;
    }

    public int getTransferSizeMedium() {
        return transferSizeMedium;
    }

    public void setTransferSizeMedium(int transferSizeMedium) {
        this.transferSizeMedium = transferSizeMedium;
    }

    public int getTransferSizeSmall() {
        return transferSizeSmall;
    }

    public void setTransferSizeSmall(int transferSizeSmall) {
        this.transferSizeSmall = transferSizeSmall;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ServiceConfiguration> getConfigurations() {
        if (configurations == null) {
            // This check runs only when the cache is empty, so a list loaded while attached is
            // still returned after the session is cleared.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            // Selects the configurations whose foreign key equals this entity's id. The query runs
            // outside the lock, so two threads may both query, but only the first result to reach
            // the block below is kept.
            List<ServiceConfiguration> configurationsNew = targetDao._queryPhotoSyncService_Configurations(id);
            synchronized (this) {
                // The second check under the lock keeps one shared list instance for all callers
                // once it is set.
                if(configurations == null) {
                    configurations = configurationsNew;
                }
            }
        }
        return configurations;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetConfigurations() {
        // Synchronized on the same monitor as the assignment in getConfigurations, so a reset
        // cannot interleave with that store.
        configurations = null;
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
        // Writes all current field values back to the row keyed by id, through the DAO's
        // bindValues.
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
