/*
 * Holds one row of the RECEIVED table as a nullable key, a file name, the erviceId value and a
 * transfer time. ReceivedDao builds it through the four-argument constructor or the setters, and
 * it reads it back through the getters when binding an insert or update.
 */
package com.elsavo.photosync.dao.gen.v8;

/**
 * Entity mapped to table "RECEIVED".
 */
public class Received {

    /**
     * Stays null until the row is inserted. ReceivedDao.updateKeyAfterInsert then stores the
     * SQLite row id here.
     */
    private Long id;
    private String filename;
    private Long erviceId;
    private java.util.Date transferred;

    public Received() {
    }

    public Received(Long id) {
        this.id = id;
    }

    public Received(Long id, String filename, Long erviceId, java.util.Date transferred) {
        this.id = id;
        this.filename = filename;
        this.erviceId = erviceId;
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

    public Long getErviceId() {
        return erviceId;
    }

    public void setErviceId(Long erviceId) {
        this.erviceId = erviceId;
    }

    public java.util.Date getTransferred() {
        return transferred;
    }

    public void setTransferred(java.util.Date transferred) {
        this.transferred = transferred;
    }

}
