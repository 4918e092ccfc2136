/*
 * Holds one row of the PHOTO_SYNC_SERVICE table as a mutable object with one field per column,
 * plus a lazily loaded list of ServiceConfiguration rows that point back to it.
 * PhotoSyncServiceDao builds instances through the full constructor or fills them through the
 * setters when reading a cursor. It reads them back through the getters when binding statements.
 * Once the DAO attaches an instance, __setDaoSession stores the session and this table's DAO.
 * getConfigurations, delete, update and refresh all rely on that attachment, and they throw
 * DaoException while it is missing; getConfigurations is the exception once its list is already
 * cached.
 */
package com.elsavo.photosync.dao.gen.v19;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table "PHOTO_SYNC_SERVICE".
 */
public class PhotoSyncService {

    /**
     * May be null for a new entity; after an insert the DAO writes SQLite's row id back through
     * setId, and every later update, delete or refresh addresses the row by this value.
     */
    private Long id;
    /**
     * The Boolean wrapper fields, here and supportsMultipleConfigurations below, map to nullable
     * INTEGER columns: null is stored as NULL, true as 1 and false as 0.
     */
    private Boolean isWebService;
    private Boolean isEnabled;
    private Boolean canSend;
    private Boolean canReceive;
    private Boolean supportsRAW;
    private Boolean supportsVideo;
    /**
     * title and icon live in NOT NULL columns and are bound without a null check, and Android's
     * bindString rejects null. They must therefore be set before any insert or update.
     * remotePathLoader and transferClient carry the same rule.
     */
    private String title;
    private String icon;
    private String settingsFragement;
    private String deviceScannerFragement;
    private String sendProvider;
    private String configurationDetailsFragment;
    private String remoteFolderBrowserFragment;
    /**
     * The int size fields, sequence and isFolderBased are primitives backed by NOT NULL columns,
     * so they always hold a value; one that was never set is written as 0 or false.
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
    private String transferClient;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PhotoSyncServiceDao myDao;

    /**
     * Cache for getConfigurations: null means not loaded yet or cleared by resetConfigurations,
     * and anything else is returned as is.
     */
    private List<ServiceConfiguration> configurations;

    /**
     * Leaves every wrapper and String null, the ints 0 and isFolderBased false. title, icon,
     * remotePathLoader and transferClient must be set before such an instance is saved.
     */
    public PhotoSyncService() {
    }

    public PhotoSyncService(Long id) {
        this.id = id;
    }

    /**
     * The parameter order matches column ordinals 0 to 24, because PhotoSyncServiceDao.readEntity
     * passes cursor values positionally. Reordering parameters here would silently swap fields of
     * the same type, for example two of the six int sizes.
     */
    public PhotoSyncService(Long id, Boolean isWebService, Boolean isEnabled, Boolean canSend, Boolean canReceive, Boolean supportsRAW, Boolean supportsVideo, String title, String icon, String settingsFragement, String deviceScannerFragement, String sendProvider, String configurationDetailsFragment, String remoteFolderBrowserFragment, int transferSizeLarge, int transferSizeMedium, int transferSizeSmall, int cellularTransferSizeLarge, int cellularTransferSizeMedium, int cellularTransferSizeSmall, Boolean supportsMultipleConfigurations, int sequence, boolean isFolderBased, String remotePathLoader, String transferClient) {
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
        this.remoteFolderBrowserFragment = remoteFolderBrowserFragment;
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
        this.transferClient = transferClient;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null, so delete, update and refresh
        // throw until a session is set again.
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

    public String getRemoteFolderBrowserFragment() {
        return remoteFolderBrowserFragment;
    }

    public void setRemoteFolderBrowserFragment(String remoteFolderBrowserFragment) {
        this.remoteFolderBrowserFragment = remoteFolderBrowserFragment;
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

    public String getTransferClient() {
        return transferClient;
    }

    public void setTransferClient(String transferClient) {
        this.transferClient = transferClient;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ServiceConfiguration> getConfigurations() {
        // Only the first call after construction or after resetConfigurations runs a query; later
        // calls return the cached list.
        if (configurations == null) {
            if (daoSession == null) {
                // This check runs only while the cache is empty, so a detached entity still
                // returns a list it loaded while it was attached.
                throw new DaoException("Entity is detached from DAO context");
            }
            ServiceConfigurationDao targetDao = daoSession.getServiceConfigurationDao();
            // The query runs outside the lock, so two threads may both query. The synchronized
            // block stores the first list and discards the later one, and both callers then return
            // that same stored list.
            List<ServiceConfiguration> configurationsNew = targetDao._queryPhotoSyncService_Configurations(id);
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
        configurations = null;
    }

    /**
    * Convenient call for {@link AbstractDao#delete(Object)}.
    * Entity must attached to an entity context.
    */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Uses the same attachment check as update and refresh; myDao is set only through
        // __setDaoSession.
        myDao.delete(this);
    }

    /**
    * Convenient call for {@link AbstractDao#update(Object)}.
    * Entity must attached to an entity context.
    */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes every column from the current field values, so title, icon, remotePathLoader and
        // transferClient must be non-null here too.
        myDao.update(this);
    }

    /**
    * Convenient call for {@link AbstractDao#refresh(Object)}.
    * Entity must attached to an entity context.
    */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Only the mapped fields are replaced from the stored row; the configurations cache is
        // left as it was, so call resetConfigurations as well to reload the relation.
        myDao.refresh(this);
    }

}
