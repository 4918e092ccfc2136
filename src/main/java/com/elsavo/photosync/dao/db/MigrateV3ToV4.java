/*
 * Raises the schema from version 3 to 4 by adding a DEVICETYPE text column to MANUAL_DEVICE.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

public class MigrateV3ToV4 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, so
        // default('') is required, and existing rows then read back an empty string.
        db.execSQL("ALTER TABLE MANUAL_DEVICE ADD COLUMN DEVICETYPE TEXT NOT NULL default('')");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV2ToV3();
    }

    @Override
    public int getMigratedVersion() {
        return 4;
    }

    @Override
    public int getTargetVersion() {
        return 3;
    }

}
