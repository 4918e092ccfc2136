/*
 * Holds one service row's settings together with a lazily loaded list of its ServiceConfiguration
 * rows. The flags are nullable Boolean wrappers, while the six transfer sizes are primitive ints
 * that default to 0. __setDaoSession attaches the object to a DaoSession, and the relation getter
 * and the delete, update and refresh calls all go through that session or its DAO. While the
 * object is detached, those calls throw DaoException, except that a configuration list already
 * loaded is still returned. The list is cached until resetConfigurations clears it. Adding to or
 * removing from the list is not saved; the ServiceConfiguration rows themselves must be changed.
 */
package com.elsavo.photosync.dao.gen.v10;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity with a to-many relation to its service configurations.
 */
public class PhotoSyncService {

    /**
     * Null until the object is inserted or loaded. The configurations query uses it as the value
     * to match.
     */
    private Long id;
    /**
     * The flags use Boolean wrappers, so null is a possible value. Unboxing a null getter result,
     * as in if (getIsEnabled()), throws NullPointerException.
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
    private String configurationDetailsFragment;
    /**
     * Primitive ints are 0 when the no-arg or id-only constructor is used.
     */
    private int transferSizeLarge;
    private int transferSizeMedium;
    private int transferSizeSmall;
    private int cellularTransferSizeLarge;
    private int cellularTransferSizeMedium;
    private int cellularTransferSizeSmall;
    private Boolean supportsMultipleConfigurations;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PhotoSyncServiceDao myDao;

    /**
     * Cached result of the to-many query. null means it is not loaded yet or has been reset.
     */
    private List<ServiceConfiguration> configurations;

    /**
     * Leaves every field null or 0. With a null id, an insert takes a new row id.
     */
    public PhotoSyncService() {
    }

    public PhotoSyncService(Long id) {
        this.id = id;
    }

    public PhotoSyncService(Long id, Boolean isWebService, Boolean isEnabled, Boolean canSend, Boolean canReceive, Boolean supportsRAW, Boolean supportsVideo, String title, String icon, String settingsFragement, String deviceScannerFragement, String configurationDetailsFragment, int transferSizeLarge, int transferSizeMedium, int transferSizeSmall, int cellularTransferSizeLarge, int cellularTransferSizeMedium, int cellularTransferSizeSmall, Boolean supportsMultipleConfigurations) {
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
        this.configurationDetailsFragment = configurationDetailsFragment;
        this.transferSizeLarge = transferSizeLarge;
        this.transferSizeMedium = transferSizeMedium;
        this.transferSizeSmall = transferSizeSmall;
        this.cellularTransferSizeLarge = cellularTransferSizeLarge;
        this.cellularTransferSizeMedium = cellularTransferSizeMedium;
        this.cellularTransferSizeSmall = cellularTransferSizeSmall;
        this.supportsMultipleConfigurations = supportsMultipleConfigurations;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // myDao follows the session. Passing null detaches the object, after which delete, update
        // and refresh throw.
        this.daoSession = daoSession;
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

    public String getConfigurationDetailsFragment() {
        return configurationDetailsFragment;
    }

    public void setConfigurationDetailsFragment(String configurationDetailsFragment) {
        this.configurationDetailsFragment = configurationDetailsFragment;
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

    public int getCellularTransferSizeLarge() {
        return cellularTransferSizeLarge;
    }

    public void setCellularTransferSizeLarge(int cellularTransferSizeLarge) {
        this.cellularTransferSizeLarge = cellularTransferSizeLarge;
    }

    public int getCellularTransferSizeMedium() {
        return cellularTransferSizeMedium;
    }

    public void setCellularTransferSizeMedium(int cellularTransferSizeMedium) {
        this.cellularTransferSizeMedium = cellularTransferSizeMedium;
    }

    public int getCellularTransferSizeSmall() {
        return cellularTransferSizeSmall;
    }

    public void setCellularTransferSizeSmall(int cellularTransferSizeSmall) {
        this.cellularTransferSizeSmall = cellularTransferSizeSmall;
    }

    public Boolean getSupportsMultipleConfigurations() {
        return supportsMultipleConfigurations;
    }

    public void setSupportsMultipleConfigurations(Boolean supportsMultipleConfigurations) {
        this.supportsMultipleConfigurations = supportsMultipleConfigurations;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ServiceConfiguration> getConfigurations() {
        // Quick path without taking the lock. Once a list is cached, it is returned even if the
        // object was detached since.
        if (configurations == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            // The query runs outside the lock. Two threads may both query at once, but only one
            // result is kept.
            List<ServiceConfiguration> configurationsNew = targetDao._queryPhotoSyncService_Configurations(id);
            synchronized (this) {
                // The check is repeated under the lock so the first stored list wins and every
                // caller gets that same object.
                if(configurations == null) {
                    configurations = configurationsNew;
                }
            }
        }
        return configurations;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetConfigurations() {
        // Locks the same monitor as the store in getConfigurations. The next get runs the query
        // again and returns a new list.
        configurations = null;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Removes this object's row through the session's DAO.
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes all current field values to the row that has this object's id.
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Reloads the fields from the database row, overwriting any changes not yet saved.
        myDao.refresh(this);
    }

}
