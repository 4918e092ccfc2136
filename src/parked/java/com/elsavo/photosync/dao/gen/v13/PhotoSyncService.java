/*
 * Holds one service row as a plain object with its flags, display strings and transfer size
 * limits, plus an optional link to a DaoSession. Once __setDaoSession supplies a session,
 * getConfigurations loads and caches the ServiceConfiguration rows that ServiceConfigurationDao
 * returns for this id. Also after that call, delete, update and refresh forward to the
 * PhotoSyncServiceDao taken from the session. Without a session those calls throw DaoException, so
 * an object built with a constructor works only as data until it is attached.
 */
package com.elsavo.photosync.dao.gen.v13;

import de.greenrobot.dao.DaoException;

import java.util.List;

public class PhotoSyncService {

    /**
     * A null id is passed unchanged into the configuration query in getConfigurations.
     */
    private Long id;
    /**
     * The Boolean fields can be null, which is distinct from false. The int fields cannot be null
     * and read 0 when the object is built with the empty or id-only constructor.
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
     * These three sizes pair with the three cellular sizes below, one large, medium and small
     * value for each case.
     */
    private int transferSizeLarge;
    private int transferSizeMedium;
    private int transferSizeSmall;
    private int cellularTransferSizeLarge;
    private int cellularTransferSizeMedium;
    private int cellularTransferSizeSmall;
    private Boolean supportsMultipleConfigurations;
    private int sequence;
    private boolean isFolderBased;
    private String remotePathLoader;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PhotoSyncServiceDao myDao;

    /**
     * Cached result of getConfigurations; null means it has not been loaded yet or has been reset.
     */
    private List<ServiceConfiguration> configurations;

    /**
     * Leaves every reference null and every int at 0, for code that fills the fields through
     * setters afterwards.
     */
    public PhotoSyncService() {
    }

    /**
     * Sets only the key, leaving the rest as the empty constructor does.
     */
    public PhotoSyncService(Long id) {
        this.id = id;
    }

    /**
     * Takes its arguments in the same order as the fields are declared.
     */
    public PhotoSyncService(Long id, Boolean isWebService, Boolean isEnabled, Boolean canSend, Boolean canReceive, Boolean supportsRAW, Boolean supportsVideo, String title, String icon, String settingsFragement, String deviceScannerFragement, String sendProvider, String configurationDetailsFragment, int transferSizeLarge, int transferSizeMedium, int transferSizeSmall, int cellularTransferSizeLarge, int cellularTransferSizeMedium, int cellularTransferSizeSmall, Boolean supportsMultipleConfigurations, int sequence, boolean isFolderBased, String remotePathLoader) {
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
        this.isFolderBased = isFolderBased;
        this.remotePathLoader = remotePathLoader;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the object: myDao goes back to null, so delete, update and refresh
        // throw again, and getConfigurations throws unless a list is already cached.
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

    /**
     * This flag is a primitive, unlike the other flags, so it reads false rather than null when it
     * has never been set.
     */
    public boolean getIsFolderBased() {
        return isFolderBased;
    }

    public void setIsFolderBased(boolean isFolderBased) {
        this.isFolderBased = isFolderBased;
    }

    public String getRemotePathLoader() {
        return remotePathLoader;
    }

    public void setRemotePathLoader(String remotePathLoader) {
        this.remotePathLoader = remotePathLoader;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ServiceConfiguration> getConfigurations() {
        // The first check runs without a lock, so the common cached case costs no synchronization.
        if (configurations == null) {
            if (daoSession == null) {
                // Only reached when nothing is cached; a list that was already loaded is still
                // returned after the object is detached.
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two threads can both query. Whichever takes the
            // lock first stores its list, the other result is dropped, and both callers return the
            // same stored list.
            List<ServiceConfiguration> configurationsNew = daoSession.getServiceConfigurationDao()._queryPhotoSyncService_Configurations(id);
            synchronized (this) {
                if(configurations == null) {
                    configurations = configurationsNew;
                }
            }
        }
        // Returns the cached list itself, so ServiceConfiguration rows inserted later do not
        // appear until resetConfigurations is called.
        return configurations;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetConfigurations() {
        // Synchronized on the same object as the block in getConfigurations, so a reset cannot
        // interleave with storing a freshly loaded list.
        configurations = null;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only through __setDaoSession, so an object that was never attached fails
        // here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Uses the same attachment check as delete, then update writes every field back to the row
        // whose key matches this id.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        // refresh reloads the fields from the database into this same object rather than returning
        // a new one.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
