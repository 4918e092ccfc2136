package com.elsavo.photosync.dao.gen.v22;

import java.util.Date;

/**
 * Entity mapped to table RECEIVED.
 */
public class Received {

    /**
     * Null until the row is inserted; ReceivedDao then copies the generated rowid here.
     */
    private Long id;
    /** Not-null value. */
    private String filename;
    /** Not-null value. */
    private String serviceInfo;
    private Date transferred;
    private Long filesize;

    /**
     * The short constructors leave filename and serviceInfo null. Both must be set before saving,
     * because the DAO binds them without checks.
     */
    public Received() {
    }

    public Received(Long id) {
        this.id = id;
    }

    /**
     * transferred and filesize may be null; they map to nullable columns.
     */
    public Received(Long id, String filename, String serviceInfo, Date transferred, Long filesize) {
        this.id = id;
        this.filename = filename;
        this.serviceInfo = serviceInfo;
        this.transferred = transferred;
        this.filesize = filesize;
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

    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

}
