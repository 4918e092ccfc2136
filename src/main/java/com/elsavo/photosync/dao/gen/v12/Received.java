/*
 * Holds one row of the RECEIVED table as a plain value object with no link to a session;
 * ReceivedDao builds it through the four-argument constructor or refills it through the setters,
 * and reads it back through the getters when binding a statement.
 */
package com.elsavo.photosync.dao.gen.v12;

/**
 * Entity mapped to table "RECEIVED".
 */
public class Received {

    /**
     * Stays null until insert, when ReceivedDao.updateKeyAfterInsert stores the new row id here.
     */
    private Long id;
    /** Not-null value. */
    private String filename;
    private Long erviceId;
    /**
     * Kept in the database by ReceivedDao as epoch milliseconds.
     */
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
