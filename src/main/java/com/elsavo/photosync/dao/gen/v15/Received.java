package com.elsavo.photosync.dao.gen.v15;

import java.util.Date;

/**
 * Entity mapped to table "RECEIVED".
 */
public class Received {

    /**
     * The id stays null until the entity is inserted, after which ReceivedDao sets it from the
     * rowid.
     */
    private Long id;
    /** Not-null value. */
    private String filename;
    /** Not-null value. */
    private String serviceInfo;
    /**
     * This field may be null; ReceivedDao stores it as epoch milliseconds.
     */
    private Date transferred;

    public Received() {
    }

    public Received(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the column order that ReceivedDao.readEntity uses.
     */
    public Received(Long id, String filename, String serviceInfo, Date transferred) {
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

    public Date getTransferred() {
        return transferred;
    }

    public void setTransferred(Date transferred) {
        this.transferred = transferred;
    }

}
