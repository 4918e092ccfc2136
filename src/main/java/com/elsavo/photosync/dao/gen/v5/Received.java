/*
 * Holds one RECEIVED row as a plain bean with an id, a filename, an erviceId and a transferred
 * time, and no checks of its own.
 */
package com.elsavo.photosync.dao.gen.v5;

public class Received {

    private Long id;
    /**
     * Must be non-null before a write: ReceivedDao binds it without a null check into a NOT NULL
     * column.
     */
    private String filename;
    private Long erviceId;
    private java.util.Date transferred;

    public Received() {
    }

    public Received(Long id) {
        this.id = id;
    }

    /**
     * Sets all four fields in the column order that ReceivedDao.readEntity uses.
     */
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
