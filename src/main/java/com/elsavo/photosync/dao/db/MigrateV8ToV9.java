/*
 * Raises the schema from version 8 to 9 by adding three integer size columns to
 * PHOTO_SYNC_SERVICE, each with its own default.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Add configurable setting for cellular network size
 */
public class MigrateV8ToV9 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // Existing rows take the defaults, so after the upgrade LARGE reads 1920, MEDIUM 1280 and
        // SMALL 800 until they are updated, and the columns stay nullable.
        db.execSQL("ALTER TABLE PHOTO_SYNC_SERVICE ADD COLUMN CELLULAR_TRANSFER_SIZE_LARGE INTEGER default(1920)");
        db.execSQL("ALTER TABLE PHOTO_SYNC_SERVICE ADD COLUMN CELLULAR_TRANSFER_SIZE_MEDIUM INTEGER default(1280)");
        db.execSQL("ALTER TABLE PHOTO_SYNC_SERVICE ADD COLUMN CELLULAR_TRANSFER_SIZE_SMALL INTEGER default(800)");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV7ToV8();
    }

    @Override
    public int getMigratedVersion() {
        return 9;
    }

    @Override
    public int getTargetVersion() {
        return 8;
    }

}
