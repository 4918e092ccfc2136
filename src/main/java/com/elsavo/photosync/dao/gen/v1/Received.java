/*
 * Plain data holder for one row of the RECEIVED table: an id, a filename, an erviceId and a
 * transfer time. ReceivedDao builds it through the four-argument constructor when reading a
 * cursor, and reads it through the getters when binding insert or update statements.
 */
package com.elsavo.photosync.dao.gen.v1;

/**
 * Entity mapped to table "RECEIVED".
 */
public class Received {

    private Long id;
    /** Not-null value. */
    private String filename;
    private Long erviceId;
    /**
     * ReceivedDao stores this as milliseconds since the epoch, and a null date becomes a NULL
     * column.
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
