/*
 * Upgrades a version-17 schema to 18 by adding two text columns to SERVICE_CONFIGURATION, after
 * any earlier steps have run.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds subdirectories and custom preferences to the configurations
 */
public class MigrateV17ToV18 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // Both columns are NOT NULL and need the empty-string default to be added to existing
        // rows.
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN SUBDIRECTORIES TEXT NOT NULL default('')");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN CUSTOM_PREFS TEXT NOT NULL default('')");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV16ToV17();
    }

    @Override
    public int getMigratedVersion() {
        return 18;
    }

    @Override
    public int getTargetVersion() {
        return 17;
    }

}
