/*
 * Plain data holder for one row of the RECEIVED table, filled and read column by column by
 * ReceivedDao; it keeps no session or relations and checks none of its values.
 */
package com.elsavo.photosync.dao.gen.v13;

/**
 * Entity mapped to table "RECEIVED".
 */
public class Received {

    private Long id;
    /**
     * Must be non-null before the row is stored, since the FILENAME column is declared NOT NULL
     * and ReceivedDao binds it without a null check.
     */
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
