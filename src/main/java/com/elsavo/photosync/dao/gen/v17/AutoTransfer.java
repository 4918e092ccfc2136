/*
 * Holds one row of the AUTO_TRANSFER table as a plain mutable object. AutoTransferDao builds
 * instances from cursor rows, through either the full constructor or the setters, and reads them
 * back through the getters when it binds inserts and updates. The id is a nullable Long so that an
 * unsaved instance can carry no key. Every other reference field must be set before saving,
 * because the table declares those columns NOT NULL.
 */
package com.elsavo.photosync.dao.gen.v17;

/**
 * Entity mapped to table "AUTO_TRANSFER".
 */
public class AutoTransfer {

    /**
     * Primary key, null until the row is inserted; the DAO then stores the SQLite row id here.
     */
    private Long id;
    private int sequence;
    private String title;
    private int transferType;
    /**
     * Persisted as an INTEGER column, 1 for true and 0 for false.
     */
    private boolean waitForWifi;
    private String ssid;
    /**
     * Persisted as milliseconds since the epoch, so saving with this left null fails when the DAO
     * calls getTime() on it.
     */
    private java.util.Date startDate;
    private String target;
    private String targetConfiguration;
    private String targetName;
    private String targetSystem;
    private String targetBaseUrl;
    private String defaultAlbum;

    /**
     * Leaves the id and every String and Date field null, so the setters must fill the NOT NULL
     * fields before the instance is inserted.
     */
    public AutoTransfer() {
    }

    public AutoTransfer(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches the column order 0 to 12 that AutoTransferDao.readEntity passes in,
     * so reordering either side silently swaps values of the same type, for example title and
     * ssid.
     */
    public AutoTransfer(Long id, int sequence, String title, int transferType, boolean waitForWifi, String ssid, java.util.Date startDate, String target, String targetConfiguration, String targetName, String targetSystem, String targetBaseUrl, String defaultAlbum) {
        this.id = id;
        this.sequence = sequence;
        this.title = title;
        this.transferType = transferType;
        this.waitForWifi = waitForWifi;
        this.ssid = ssid;
        this.startDate = startDate;
        this.target = target;
        this.targetConfiguration = targetConfiguration;
        this.targetName = targetName;
        this.targetSystem = targetSystem;
        this.targetBaseUrl = targetBaseUrl;
        this.defaultAlbum = defaultAlbum;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTransferType() {
        return transferType;
    }

    public void setTransferType(int transferType) {
        this.transferType = transferType;
    }

    public boolean getWaitForWifi() {
        return waitForWifi;
    }

    public void setWaitForWifi(boolean waitForWifi) {
        this.waitForWifi = waitForWifi;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTargetConfiguration() {
        return targetConfiguration;
    }

    public void setTargetConfiguration(String targetConfiguration) {
        this.targetConfiguration = targetConfiguration;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetSystem() {
        return targetSystem;
    }

    public void setTargetSystem(String targetSystem) {
        this.targetSystem = targetSystem;
    }

    public String getTargetBaseUrl() {
        return targetBaseUrl;
    }

    public void setTargetBaseUrl(String targetBaseUrl) {
        this.targetBaseUrl = targetBaseUrl;
    }

    public String getDefaultAlbum() {
        return defaultAlbum;
    }

    public void setDefaultAlbum(String defaultAlbum) {
        this.defaultAlbum = defaultAlbum;
    }

}
