/*
 * Holds one received-file record: a nullable database id, a file name, a service-info string and a
 * transfer time, with a getter and setter for each. The full constructor takes the values in the
 * same order as the columns that ReceivedDao reads back.
 */
package com.elsavo.photosync.dao.gen.v16;

public class Received {

    private Long id;
    private String filename;
    private String serviceInfo;
    /**
     * Null means no transfer time is known, and ReceivedDao then writes the column as NULL instead
     * of a timestamp.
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
