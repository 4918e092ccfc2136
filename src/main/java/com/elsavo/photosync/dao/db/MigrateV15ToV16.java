/*
 * Upgrades a version-15 schema to 16 by adding three text columns to SERVICE_CONFIGURATION.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds key file, mode and charset to the configurations
 */
public class MigrateV15ToV16 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        // With oldVersion 15, no earlier step runs, because 15 is not below getTargetVersion. With
        // 14, MigrateV14ToV15 runs first.
        super.prepareMigration(db, oldVersion);

        // All three columns are NOT NULL, so existing configurations get the empty-string default.
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN KEY_FILE TEXT NOT NULL default('')");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN MODE TEXT NOT NULL default('')");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN CHARSET TEXT NOT NULL default('')");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV14ToV15();
    }

    @Override
    public int getMigratedVersion() {
        return 16;
    }

    @Override
    public int getTargetVersion() {
        return 15;
    }

}
