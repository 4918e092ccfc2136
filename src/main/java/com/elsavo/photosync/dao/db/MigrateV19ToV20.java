/*
 * Upgrades a version-19 schema to 20 by adding one text column to PHOTO_SYNC_SERVICE.
 */
package com.elsavo.photosync.dao.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds the caption change screen to the services
 */
public class MigrateV19ToV20 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);

        // Existing services receive the empty-string default in the new NOT NULL column.
        db.execSQL("ALTER TABLE PHOTO_SYNC_SERVICE ADD COLUMN CAPTION_CHANGE_FRAGEMENT TEXT NOT NULL default('')");

        return getMigratedVersion();
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV18ToV19();
    }

    @Override
    public int getMigratedVersion() {
        return 20;
    }

    @Override
    public int getTargetVersion() {
        return 19;
    }

}
