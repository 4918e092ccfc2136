/*
 * Raises the schema from version 7 to 8 by adding five columns to SERVICE_CONFIGURATION.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Add new columns for service properties
 */
public class MigrateV7ToV8 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // The four integer columns are nullable and default to 0, so existing configurations read
        // 0 for each of them after the upgrade.
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN LOAD_THUMBNAILS INTEGER default(0)");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN TRANSFER_SIZE_CELLULAR INTEGER default(0)");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN TRANSFER_VIDEO_CELLULAR INTEGER default(0)");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN LOAD_THUMBNAILS_CELLULAR INTEGER default(0)");
        // SORT_FILES is NOT NULL and so needs a non-null default, which gives existing rows and
        // any insert that omits the column the value 'name_asc'.
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN SORT_FILES TEXT NOT NULL default('name_asc')");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV6ToV7();
    }

    @Override
    public int getMigratedVersion() {
        return 8;
    }

    @Override
    public int getTargetVersion() {
        return 7;
    }

}
