/*
 * Plain data holder for one row of the RECEIVED table: a nullable Long id, a file name, a service
 * info string and a transfer date. The matching DAO fills it through the full constructor or
 * through the setters.
 */
package com.elsavo.photosync.dao.gen.v14;

/**
 * Entity mapped to table RECEIVED.
 */
public class Received {

    private Long id;
    private String filename;
    private String serviceInfo;
    private java.util.Date transferred;

    public Received() {
    }

    public Received(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the column order the DAO reads, with id first and transferred last.
     */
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

}
