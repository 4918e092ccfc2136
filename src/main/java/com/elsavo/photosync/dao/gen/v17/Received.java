package com.elsavo.photosync.dao.gen.v17;

/**
 * Entity mapped to table RECEIVED.
 */
public class Received {

    /**
     * Null until the entity is inserted; ReceivedDao then sets it from the assigned row id.
     */
    private Long id;
    /** Not-null value. */
    private String filename;
    /** Not-null value. */
    private String serviceInfo;
    /**
     * May be null. It is stored as milliseconds since the epoch, and a null date is stored as
     * NULL.
     */
    private java.util.Date transferred;

    public Received() {
    }

    public Received(Long id) {
        this.id = id;
    }

    public Received(Long id, String filename, String serviceInfo, java.util.Date transferred) {
        this.id = id;
        this.filename = filename;
        this.serviceInfo = serviceInfo;
        this.transferred = transferred;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public String getFilename() {
        return filename;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /** Not-null value. */
    public String getServiceInfo() {
        return serviceInfo;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setServiceInfo(String serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public java.util.Date getTransferred() {
        return transferred;
    }

    public void setTransferred(java.util.Date transferred) {
        this.transferred = transferred;
    }

}
