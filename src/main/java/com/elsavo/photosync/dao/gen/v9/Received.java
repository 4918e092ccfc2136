/*
 * Plain data holder for one row of the RECEIVED table, which ReceivedDao fills through the
 * constructors and setters and reads back through the getters.
 */
package com.elsavo.photosync.dao.gen.v9;

import java.util.Date;

public class Received {
    /**
     * Stays null until ReceivedDao inserts the row and copies the new row id in via setId.
     */
    private Long id;

    /**
     * Must be non-null before saving, because ReceivedDao binds it without a null check into a NOT
     * NULL column.
     */
    private String filename;
    private Long erviceId;
    /**
     * Stored as epoch milliseconds, and a null value is stored as NULL.
     */
    private Date transferred;

    public Received() {
    }

    public Received(Long id) {
        this.id = id;
    }

    public Received(Long id, String filename, Long erviceId,
            Date transferred) {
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

    public Date getTransferred() {
        return transferred;
    }

    public void setTransferred(Date transferred) {
        this.transferred = transferred;
    }

}
