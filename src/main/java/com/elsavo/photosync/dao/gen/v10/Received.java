/*
 * Plain holder for one row of the RECEIVED table: a nullable key, a file name, a nullable erviceId
 * and a nullable transfer time. ReceivedDao fills it from a cursor through the four-argument
 * constructor or the setters, and reads it back through the getters when it binds an insert or
 * update.
 */
package com.elsavo.photosync.dao.gen.v10;

/**
 * Entity mapped to table "RECEIVED".
 */
public class Received {

    /**
     * Null for a row not yet inserted unless set by hand; after an insert, ReceivedDao's
     * updateKeyAfterInsert stores the SQLite row id here.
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

    /** Not-null value. */
    public String getFilename() {
        return filename;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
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
