/*
 * Holds one row of the RECEIVED table as plain mutable fields, which ReceivedDao reads and writes
 * in the order of the five-argument constructor.
 */
package com.elsavo.photosync.dao.gen;

/**
 * Entity mapped to table RECEIVED.
 */
public class Received {

    private Long id;
    private String filename;
    private String serviceInfo;
    /**
     * Stored as epoch milliseconds in an INTEGER column; null is kept as NULL.
     */
    private java.util.Date transferred;
    /**
     * Boxed Long so a missing size stays null instead of turning into 0.
     */
    private Long filesize;

    public Received() {
    }

    public Received(Long id) {
        this.id = id;
    }

    public Received(Long id, String filename, String serviceInfo, java.util.Date transferred, Long filesize) {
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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getServiceInfo() {
        return serviceInfo;
    }

    public void setServiceInfo(String serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public java.util.Date getTransferred() {
        return transferred;
    }

    public void setTransferred(java.util.Date transferred) {
        this.transferred = transferred;
    }

    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

}
