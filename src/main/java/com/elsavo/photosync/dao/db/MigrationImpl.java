package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the migration steps. prepareMigration first brings a database that is older than this
 * step's target version up to it, by applying the previous step (which does the same for its own
 * predecessors), so a step can be applied to any older database.
 */
public abstract class MigrationImpl implements Migration {

    protected void prepareMigration(SQLiteDatabase db, int currentVersion) {
        if (db == null) {
            throw new IllegalArgumentException("Database cannot be null");
        }
        if (currentVersion < 1) {
            throw new IllegalArgumentException("Lowest supported schema version is 1, cannot migrate from version " + currentVersion);
        }
        if (currentVersion < getTargetVersion()) {
            Migration previousMigration = getPreviousMigration();
            if (previousMigration == null) {
                throw new IllegalStateException("Cannot migrate from version " + currentVersion + ": no step leads to version " + getTargetVersion());
            }
            if (previousMigration.applyMigration(db, currentVersion) != getTargetVersion()) {
                throw new IllegalStateException("The previous step did not reach version " + getTargetVersion());
            }
        }
    }

}
