package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Interface used for represent one parent and one child migration between
 * two different versions.
 */
public interface Migration {

    /**
     * Returns the version the database has reached after this step.
     */
    public int applyMigration(SQLiteDatabase db, int oldVersion);

    public Migration getPreviousMigration();

    public int getMigratedVersion();

    /**
     * In every shown step, one below getMigratedVersion.
     */
    public int getTargetVersion();

}
