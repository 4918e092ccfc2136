/*
 * Holds one sync service row: capability flags, display and fragment strings, transfer sizes for
 * normal and cellular use, and a sort sequence. Once a session attaches the object through
 * __setDaoSession, delete, update and refresh forward to that session's PhotoSyncServiceDao.
 * getConfigurations loads the linked ServiceConfiguration rows lazily by this object's id. Until
 * the object is attached, these calls throw DaoException; every other member is plain field access
 * with no checks.
 */
package com.elsavo.photosync.dao.gen.v12;

import de.greenrobot.dao.DaoException;

import java.util.List;

public class PhotoSyncService {

    private Long id;
    /**
     * Boolean rather than boolean, so each flag can be null as well as true or false; callers that
     * unbox a flag must handle null.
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
    private String sendProvider;
    private String configurationDetailsFragment;
    /**
     * Primitive int fields default to 0 when the no-argument or id-only constructor is used,
     * unlike the Boolean and String fields, which start as null.
     */
    private int transferSizeLarge;
    private int transferSizeMedium;
    private int transferSizeSmall;
    private int cellularTransferSizeLarge;
    private int cellularTransferSizeMedium;
    private int cellularTransferSizeSmall;
    private Boolean supportsMultipleConfigurations;
    private int sequence;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PhotoSyncServiceDao myDao;

    /**
     * Cache for the to-many relation: null means not loaded yet, and getConfigurations fills it on
     * the first call.
     */
    private List<ServiceConfiguration> configurations;

    public PhotoSyncService() {
    }

    public PhotoSyncService(Long id) {
        this.id = id;
    }

    /**
     * Takes values in the order of the fields above. Nothing is validated, so callers may pass
     * null for any Boolean or String.
     */
    public PhotoSyncService(Long id, Boolean isWebService, Boolean isEnabled, Boolean canSend, Boolean canReceive, Boolean supportsRAW, Boolean supportsVideo, String title, String icon, String settingsFragement, String deviceScannerFragement, String sendProvider, String configurationDetailsFragment, int transferSizeLarge, int transferSizeMedium, int transferSizeSmall, int cellularTransferSizeLarge, int cellularTransferSizeMedium, int cellularTransferSizeSmall, Boolean supportsMultipleConfigurations, int sequence) {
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
        this.sendProvider = sendProvider;
        this.configurationDetailsFragment = configurationDetailsFragment;
        this.transferSizeLarge = transferSizeLarge;
        this.transferSizeMedium = transferSizeMedium;
        this.transferSizeSmall = transferSizeSmall;
        this.cellularTransferSizeLarge = cellularTransferSizeLarge;
        this.cellularTransferSizeMedium = cellularTransferSizeMedium;
        this.cellularTransferSizeSmall = cellularTransferSizeSmall;
        this.supportsMultipleConfigurations = supportsMultipleConfigurations;
        this.sequence = sequence;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the object: myDao becomes null too, so delete, update and refresh
        // throw afterwards, and getConfigurations throws unless its list is already cached.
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

    public String getSendProvider() {
        return sendProvider;
    }

    public void setSendProvider(String sendProvider) {
        this.sendProvider = sendProvider;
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

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ServiceConfiguration> getConfigurations() {
        // Fast path without locking: once the list is loaded, the same list is returned on every
        // call until resetConfigurations.
        if (configurations == null) {
            if (daoSession == null) {
                // Thrown only when nothing is cached yet; an object that was attached, loaded its
                // list and was later detached still returns that list.
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two threads may both query. The check inside the
            // block keeps the first result and drops the later one, so all callers share one list.
            List<ServiceConfiguration> configurationsNew = daoSession.getServiceConfigurationDao()._queryPhotoSyncService_Configurations(id);
            synchronized (this) {
                if(configurations == null) {
                    configurations = configurationsNew;
                }
            }
        }
        return configurations;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetConfigurations() {
        // Synchronized on this, the same lock getConfigurations takes, so a reset cannot fall
        // between that method's null check and its assignment.
        configurations = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Checks myDao rather than daoSession; __setDaoSession always sets the two together.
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
        // Updates the row matching this object's key with its current field values.
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        // Reloads the fields from the database row with this object's key, so unsaved changes are
        // overwritten.
        myDao.refresh(this);
    }

}
