/*
 * Raises the schema from version 6 to 7 by adding six columns to SERVICE_CONFIGURATION, with one
 * ALTER statement for each.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Add new columns for service properties
 */
public class MigrateV6ToV7 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // SQLite's ALTER TABLE adds one column per statement, so each column needs its own call.
        // The text columns are NOT NULL and so need the '' default. PORT and USESSL are nullable
        // integers that default to 0.
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN SERVER TEXT NOT NULL default('')");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN PORT INTEGER default(0)");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN USERNAME TEXT NOT NULL default('')");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN PASSWORD TEXT NOT NULL default('')");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN DIRECTORY TEXT NOT NULL default('')");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN USESSL INTEGER default(0)");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV5ToV6();
    }

    @Override
    public int getMigratedVersion() {
        return 7;
    }

    @Override
    public int getTargetVersion() {
        return 6;
    }

}
