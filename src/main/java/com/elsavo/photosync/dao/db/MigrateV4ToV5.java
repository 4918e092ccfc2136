/*
 * Raises the schema from version 4 to 5 by adding an integer flag column to PHOTO_SYNC_SERVICE.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds a flag for services that support multiple configurations
 */
public class MigrateV4ToV5 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // The column is nullable with default 0, so rows present before the upgrade read 0, and so
        // do later inserts that omit it.
        db.execSQL("ALTER TABLE PHOTO_SYNC_SERVICE ADD COLUMN SUPPORTS_MULTIPLE_CONFIGURATIONS INTEGER default(0)");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV3ToV4();
    }

    @Override
    public int getMigratedVersion() {
        return 5;
    }

    @Override
    public int getTargetVersion() {
        return 4;
    }

}
