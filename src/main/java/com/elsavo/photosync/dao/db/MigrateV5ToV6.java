/*
 * Raises the schema from version 5 to 6 by adding a CONFIGURATION_DETAILS_FRAGMENT text column to
 * PHOTO_SYNC_SERVICE.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Configuration details fragment for service
 */
public class MigrateV5ToV6 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // SQLite needs a non-null default to add a NOT NULL column, so default('') lets the ALTER
        // succeed on a table that already has rows, each of which then holds an empty string.
        db.execSQL("ALTER TABLE PHOTO_SYNC_SERVICE ADD COLUMN CONFIGURATION_DETAILS_FRAGMENT TEXT NOT NULL default('')");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV4ToV5();
    }

    @Override
    public int getMigratedVersion() {
        return 6;
    }

    @Override
    public int getTargetVersion() {
        return 5;
    }

}
