/*
 * Plain data holder for one row of the RECEIVED table. ReceivedDao builds it through the
 * five-argument constructor or fills it through the setters when reading a cursor, and reads it
 * back through the getters when binding an insert or update.
 */
package com.elsavo.photosync.dao.gen.v21;

public class Received {

    /**
     * May be null before the first insert; ReceivedDao.updateKeyAfterInsert then writes the new
     * row id here.
     */
    private Long id;
    private String filename;
    private String serviceInfo;
    /**
     * ReceivedDao stores this as epoch milliseconds in an INTEGER column, and a null value stays
     * NULL.
     */
    private java.util.Date transferred;
    private Long filesize;

    public Received() {
    }

    public Received(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches the column ordinals 0 to 4 that ReceivedDao.readEntity passes in.
     */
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
