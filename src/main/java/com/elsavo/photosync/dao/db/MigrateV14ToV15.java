/*
 * Upgrades a version-14 schema to 15 by adding three SERVICE_CONFIGURATION columns. Earlier steps
 * run first when the database is older.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds protocol, connection mode and system root to the configurations
 */
public class MigrateV14ToV15 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // Because the column is NOT NULL, the empty-string default is what lets SQLite add it to a
        // table that already holds rows.
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN PROTOCOL TEXT NOT NULL default('')");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN CONNECTION_MODE INTEGER default(0)");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN SYSTEM_ROOT TEXT NOT NULL default('')");

        // MigrateV15ToV16 compares this returned 15 with its own target version and throws if they
        // differ.
        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV13ToV14();
    }

    @Override
    public int getMigratedVersion() {
        return 15;
    }

    @Override
    public int getTargetVersion() {
        return 14;
    }

}
