/*
 * Holds one photo sync service record as a greenDAO entity: boolean capability flags, a title,
 * icon and several string settings, normal and cellular transfer sizes for three size classes, and
 * a sequence number. It is attached to a DaoSession through __setDaoSession, which also fetches
 * the PhotoSyncServiceDao from that session. Once attached, getConfigurations lazily loads the
 * ServiceConfiguration rows linked by this entity's id, and delete, update and refresh forward to
 * the DAO. Before attachment, or after passing a null session, each of those four methods throws
 * DaoException.
 */
package com.elsavo.photosync.dao.gen.v20;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Mutable entity with no validation in any setter. Only the configurations cache is guarded by a
 * lock; the other fields have no synchronization.
 */
public class PhotoSyncService {

    /**
     * Nullable key that getConfigurations passes to the configuration query. Changing it after the
     * list has loaded does not reload the list until resetConfigurations is called.
     */
    private Long id;
    /**
     * These flags are Boolean wrappers and may be null, for example after the no-arg constructor.
     * Unboxing one into a primitive boolean then throws NullPointerException.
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
    private String remoteFolderBrowserFragment;
    private String captionChangeFragement;
    /**
     * The six size fields are primitive ints, so they read 0 rather than null when never set.
     */
    private int transferSizeLarge;
    private int transferSizeMedium;
    private int transferSizeSmall;
    private int cellularTransferSizeLarge;
    private int cellularTransferSizeMedium;
    private int cellularTransferSizeSmall;
    /**
     * Boolean wrapper like the flags above, so it may also be null.
     */
    private Boolean supportsMultipleConfigurations;
    private int sequence;
    /**
     * Unlike the other flags this is a primitive boolean, so it is false rather than null when
     * unset.
     */
    private boolean isFolderBased;
    private String remotePathLoader;
    private String transferClient;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PhotoSyncServiceDao myDao;

    /**
     * Lazily filled cache of the to-many relation; null means not loaded yet, or cleared by
     * resetConfigurations.
     */
    private List<ServiceConfiguration> configurations;

    /**
     * Leaves every field null, 0 or false and the entity detached.
     */
    public PhotoSyncService() {
    }

    /**
     * Sets only the key; every other field keeps its default.
     */
    public PhotoSyncService(Long id) {
        this.id = id;
    }

    /**
     * Arguments are assigned in the same order as the fields are declared, so callers must match
     * that order exactly. This constructor does not attach a session.
     */
    public PhotoSyncService(Long id, Boolean isWebService, Boolean isEnabled, Boolean canSend, Boolean canReceive, Boolean supportsRAW, Boolean supportsVideo, String title, String icon, String settingsFragement, String deviceScannerFragement, String sendProvider, String configurationDetailsFragment, String remoteFolderBrowserFragment, String captionChangeFragement, int transferSizeLarge, int transferSizeMedium, int transferSizeSmall, int cellularTransferSizeLarge, int cellularTransferSizeMedium, int cellularTransferSizeSmall, Boolean supportsMultipleConfigurations, int sequence, boolean isFolderBased, String remotePathLoader, String transferClient) {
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
        this.captionChangeFragement = captionChangeFragement;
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
        // Passing null detaches the entity: both the session and myDao become null.
        this.daoSession = daoSession;
        // myDao is always derived from the session, so the two are attached or detached together.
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

    public String getCaptionChangeFragement() {
        return captionChangeFragement;
    }

    public void setCaptionChangeFragement(String captionChangeFragement) {
        this.captionChangeFragement = captionChangeFragement;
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
        // The cache test is on null, not emptiness. An empty result list is kept and is not
        // queried again until resetConfigurations clears it.
        if (configurations == null) {
            // The check runs before any query, so a detached entity fails fast instead of reaching
            // the DAO.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two threads that both see null may each query.
            // Only the first result to reach the lock is kept.
            List<ServiceConfiguration> configurationsNew = daoSession.getServiceConfigurationDao()._queryPhotoSyncService_Configurations(id);
            synchronized (this) {
                // Second null check under the lock. It keeps the list published by an earlier
                // thread instead of overwriting it with a later query result.
                if(configurations == null) {
                    configurations = configurationsNew;
                }
            }
        }
        // Returns the cached list itself. Adding to it or removing from it changes only this
        // in-memory copy and is not written to the database.
        return configurations;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetConfigurations() {
        // Uses the same monitor as the store in getConfigurations, so a reset cannot interleave
        // with that store. The next getConfigurations call then queries afresh.
        configurations = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Same detachment guard as in update and refresh. It tests myDao rather than daoSession,
        // which __setDaoSession always sets together with it.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Removes the row for this entity through the DAO. Field values and any cached
        // configurations list stay in memory.
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes the current field values back through the DAO. The configurations list is not
        // written, because relation changes are not persisted from this side.
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Reloads this entity's fields from the database through the DAO, overwriting unsaved
        // changes. The configurations cache is left as it was, so call resetConfigurations to
        // reload it too.
        myDao.refresh(this);
    }

}
