/*
 * Upgrades a version-11 schema to 12 by adding a SEQUENCE column to both PHOTO_SYNC_SERVICE and
 * SERVICE_CONFIGURATION. prepareMigration first brings an older database up to version 11.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds the sort sequence to services and configurations
 */
public class MigrateV11ToV12 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // Both new columns are nullable, and existing rows start at 0.
        db.execSQL("ALTER TABLE PHOTO_SYNC_SERVICE ADD COLUMN SEQUENCE INTEGER default(0)");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN SEQUENCE INTEGER default(0)");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV10ToV11();
    }

    @Override
    public int getMigratedVersion() {
        return 12;
    }

    @Override
    public int getTargetVersion() {
        return 11;
    }

}
