/*
 * Upgrades a version-12 schema to 13 by adding six text and flag columns. For an older database
 * the chain runs first. With oldVersion 10, prepareMigration calls MigrateV11ToV12 with 10, which
 * calls MigrateV10ToV11. That step adds its column and returns 11, MigrateV11ToV12 then returns
 * 12, and here 12 is checked against getTargetVersion before the ALTERs below run.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds folder-based services, remote path loaders, path histories and connection data
 */
public class MigrateV12ToV13 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // Every existing service starts with IS_FOLDER_BASED set to 0.
        db.execSQL("ALTER TABLE PHOTO_SYNC_SERVICE ADD COLUMN IS_FOLDER_BASED INTEGER default(0)");
        db.execSQL("ALTER TABLE PHOTO_SYNC_SERVICE ADD COLUMN REMOTE_PATH_LOADER TEXT NOT NULL default('')");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN PATH_HISTORY TEXT NOT NULL default('')");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN REMOTE_PATH_HISTORY TEXT NOT NULL default('')");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN REMOTE_VIEW_MODE TEXT NOT NULL default('')");
        db.execSQL("ALTER TABLE SERVICE_CONFIGURATION ADD COLUMN CONNECTION_DATA TEXT NOT NULL default('')");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV11ToV12();
    }

    @Override
    public int getMigratedVersion() {
        return 13;
    }

    @Override
    public int getTargetVersion() {
        return 12;
    }

}
